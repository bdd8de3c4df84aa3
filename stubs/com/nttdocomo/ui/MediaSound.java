// Stand-in for the DoJa phone API: MediaSound, a sound resource (its bytes are kept, never decoded or played).
package com.nttdocomo.ui;

public interface MediaSound extends MediaResource {
}
