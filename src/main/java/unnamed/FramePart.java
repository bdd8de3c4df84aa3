package unnamed;

/**
 * One part of an animation frame: a source rectangle in the sheet and its offset from the draw
 * position, in the order the six shorts are stored in the file.
 */
public final class FramePart {
    private short srcX;
    private short srcY;
    private short width;
    private short height;
    private short offsetX;
    private short offsetY;

    /**
     * The argument order matches the stored order; all six are shorts, so swapping two compiles
     * without complaint and shows only as a wrong frame.
     */
    public FramePart(short srcX, short srcY, short width, short height, short offsetX, short offsetY) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final short getSrcX() {
        return this.srcX;
    }

    public final short getSrcY() {
        return this.srcY;
    }

    public final short getWidth() {
        return this.width;
    }

    public final short getHeight() {
        return this.height;
    }

    public final short getOffsetX() {
        return this.offsetX;
    }

    public final short getOffsetY() {
        return this.offsetY;
    }
}
