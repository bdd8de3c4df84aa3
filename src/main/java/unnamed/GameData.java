/*
 * Holds the game's saved settings and progress, plus per-session counters, and loads shared
 * images, text and a byte table through the host. The constructor allocates every array and the
 * two InputRecorders, then reads the settings record; if the stored version is zero it fills in
 * defaults and writes both records. Progress is read only when loadProgress is called. Each save
 * method writes its fields in the order its load method reads them, and stream errors go to the
 * app's setError instead of being thrown. dispose releases resources and drops references.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

public final class GameData implements StageTables {
    /**
     * Three values kept in the settings record at one byte each, so each must fit -128..127 to
     * read back unchanged.
     */
    private int[] slots;
    /**
     * Group 1 has no x array: groupTwoX holds its y, groupTwoY its w and groupTwoW its h, which is
     * how getY, getW, getH and setRect map them.
     */
    private int[] groupTwoX;
    private int[] groupTwoY;
    private int[] groupTwoW;
    /**
     * Group 0 arrays have 11 entries so that the extra entry getMaxCount allows once bonusUnlocked
     * is set has room; groups 1 and 2 use 5.
     */
    private int[] groupOneX;
    private int[] groupOneY;
    private int[] groupOneW;
    private int[] groupOneH;
    private int[] groupThreeX;
    private int[] groupThreeY;
    private int[] groupThreeW;
    private int[] groupThreeH;
    /**
     * One bitmask per group, where bit i marks entry i; only bits below getMaxCount(group) are
     * counted.
     */
    private int[] flags;
    private GameScreen host;
    private ImageResource images;
    private TextData labels;
    /**
     * Four bytes per entry, read through getMapByte.
     */
    private byte[] mapData;
    /**
     * Zero means no settings record exists yet; loadSettings treats that as a first run and stores
     * 1.
     */
    private int version;
    private int seed;
    private int lives;
    private int bombs;
    private boolean soundOn;
    private boolean vibrateOn;
    /**
     * 32-bit mask read by hasBit and set by setBit, saved in the progress record.
     */
    private int bits;
    private boolean stageOneCleared;
    private boolean stageTwoCleared;
    private boolean bonusUnlocked;
    private InputRecorder recording;
    private InputRecorder playback;
    /**
     * Becomes true only on the first-run path of loadSettings and is cleared by clearReady.
     */
    private boolean ready;
    /**
     * From stage through frame, these fields are written by neither save method and last only as
     * long as this object.
     */
    private int stage;
    private int timer;
    private int retries;
    private int speedLevel;
    private boolean paused;
    private int combo;
    private int frame;

    public GameData(GameScreen host) {
        this.host = host;
        this.images = null;
        this.labels = null;
        this.slots = new int[3];
        this.recording = new InputRecorder(this.host);
        this.recording.setMode(1);
        this.playback = new InputRecorder(this.host);
        this.playback.setMode(2);
        // The progress arrays must exist before loadSettings runs, because its first-run path
        // zeroes them and calls saveProgress.
        this.flags = new int[3];
        this.groupOneX = new int[11];
        this.groupOneY = new int[11];
        this.groupOneW = new int[11];
        this.groupOneH = new int[11];
        this.groupTwoX = new int[5];
        this.groupTwoY = new int[5];
        this.groupTwoW = new int[5];
        this.groupThreeX = new int[5];
        this.groupThreeY = new int[5];
        this.groupThreeW = new int[5];
        this.groupThreeH = new int[5];
        this.ready = false;
        this.frame = 0;
        // Reads only the settings record; the progress arrays hold zeros until loadProgress is
        // called.
        this.loadSettings();
    }

    /**
     * After this, methods that touch the recorders, arrays, map data or host will throw
     * NullPointerException, so it must be the last call on this object.
     */
    public final void dispose() {
        if (this.recording != null) {
            this.recording.release();
            this.recording = null;
        }
        if (this.playback != null) {
            this.playback.release();
            this.playback = null;
        }
        if (this.images != null) {
            this.images.release();
            this.images = null;
        }
        if (this.labels != null) {
            this.labels.release();
            this.labels = null;
        }
        this.mapData = null;
        this.groupOneX = null;
        this.groupOneY = null;
        this.groupOneW = null;
        this.groupOneH = null;
        this.groupTwoX = null;
        this.groupTwoY = null;
        this.groupTwoW = null;
        this.groupThreeX = null;
        this.groupThreeY = null;
        this.groupThreeW = null;
        this.groupThreeH = null;
        this.slots = null;
        this.host = null;
    }

    public final void loadImages() {
        // images stays null until this runs, so getImages returns null before then.
        this.images = this.host.getResources().loadImage("i", 5, 0);
    }

    public final ImageResource getImages() {
        return this.images;
    }

    public final void loadLabels() {
        // labels stays null until this runs, so getLabels returns null before then.
        this.labels = this.host.getResources().loadText("c");
    }

    public final TextData getLabels() {
        return this.labels;
    }

    public final void loadMap() {
        this.mapData = this.host.getResources().loadIndexTable();
    }

    /**
     * Entry index occupies bytes index*4 to index*4+3; e.g. index 3, byteIndex 2 reads offset 14.
     * The & 255 turns the signed byte into 0..255. A byteIndex outside 0..3 returns 0 without
     * reading, but index is not checked, and loadMap must have run first.
     */
    public final int getMapByte(int index, int byteIndex) {
        int value = 0;
        if (byteIndex >= 0 && byteIndex < 4) {
            value = this.mapData[(index << 2) + byteIndex] & 255;
        }
        return value;
    }

    public final void saveSettings() {
        DataOutputStream out = null;
        try {
            // Settings and progress use separate scratchpad streams opened with arguments (1, 0,
            // 16) and (1, 16, 496); loadSettings must use the same arguments and read these 12
            // bytes in this exact order.
            String uri = ScratchpadConnection.scratchpadUrl(1, 0, 16);
            out = Connector.openDataOutputStream(uri);
            out.writeByte(this.version);
            out.writeInt(this.seed);
            // writeByte keeps only the low 8 bits and loadSettings reads them back with readByte,
            // which sign-extends, so lives, bombs or slot values above 127 come back negative.
            out.writeByte(this.lives);
            out.writeByte(this.bombs);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrateOn);
            for (int i = 0; i < this.slots.length; i++) {
                out.writeByte(this.slots[i]);
            }
        } catch (Exception ex) {
            // The error goes to the app instead of being thrown, so a caller cannot tell from this
            // method whether the save succeeded.
            this.host.getApp().setError(ex);
        } finally {
            if (out != null) {
                try {
                    // Close failures are ignored; any write error has already been reported.
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void saveProgress() {
        DataOutputStream out = null;
        try {
            String uri = ScratchpadConnection.scratchpadUrl(1, 16, 496);
            out = Connector.openDataOutputStream(uri);
            // The order of these writes is the record format: loadProgress must read the same
            // arrays in the same order, and changing any array length shifts every later value.
            for (int i = 0; i < this.flags.length; i++) {
                out.writeInt(this.flags[i]);
            }
            for (int i = 0; i < this.groupOneX.length; i++) {
                out.writeInt(this.groupOneX[i]);
            }
            for (int i = 0; i < this.groupOneY.length; i++) {
                out.writeInt(this.groupOneY[i]);
            }
            for (int i = 0; i < this.groupOneW.length; i++) {
                out.writeInt(this.groupOneW[i]);
            }
            for (int i = 0; i < this.groupOneH.length; i++) {
                out.writeInt(this.groupOneH[i]);
            }
            for (int i = 0; i < this.groupTwoX.length; i++) {
                out.writeInt(this.groupTwoX[i]);
            }
            for (int i = 0; i < this.groupTwoY.length; i++) {
                out.writeInt(this.groupTwoY[i]);
            }
            for (int i = 0; i < this.groupTwoW.length; i++) {
                out.writeInt(this.groupTwoW[i]);
            }
            for (int i = 0; i < this.groupThreeX.length; i++) {
                out.writeInt(this.groupThreeX[i]);
            }
            for (int i = 0; i < this.groupThreeY.length; i++) {
                out.writeInt(this.groupThreeY[i]);
            }
            for (int i = 0; i < this.groupThreeW.length; i++) {
                out.writeInt(this.groupThreeW[i]);
            }
            for (int i = 0; i < this.groupThreeH.length; i++) {
                out.writeInt(this.groupThreeH[i]);
            }
            // Total written is 3 + 11*4 + 5*3 + 5*4 = 82 ints, then bits and three booleans,
            // 335 bytes.
            out.writeInt(this.bits);
            out.writeBoolean(this.stageOneCleared);
            out.writeBoolean(this.stageTwoCleared);
            out.writeBoolean(this.bonusUnlocked);
        } catch (Exception ex) {
            this.host.getApp().setError(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void loadSettings() {
        DataInputStream in = null;
        try {
            String uri = ScratchpadConnection.scratchpadUrl(1, 0, 16);
            in = Connector.openDataInputStream(uri);
            // readByte sign-extends, so a stored byte of 200 reads back as -56.
            this.version = in.readByte();
            this.seed = in.readInt();
            this.lives = in.readByte();
            this.bombs = in.readByte();
            this.soundOn = in.readBoolean();
            this.vibrateOn = in.readBoolean();
            for (int i = 0; i < this.slots.length; i++) {
                this.slots[i] = in.readByte();
            }
        } catch (Exception ex) {
            // If the stream fails before the version byte is read, version keeps its value from
            // construction, zero, so the branch below runs and rewrites both records.
            this.host.getApp().setError(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        // first run: initialise defaults and write both records
        if (this.version == 0) {
            this.version = 1;
            // The seed is the app argument at position 8, parsed as a decimal int outside the try,
            // so a non-numeric argument throws NumberFormatException out of the constructor.
            this.seed = Integer.parseInt(this.host.getApp().getArg(8));
            this.lives = 2;
            this.bombs = 2;
            this.soundOn = true;
            this.vibrateOn = false;
            for (int i = 0; i < this.slots.length; i++) {
                this.slots[i] = 0;
            }
            int i;
            for (i = 0; i < this.flags.length; i++) {
                this.flags[i] = 0;
            }
            for (i = 0; i < this.groupOneX.length; i++) {
                this.groupOneX[i] = 0;
            }
            for (i = 0; i < this.groupOneY.length; i++) {
                this.groupOneY[i] = 0;
            }
            for (i = 0; i < this.groupOneW.length; i++) {
                this.groupOneW[i] = 0;
            }
            for (i = 0; i < this.groupOneH.length; i++) {
                this.groupOneH[i] = 0;
            }
            for (i = 0; i < this.groupTwoX.length; i++) {
                this.groupTwoX[i] = 0;
            }
            for (i = 0; i < this.groupTwoY.length; i++) {
                this.groupTwoY[i] = 0;
            }
            for (i = 0; i < this.groupTwoW.length; i++) {
                this.groupTwoW[i] = 0;
            }
            for (i = 0; i < this.groupThreeX.length; i++) {
                this.groupThreeX[i] = 0;
            }
            for (i = 0; i < this.groupThreeY.length; i++) {
                this.groupThreeY[i] = 0;
            }
            for (i = 0; i < this.groupThreeW.length; i++) {
                this.groupThreeW[i] = 0;
            }
            for (i = 0; i < this.groupThreeH.length; i++) {
                this.groupThreeH[i] = 0;
            }
            this.bits = 0;
            this.stageOneCleared = false;
            this.stageTwoCleared = false;
            this.bonusUnlocked = false;
            // Settings are written before progress; later runs skip this branch as long as version
            // reads back nonzero.
            this.saveSettings();
            this.saveProgress();
            // Because ready is set only on this path, isReady tells whether defaults were just
            // written, until clearReady is called.
            this.ready = true;
        }
    }

    /**
     * Reads the 335-byte record that saveProgress writes, in the same order; a failure part way
     * through leaves the fields read so far updated and the rest unchanged, and reports the error
     * through setError.
     */
    public final void loadProgress() {
        DataInputStream in = null;
        try {
            String uri = ScratchpadConnection.scratchpadUrl(1, 16, 496);
            in = Connector.openDataInputStream(uri);
            for (int i = 0; i < this.flags.length; i++) {
                this.flags[i] = in.readInt();
            }
            for (int i = 0; i < this.groupOneX.length; i++) {
                this.groupOneX[i] = in.readInt();
            }
            for (int i = 0; i < this.groupOneY.length; i++) {
                this.groupOneY[i] = in.readInt();
            }
            for (int i = 0; i < this.groupOneW.length; i++) {
                this.groupOneW[i] = in.readInt();
            }
            for (int i = 0; i < this.groupOneH.length; i++) {
                this.groupOneH[i] = in.readInt();
            }
            for (int i = 0; i < this.groupTwoX.length; i++) {
                this.groupTwoX[i] = in.readInt();
            }
            for (int i = 0; i < this.groupTwoY.length; i++) {
                this.groupTwoY[i] = in.readInt();
            }
            for (int i = 0; i < this.groupTwoW.length; i++) {
                this.groupTwoW[i] = in.readInt();
            }
            for (int i = 0; i < this.groupThreeX.length; i++) {
                this.groupThreeX[i] = in.readInt();
            }
            for (int i = 0; i < this.groupThreeY.length; i++) {
                this.groupThreeY[i] = in.readInt();
            }
            for (int i = 0; i < this.groupThreeW.length; i++) {
                this.groupThreeW[i] = in.readInt();
            }
            for (int i = 0; i < this.groupThreeH.length; i++) {
                this.groupThreeH[i] = in.readInt();
            }
            this.bits = in.readInt();
            this.stageOneCleared = in.readBoolean();
            this.stageTwoCleared = in.readBoolean();
            this.bonusUnlocked = in.readBoolean();
        } catch (Exception ex) {
            this.host.getApp().setError(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final int getLives() {
        return this.lives;
    }

    public final void setLives(int value) {
        this.lives = value;
        // Besides storing the value, this passes it to the scheduler's setMainVolume, so the host
        // must still be set.
        this.host.getScheduler().setMainVolume(this.lives);
    }

    public final int getBombs() {
        return this.bombs;
    }

    public final void setBombs(int value) {
        this.bombs = value;
        // Besides storing the value, this passes it to the scheduler's setLayerVolume.
        this.host.getScheduler().setLayerVolume(this.bombs);
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final void setSoundOn(boolean value) {
        this.soundOn = value;
    }

    public final boolean isVibrateOn() {
        return this.vibrateOn;
    }

    public final void setVibrateOn(boolean value) {
        this.vibrateOn = value;
    }

    public final int getSlot(int index) {
        // index must be 0..2; slot values are saved only by saveSettings.
        return this.slots[index];
    }

    public final void setSlot(int index, int value) {
        this.slots[index] = value;
    }

    private boolean isFlagSet(int group, int index) {
        // Tests bit index of the group's mask; e.g. flags[1] = 5, binary 101, has indexes 0 and 2
        // set.
        return (this.flags[group] & (1 << index)) != 0;
    }

    public final void setFlag(int group, int index) {
        // Setting a bit that is already set changes nothing, so repeated calls do not raise the
        // counts.
        this.flags[group] |= 1 << index;
    }

    /**
     * Group 0 allows 10 entries, or 11 once bonusUnlocked is set; groups 1 and 2 allow 5; any
     * other group gives 0, so loops bounded by it do nothing.
     */
    private int getMaxCount(int group) {
        int value = 0;
        switch (group) {
            case 0:
                value = 10;
                if (this.bonusUnlocked) {
                    value++;
                }
                break;
            case 1:
            case 2:
                value = 5;
                break;
        }
        return value;
    }

    /**
     * One more than the number of set flags, capped at the group maximum; e.g. group 1 with 2
     * flags gives 3, and with 5 flags gives 6, capped to 5.
     */
    public final int nextUpgrade(int group) {
        int next = this.countFlags(group) + 1;
        int max = this.getMaxCount(group);
        if (next > max) {
            next = max;
        }
        return next;
    }

    public final int countFlags(int group) {
        int count = 0;
        // Bits at or above the group maximum are skipped, so bit 10 of group 0 counts only while
        // bonusUnlocked is set.
        for (int i = 0; i < this.getMaxCount(group); i++) {
            if (this.isFlagSet(group, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts entries in all three groups whose value from getH equals 4; group 0's eleventh entry
     * is checked only once bonusUnlocked is set.
     */
    public final int countMaxed() {
        int count = 0;
        for (int g = 0; g <= 2; g++) {
            for (int i = 0; i < this.getMaxCount(g); i++) {
                if (this.getH(g, i) == 4) {
                    count++;
                }
            }
        }
        return count;
    }

    public final boolean hasEnoughFlags() {
        int count = 0;
        for (int g = 0; g <= 2; g++) {
            for (int i = 0; i < this.getMaxCount(g); i++) {
                if (this.isFlagSet(g, i)) {
                    count++;
                }
            }
        }
        // Without the bonus entry at most 10 + 5 + 5 = 20 flags can count, so every flag must be
        // set; with it, 21 are possible and one may be missing.
        return count >= 20;
    }

    /**
     * Group 1 and any unknown group give 0, since group 1 keeps no x.
     */
    public final int getX(int group, int index) {
        int value = 0;
        switch (group) {
            case 0:
                value = this.groupOneX[index];
                break;
            case 1:
            default:
                break;
            case 2:
                value = this.groupThreeX[index];
                break;
        }
        return value;
    }

    /**
     * Group 1 reads groupTwoX, where setRect stores its y; an unknown group gives 0, and index is
     * not range-checked.
     */
    public final int getY(int group, int index) {
        int value = 0;
        switch (group) {
            case 0:
                value = this.groupOneY[index];
                break;
            case 1:
                value = this.groupTwoX[index];
                break;
            case 2:
                value = this.groupThreeY[index];
                break;
        }
        return value;
    }

    /**
     * Group 1 reads groupTwoY, where setRect stores its w.
     */
    public final int getW(int group, int index) {
        int value = 0;
        switch (group) {
            case 0:
                value = this.groupOneW[index];
                break;
            case 1:
                value = this.groupTwoY[index];
                break;
            case 2:
                value = this.groupThreeW[index];
                break;
        }
        return value;
    }

    /**
     * Group 1 reads groupTwoW, where setRect stores its h; countMaxed relies on this value.
     */
    public final int getH(int group, int index) {
        int value = 0;
        switch (group) {
            case 0:
                value = this.groupOneH[index];
                break;
            case 1:
                value = this.groupTwoW[index];
                break;
            case 2:
                value = this.groupThreeH[index];
                break;
        }
        return value;
    }

    /**
     * index runs 0..10 for group 0 and 0..4 for groups 1 and 2; an unknown group stores nothing,
     * and nothing is written to storage until saveProgress is called.
     */
    public final void setRect(int group, int index, int x, int y, int w, int h) {
        switch (group) {
            case 0:
                this.groupOneX[index] = x;
                this.groupOneY[index] = y;
                this.groupOneW[index] = w;
                this.groupOneH[index] = h;
                break;
            case 1:
                // group 1 keeps no x value
                this.groupTwoX[index] = y;
                this.groupTwoY[index] = w;
                this.groupTwoW[index] = h;
                break;
            case 2:
                this.groupThreeX[index] = x;
                this.groupThreeY[index] = y;
                this.groupThreeW[index] = w;
                this.groupThreeH[index] = h;
        }
    }

    public final boolean hasBit(int bit) {
        // bit should be 0..31, because Java uses only the low five bits of an int shift count, so
        // 32 would test bit 0.
        return (this.bits & (1 << bit)) != 0;
    }

    public final void setBit(int bit) {
        this.bits |= 1 << bit;
    }

    public final boolean isStageOneCleared() {
        return this.stageOneCleared;
    }

    public final void setStageOneCleared(boolean cleared) {
        this.stageOneCleared = true;
    }

    public final boolean isStageTwoCleared() {
        return this.stageTwoCleared;
    }

    public final void setStageTwoCleared(boolean cleared) {
        this.stageTwoCleared = true;
    }

    public final boolean isBonusUnlocked() {
        return this.bonusUnlocked;
    }

    public final void setBonusUnlocked(boolean unlocked) {
        this.bonusUnlocked = true;
    }

    public final InputRecorder getRecording() {
        return this.recording;
    }

    public final InputRecorder getPlayback() {
        return this.playback;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void clearReady(boolean flag) {
        this.ready = false;
    }

    public final int getTimer() {
        return this.timer;
    }

    public final void setTimer(int value) {
        this.timer = value;
    }

    public final int getStage() {
        return this.stage;
    }

    public final void setStage(int value) {
        this.stage = value;
    }

    public final int getRetries() {
        return this.retries;
    }

    public final void setRetries(int value) {
        this.retries = value;
    }

    public final int getSpeedLevel() {
        return this.speedLevel;
    }

    public final void setSpeedLevel(int value) {
        this.speedLevel = value;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean value) {
        this.paused = value;
    }

    public final int getCombo() {
        return this.combo;
    }

    public final void setCombo(int value) {
        this.combo = value;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void toggleFrame() {
        // Incrementing and then taking modulo 2 makes frame alternate 0, 1, 0.
        this.frame++;
        this.frame %= 2;
    }
}
