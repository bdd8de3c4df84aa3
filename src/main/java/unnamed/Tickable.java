package unnamed;

/**
 * Marker for objects updated once per frame; it declares nothing.
 */
public interface Tickable {
}
