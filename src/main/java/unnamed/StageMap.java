package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * Holds five map layers, an effect list, a byte grid and a list of integer
 * entries for a {@link StageLoader}.
 */
public final class StageMap implements GameUtil {
    /** Owning loader. */
    private StageLoader owner;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int cursor;
    private int count;
    /** Finish column, read from the map file. */
    private int lastColumn;
    /** Integer entries. */
    private Vector entries;
    /** The five map layers. */
    private MapLayer[] layers;
    private EffectList effects;
    private ByteGrid routeGrid;

    public StageMap(StageLoader owner) {
        this.owner = owner;
        this.entries = new Vector();
    }

    /**
     * Creates the five map layers, the effect list and the byte grid,
     * sized by the current map width and height.
     */
    public final void init() {
        // There are always five layers; clear walks the same fixed count, so both must change
        // together.
        this.layers = new MapLayer[5];
        int i = 0;
        while (true) {
            if (i >= 5) {
                break;
            }
            // Sizes come from the fields at this moment, so setMapWidth and setMapHeight must run
            // first; later changes do not resize the layers or the grid.
            this.layers[i] = new MapLayer(this, this.mapWidth, this.mapHeight);
            i++;
        }
        this.effects = new EffectList(this);
        this.routeGrid = new ByteGrid(this, this.mapWidth, this.mapHeight);
    }

    public final MapLayer[] getLayers() {
        return this.layers;
    }

    public final EffectList getEffects() {
        return this.effects;
    }

    public final ByteGrid getRouteGrid() {
        return this.routeGrid;
    }

    public final void setMapHeight(int value) {
        this.mapHeight = value;
    }

    public final int getMapHeight() {
        return this.mapHeight;
    }

    public final void setMapWidth(int value) {
        this.mapWidth = value;
    }

    public final int getMapWidth() {
        return this.mapWidth;
    }

    public final void setScrollX(int value) {
        this.scrollX = value;
    }

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final void setScrollY(int value) {
        this.scrollY = value;
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final void setCursor(int value) {
        this.cursor = value;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int value) {
        this.count = value;
    }

    public final int getLastColumn() {
        return this.lastColumn;
    }

    public final void setLastColumn(int value) {
        this.lastColumn = value;
    }

    /** Number of entries. */
    public final int size() {
        // entries is null after clear, so size, get and add throw NullPointerException once the
        // map has been cleared.
        return this.entries.size();
    }

    /** Entry at the given position. */
    public final Object get(int position) {
        return this.entries.elementAt(position);
    }

    /** Appends an entry. */
    public final void add(int value) {
        // Stored boxed; get returns the Integer as an Object, so callers must cast.
        this.entries.addElement(new Integer(value));
    }

    public final StageLoader getOwner() {
        return this.owner;
    }

    /**
     * Draws one of the map layers.
     *
     * @param sprites images passed to the layer
     * @param index   layer index
     */
    public final void drawAll(Graphics graphics, Painter painter, Camera camera, ImageResource[] sprites, int index) {
        // index must be 0..4 and init must have run, otherwise the array access throws.
        this.layers[index].draw(graphics, painter, camera, sprites);
    }

    /** Updates the effect list for the camera. */
    public final void update(Camera camera) {
        this.effects.updateItems(camera);
    }

    /** Draws the effect list. */
    public final void drawEffects(Graphics graphics, Painter painter, Camera camera, ImageResource sprite) {
        this.effects.drawItems(graphics, painter, camera, sprite);
    }

    /** Releases everything and drops the owner. */
    public final void clear() {
        // Each part is checked for null, so clear can run twice or before init.
        if (this.entries != null) {
            this.entries.removeAllElements();
            this.entries = null;
        }
        if (this.layers != null) {
            int i = 0;
            while (true) {
                if (i >= 5) {
                    break;
                }
                if (this.layers[i] != null) {
                    this.layers[i].clear();
                    this.layers[i] = null;
                }
                i++;
            }
            this.layers = null;
        }
        if (this.effects != null) {
            this.effects.clear();
            this.effects = null;
        }
        if (this.routeGrid != null) {
            this.routeGrid.release();
            this.routeGrid = null;
        }
        this.owner = null;
    }
}
