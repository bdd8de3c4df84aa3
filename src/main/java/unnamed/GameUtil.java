package unnamed;

/**
 * Image tables for the course themes and HUD sheets; every {id, index} pair names the archive
 * image "/" + prefix + id + "_" + index (see ResourceLoader.loadImage).
 */
public interface GameUtil {
    /** Per theme: tile id byte -> row of markerCoords. */
    public static final int[][] markerIds = {
        { 0 },
    };

    /** Course tile sheets, prefix "m" (24x24 cells). */
    public static final int[][] markerCoords = {
        { 0, 0 },
    };

    /** Per theme: object sheet, prefix "o". */
    public static final int[][] endCoords = {
        { 0, 0 },
    };

    /** Per theme: background strip, prefix "s". */
    public static final int[][] startCoords = {
        { 0, 0 },
    };

    /** Per theme: 0xRRGGBB fill above and below the background strip. */
    public static final int[][] positions = {
        { 0x88BBFF, 0xFFFFFF },
    };

    /** Per course: [1] HUD sheet A, [2] HUD sheet B, as rows of points. */
    public static final int[][] routes = {
        { 0, 1, 2 },
    };

    /** HUD sheets, prefix "m". */
    public static final int[][] points = {
        { 0, 0 },
        { 1, 0 },
        { 2, 0 },
    };
}
