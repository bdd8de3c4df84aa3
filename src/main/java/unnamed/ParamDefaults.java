package unnamed;

/**
 * Default values; index 4 is passed to the second character animation of
 * {@link CreditsScene}.
 */
public interface ParamDefaults {

    public static final int[] DEFAULTS = {
        1,
        2,
        1,
        1,
        11,
    };
}
