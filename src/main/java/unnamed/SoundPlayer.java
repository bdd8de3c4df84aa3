/*
 * A process-wide player for three audio slots, each an AudioPresenter with its own sound, volume,
 * playing flag and looping flag. playSound attaches a sound to a slot, play2 starts it and marks
 * it looping when loops is zero or less, and stop2 stops it. Presenter callbacks in mediaAction
 * keep the playing flags in step and forward events to a slot listener when one is set.
 * resumeLooping replays every looping slot. After release, the ready flag stays false, so
 * resumeLooping and mediaAction return at once.
 */
package unnamed;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaPresenter;

/**
 * SoundPlayer - 사운드 플레이어 래퍼
 */
public final class SoundPlayer implements MediaListener {

    /**
     * Created when the class loads, so all three presenters are acquired before the first
     * getInstance call.
     */
    private static SoundPlayer instance = new SoundPlayer(); // 싱글톤 인스턴스
    private AudioPresenter[] presenters; // 오디오 프레젠터 배열
    private Sound[] sounds;
    /**
     * 1 while a slot is playing and 0 otherwise.
     */
    private int[] states;
    private boolean[] looping;
    private int[] volumes;
    private boolean ready; // 초기화 완료 여부
    private MediaListener[] listeners;

    private SoundPlayer() {
        init();
    }

    private synchronized void init() {
        if (!this.ready) {
            this.sounds = new Sound[3];
            this.presenters = new AudioPresenter[3];
            this.states = new int[3];
            this.volumes = new int[3];
            this.looping = new boolean[3];
            this.listeners = new MediaListener[3];

            for (int i = 0; i < 3; i++) {
                this.presenters[i] = AudioPresenter.getAudioPresenter(i);
                this.presenters[i].setMediaListener(this);
                this.states[i] = 0;
                // Every slot starts at full volume.
                this.setVolume(i, 100);
            }

            this.ready = true;
        }
    }

    public final synchronized void release() {
        if (this.ready) {
            this.ready = false;
            int i;
            try {
                // All stop errors are caught together, while each per-slot clean-up step below has
                // its own try so that one failure does not skip the rest.
                for (i = 0; i < 3; i++) {
                    this.stop2(i);
                }
            } catch (Throwable t) {}

            for (i = 0; i < 3; i++) {
                try { this.presenters[i].setMediaListener(null); } catch (Throwable t) {}
                try { this.presenters[i] = null; } catch (Throwable t) {}
                try { this.sounds[i] = null; } catch (Throwable t) {}
                try { this.listeners[i] = null; } catch (Throwable t) {}
            }

            this.presenters = null;
            this.sounds = null;
            this.states = null;
            this.volumes = null;
            this.listeners = null;
        }
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    public final void resumeLooping() {
        if (this.ready) {
            for (int i = 0; i < 3; i++) {
                // playSound calls stop2, which clears the looping flag; replaying with loops 0
                // then sets that flag again, so looping slots stay marked as looping.
                this.states[i] = 0;
                if (this.looping[i]) {
                    this.playSound(i, this.sounds[i]);
                    this.play2(i, 0);
                }
            }
        }
    }

    public final void playSound(int slot, Sound sound) {
        // Up to five attempts, with a 20 ms sleep after each failure. The slot's sound is recorded
        // only on success, so after five failures it keeps its previous sound and stays stopped.
        for (int i = 0; i < 5; i++) {
            try {
                this.stop2(slot);
                this.presenters[slot].setSound(sound.getMediaSound());
                // The stored volume is applied again after the new sound is attached.
                this.setVolume(slot, this.volumes[slot]);
                this.sounds[slot] = sound;
                return;
            } catch (Throwable t) {
                try {
                    Thread.sleep(20L);
                } catch (Throwable ignored) {}
            }
        }
    }

    public final boolean play2(int slot, int loops) {
        boolean success = false;
        try {
            // Stopping first clears the looping flag, which is set again only when loops is zero
            // or less.
            this.stop2(slot);
            this.presenters[slot].play();
            if (loops <= 0) {
                this.looping[slot] = true;
            }
            // The slot is marked playing at once instead of waiting for the presenter callback.
            this.states[slot] = 1;
            success = true;
        } catch (Throwable t) {}
        return success;
    }

    public final void stop2(int slot) {
        try {
            this.presenters[slot].stop();
            // The looping and playing flags are cleared only if stop() returned normally.
            this.looping[slot] = false;
            this.states[slot] = 0;
        } catch (Throwable t) {}
    }

    public final boolean isPlaying(int slot) {
        return this.states[slot] == 1;
    }

    public final void setVolume(int slot, int volume) {
        // Clamped to 0..100 and stored clamped: 150 becomes 100 and -5 becomes 0.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        this.presenters[slot].setAttribute(AudioPresenter.ATTR_VOLUME, volume);
        this.volumes[slot] = volume;
    }

    public final synchronized void mediaAction(MediaPresenter presenter, int action, int data) {
        // Callbacks that arrive after release are ignored.
        if (!this.ready) return;
        for (int i = 0; i < 3; i++) {
            if (presenter == this.presenters[i]) {
                switch (action) {
                    case AudioPresenter.AUDIO_PLAYING:
                        this.states[i] = 1;
                        break;
                    case AudioPresenter.AUDIO_STOPPED:
                    // Both stopped and complete events mark the slot as not playing.
                    case AudioPresenter.AUDIO_COMPLETE:
                        this.states[i] = 0;
                        break;
                }

                if (this.listeners[i] != null) {
                    this.listeners[i].mediaAction(presenter, action, data);
                }
            }
        }
    }
}
