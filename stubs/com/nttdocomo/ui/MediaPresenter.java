// Stand-in for the DoJa phone API: MediaPresenter, something that presents media.
package com.nttdocomo.ui;

public interface MediaPresenter {
}
