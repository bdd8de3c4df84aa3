/*
 * Immutable menu entry that pairs a label, which toString returns, with an integer value and a
 * package-visible index.
 */
package unnamed;

public final class MenuItem {
    public final String label;
    public final int value;
    final int index;

    MenuItem(String label, int value, int index) {
        this.label = label;
        this.value = value;
        this.index = index;
    }

    public final String toString() {
        return label;
    }
}
