package unnamed;

/**
 * Two-field record: an int tag and an object value.
 */
public final class Tagged {
    int tag;
    Object value;

    /** The third argument is not stored. */
    public Tagged(int tag, Object value, Object msgClass) {
        this.tag = tag;
        this.value = value;
    }
}
