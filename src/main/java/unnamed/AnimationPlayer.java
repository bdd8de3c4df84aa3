package unnamed;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

/**
 * Frame-based animation player.
 *
 * <p>Manages:</p>
 * <ul>
 *   <li>Loading of a sprite set and its byte tables, one stage per call</li>
 *   <li>Animation state: track selection, frame position, repeat, reverse, hold at end</li>
 *   <li>Per-frame layer rendering from a fixed-point position (12 fractional bits)</li>
 * </ul>
 *
 * <p>Usage:</p>
 * <pre>
 *   while (!player.advanceLoad()) { /* wait *&#47; }
 *   player.setTrack(0, -1, false, true);  // track 0, repeat forever, forward, hold at end
 *   // each frame:
 *   player.stepFrame();
 *   player.setPosition(fx, fy);
 *   player.draw(gfx, painter, sprite, camera);
 * </pre>
 */
public final class AnimationPlayer {

    /**
     * Cleared by release(), so advanceLoad() must not be called after release().
     */
    private GameScreen host;

    /** Sprite set containing frame layer definitions. */
    private SpriteSet sequence;

    /** Per-track frame tables (sequence entry index and duration of each frame). */
    private ByteTable[] tracks;

    private String sequenceName;
    private String trackPrefix;
    private int trackCount;

    /// Loading stage: 0 request sequence, 1 wait for it, 2 request tracks,
    /// 3 wait for them, 4 done.
    private int step;

    /**
     * -1 means no track; drawAt() then draws nothing and stepFrame() does nothing.
     */
    private int currentTrack;
    private int pos;
    /**
     * Frames spent on the current entry; it advances when tick equals that entry's duration value.
     */
    private int tick;
    /**
     * Remaining repeats; -1 repeats forever, 0 means the last pass is playing.
     */
    private int repeat;
    private boolean reverse;
    private boolean loop;
    /**
     * Set only when the track ends with loop on; stepFrame() then stops advancing until setTrack()
     * clears it.
     */
    private boolean finished;

    /** Draw position in fixed-point (12 fractional bits). */
    private long xFixed;
    private long yFixed;

    public AnimationPlayer(GameScreen host, String sequenceName, String trackPrefix, int trackCount) {
        this.host = host;
        this.sequenceName = sequenceName;
        this.trackPrefix = trackPrefix;
        this.trackCount = trackCount;
        this.step = 0;
        reset();
    }

    /** Reset playback state (does not unload resources). */
    public final void reset() {
        // reset() leaves pos and tick as they are; they are set again by setTrack() before any
        // use.
        currentTrack = -1;
        repeat = -1;
        reverse = false;
        loop = true;
        finished = false;
    }

    /**
     * Advance resource loading one stage. Call repeatedly until true.
     * Stages: request sequence, wait for it, request all tracks, wait for them.
     *
     * @return true when all resources are loaded
     */
    public final boolean advanceLoad() {
        ResourceLoader hud = host.getResources();
        switch (step) {
        case 0:
            sequence = hud.loadData(sequenceName);
            step++;
            return false;
        case 1:
            // Compared with 1, so any other loaded state keeps waiting in this stage.
            if (sequence.getSize() == 1) {
                step++;
            }
            return false;
        case 2:
            tracks = new ByteTable[trackCount];
            for (int i = 0; i < trackCount; i++) {
                // Track tables are named prefix, underscore, index, e.g. "cs0_12" for track 12 of
                // prefix "cs0".
                tracks[i] = hud.loadRecords(trackPrefix + "_" + i);
            }
            step++;
            return false;
        case 3: {
            boolean allLoaded = true;
            for (int i = 0; i < trackCount; i++) {
                if (tracks[i].getSize() != 1) {
                    allLoaded = false;
                }
            }
            // Every table is checked on each call; one not yet loaded keeps the stage at 3.
            if (allLoaded == false) {
                return false;
            }
            step++;
            // Finishing stage 3 still returns false; true comes only from the next call, so at
            // least five calls are needed.
            return false;
        }
        case 4:
            return true;
        }
        return false;
    }

    /** Release all resources. */
    public final void release() {
        // Null checks let release() run safely before loading has finished or twice.
        if (sequence != null) {
            sequence.release();
            sequence = null;
        }
        if (tracks != null) {
            for (int i = 0; i < trackCount; i++) {
                if (tracks[i] != null) {
                    tracks[i].release();
                    tracks[i] = null;
                }
            }
            tracks = null;
        }
        host = null;
    }

    // =================================================================
    //  Playback control
    // =================================================================

    /**
     * Play a track forward, repeating forever.
     * Shortcut for {@code setTrack(track, -1, false, false)}; the flag is not used.
     *
     * @param track   track index
     * @param reverse not used
     */
    public final void playTrack(int track, boolean reverse) {
        // The reverse argument is ignored and loop is false, so a finished track sets currentTrack
        // to -1 and stops being drawn.
        setTrack(track, -1, false, false);
    }

    /**
     * Set the current track with full control over repeat and direction.
     *
     * @param track   track index (must be &lt; trackCount)
     * @param repeat  number of repeats (-1 = infinite)
     * @param reverse if true, play from end to beginning
     * @param loop    if true, keep showing the last frame after completion; otherwise stop
     */
    public final void setTrack(int track, int repeat, boolean reverse, boolean loop) {
        // Nothing to do if this track is still playing in the same direction
        if (currentTrack == track && !isAtEnd() && this.reverse == reverse) {
            return;
        }
        // Throws if tracks is not yet loaded or track is outside 0..trackCount-1.
        int trackLen = tracks[track].getCount();
        currentTrack = track;
        // Reverse starts on the last entry, e.g. index 4 for a five-entry track.
        pos = reverse ? trackLen - 1 : 0;
        tick = 0;
        this.repeat = repeat;
        this.reverse = reverse;
        this.loop = loop;
        finished = false;
        // A single-frame track uses up one repeat right away
        if (trackLen == 1 && repeat > 0) {
            this.repeat--;
        }
    }

    /** Stop playback and reset position. */
    public final void stop() {
        currentTrack = -1;
        pos = 0;
        tick = 0;
    }

    /** Get the current track index. */
    public final int getCurrentTrack() {
        return currentTrack;
    }

    /** Check if the current track has finished all repeats. */
    public final boolean isAtEnd() {
        if (currentTrack < 0) {
            return true;
        }
        int trackLen = tracks[currentTrack].getCount();
        int val = tracks[currentTrack].getValue(pos);
        if (reverse) {
            // The end is the last entry in play order, with its full duration elapsed and no
            // repeats left.
            if (repeat == 0 && pos == 0 && tick == val) {
                return true;
            }
            return false;
        }
        if (repeat == 0 && pos == trackLen - 1 && tick == val) {
            return true;
        }
        return false;
    }

    /** Check if repeat count is set to infinite (-1). */
    public final boolean isRepeatForever() {
        if (repeat == -1) {
            return true;
        }
        return false;
    }

    /** Check if playback direction is reversed. */
    public final boolean isReversed() {
        return reverse;
    }

    /**
     * Set the draw position (fixed-point, 12 fractional bits).
     */
    public final void setPosition(long xF, long yF) {
        this.xFixed = xF;
        this.yFixed = yF;
    }

    /**
     * Advance one animation frame. Call once per frame update.
     */
    public final void stepFrame() {
        if (currentTrack < 0 || finished) {
            return;
        }

        // Current frame's duration has elapsed: move to the next frame
        int val = tracks[currentTrack].getValue(pos);
        int trackLen = tracks[currentTrack].getCount();
        // A track already at its end is not advanced, so pos stays on the last entry.
        if (!isAtEnd() && tick == val) {
            tick = 0;

            // Single-frame track: count the repeat here
            if (trackLen == 1 && repeat > 0) {
                repeat--;
            }

            // Advance to next index
            if (repeat < 0) {
                // Infinite repeat
                if (reverse) {
                    pos--;
                    if (pos < 0) {
                        pos = trackLen - 1;
                    }
                } else {
                    pos = (pos + 1) % trackLen;
                }
            } else if (repeat > 0) {
                // Finite repeat
                if (reverse) {
                    // In reverse the repeat is counted on reaching entry 0, so with repeat
                    // reaching 0 playback ends there.
                    pos--;
                    if (pos == 0) {
                        repeat--;
                    } else if (pos == -1) {
                        if (repeat != 0) {
                            pos = trackLen - 1;
                        } else {
                            pos = 0;
                        }
                    }
                } else {
                    // Forward, the repeat is counted on reaching the last entry; wrapping past the
                    // end returns to 0 only while repeats remain.
                    pos++;
                    if (pos == trackLen - 1) {
                        repeat--;
                    } else if (pos == trackLen) {
                        if (repeat == 0) {
                            pos = trackLen - 1;
                        } else {
                            pos = 0;
                        }
                    }
                }
            }
        }

        // Playback finished?
        if (isAtEnd()) {
            // loop true freezes on the last frame; false clears the track so nothing is drawn.
            if (loop) {
                finished = true;
            } else {
                currentTrack = -1;
            }
        } else {
            tick++;
        }
    }

    /**
     * Draw the current frame at the stored position.
     * Uses {@link Camera} to transform world position to screen position.
     */
    public final void draw(Graphics g, Painter painter, ImageResource s, Camera cam) {
        // Drops the 12 fractional bits of both positions before subtracting; e.g. 0x5000 minus
        // 0x2000 gives 3 px plus the camera margin.
        int screenX = (int) ((xFixed >> 12) - (cam.getX() >> 12) + cam.getMargin());
        int screenY = (int) ((yFixed >> 12) - (cam.getY() >> 12) + cam.getOffset());
        drawAt(g, painter, s, screenX, screenY);
    }

    /**
     * Draw the current frame at the specified screen coordinates.
     */
    public final void drawAt(Graphics g, Painter painter, ImageResource s, int intX, int intY) {
        if (currentTrack < 0) {
            return;
        }
        Image img = s.getImage();

        byte frameIdx = tracks[currentTrack].getKey(pos);
        EntryTable entry = sequence.getEntry(frameIdx);

        // Draw layers from the highest index down to 0
        for (int i = entry.getSize() - 1; i >= 0; i--) {
            FramePart fp = entry.getEntry(i);
            painter.drawImageFlipped(g, img, fp.getSrcX(), fp.getSrcY(), fp.getWidth(), fp.getHeight(), 0,
                    intX + fp.getOffsetX(), intY + fp.getOffsetY(), 0);
        }
    }
}
