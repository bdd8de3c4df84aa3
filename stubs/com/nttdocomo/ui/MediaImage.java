// Stand-in for the DoJa phone API: MediaImage, a decoded image resource.
package com.nttdocomo.ui;

public interface MediaImage extends MediaResource {
    Image getImage();
}
