// Stand-in for the DoJa phone API: MediaListener, told of presenter events (1 playing, 2 stopped, 3 complete).
package com.nttdocomo.ui;

public interface MediaListener {
    void mediaAction(MediaPresenter source, int type, int param);
}
