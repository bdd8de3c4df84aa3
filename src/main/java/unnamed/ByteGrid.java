/*
 * Holds a width-by-height grid of bytes in row-major order, so cell (3, 2) of a grid 10 wide is
 * index 23.
 */
package unnamed;

public final class ByteGrid
implements GameUtil {
    private byte[] cells;
    private int width, height;

    public ByteGrid(StageMap map, int width, int height) {
        this.width = width;
        this.height = height;

        cells = new byte[height * width];
    }

    public final void set(int x, int y, byte z) {
        cells[((y * width) + x)] = z;
    }

    /**
     * Coordinates outside the grid read as 0; set has no such bounds check.
     */
    public final int get(int x, int y) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return 0;
        }
        
        return cells[((y * width) + x)];
    }

    public final void release() {
        cells = null;
    }
}
