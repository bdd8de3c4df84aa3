// Stand-in for the DoJa phone API: AudioPresenter, a sound channel kept as state only (no audio output).
// play() reports 1 (playing); the sound "completes" (3) after END_MS on a daemon timer; stop() reports 2.
package com.nttdocomo.ui;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPresenter implements MediaPresenter {
    public static final int AUDIO_PLAYING = 1, AUDIO_STOPPED = 2, AUDIO_COMPLETE = 3;
    public static final int ATTR_VOLUME = 4;
    static final long END_MS = 200;
    private static Timer timer;

    private MediaListener listener;
    private MediaSound sound;
    private int volume = 100;
    private boolean playing;
    private int generation;

    private AudioPresenter() { }

    /**
     * The port is ignored here and every call gives a new presenter; DoJa ties the presenter to
     * that sound port.
     */
    public static AudioPresenter getAudioPresenter(int port) { return new AudioPresenter(); }

    public synchronized void setMediaListener(MediaListener l) { listener = l; }

    public synchronized void setSound(MediaSound s) { sound = s; }

    public void setAttribute(int attr, int value) {
        if (attr == ATTR_VOLUME) synchronized (this) { volume = value; }
    }

    public void play() {
        final int gen;
        synchronized (this) {
            if (sound == null) throw new IllegalStateException("no sound");
            playing = true;
            gen = ++generation;
        }
        tell(AUDIO_PLAYING);
        synchronized (AudioPresenter.class) {
            if (timer == null) timer = new Timer("AudioPresenter", true);
            timer.schedule(new TimerTask() {
                public void run() { end(gen); }
            }, END_MS);
        }
    }

    public void stop() {
        synchronized (this) {
            if (!playing) return;
            playing = false;
            generation++;
        }
        tell(AUDIO_STOPPED);
    }

    private void end(int gen) {
        synchronized (this) {
            if (!playing || gen != generation) return;
            playing = false;
        }
        tell(AUDIO_COMPLETE);
    }

    // The listener is called outside this object's lock (SoundPlayer.mediaAction takes its own lock).
    private void tell(int type) {
        MediaListener l;
        synchronized (this) { l = listener; }
        if (l != null) l.mediaAction(this, type, 0);
    }

    public synchronized MediaSound getSound() { return sound; }
    public synchronized int getVolume() { return volume; }
}
