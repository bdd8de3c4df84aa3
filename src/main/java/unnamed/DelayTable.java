/*
 * Per-kind delay values, read by Actor as DELAYS[kind] for kinds 0 to 3.
 */
package unnamed;

public interface DelayTable {
    public static final int[] DELAYS = { 13, 13, 7, 10 };
}
