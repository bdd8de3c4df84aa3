/*
 * Wraps a platform media sound decoded from a slice of a byte array, and calls use() on it during
 * construction so it is ready to attach to an audio presenter.
 */
package unnamed;

import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;
import com.nttdocomo.ui.MediaSound;

import java.io.ByteArrayInputStream;

/**
 * Sound - 미디어 사운드 래퍼
 */
public final class Sound {

    private MediaSound mediaSound; // 미디어 사운드 객체

    /**
     * 사운드 생성
     */
    public Sound(byte[] data, int offset, int length) {
        this.mediaSound = MediaManager.getSound(new ByteArrayInputStream(data, offset, length));
        ((MediaResource) this.mediaSound).use();
    }

    public final MediaSound getMediaSound() {
        return this.mediaSound;
    }
}
