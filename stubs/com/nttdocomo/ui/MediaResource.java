// Stand-in for the DoJa phone API: MediaResource, a loaded media item.
package com.nttdocomo.ui;

public interface MediaResource {
    void use();
}
