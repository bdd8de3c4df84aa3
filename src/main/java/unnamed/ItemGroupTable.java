package unnamed;

/**
 * Groups: each row is a leading value followed by a list of indices.
 */
public interface ItemGroupTable {
    /**
     * The indices run 0..27 across the rows without gaps or repeats, and the leading values rise
     * until the last row, which has 0.
     */
    public static final int[][] GROUP_DATA = {
        { 9, 0, 1 },
        {32, 2, 3, 4 },
        {67, 5, 6 },
        {120, 7, 8 },
        {142, 9, 10 },
        {186, 11, 12, 13 },
        {211, 14, 15, 16 },
        {339, 17, 18, 19 },
        {434, 20, 21 },
        {511, 22 },
        {515, 23, 24 },
        {0, 25, 26, 27 },
    };
}
