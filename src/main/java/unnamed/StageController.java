/*
 * Builds a stage over many calls to update. It loads the map asset picked by stage type and timer,
 * then the marker images and animation players, and waits for each batch to finish loading before
 * it moves on. At the end it binds tile players to the map's effect actors and hands layer 2 a
 * table of object players keyed by cell index. Callers must keep calling update until it returns
 * true before they use activate, the draw methods, startSprite or stepSprites, because those read
 * arrays that the later steps build. computeOffset and computeSpan read the route grid and spawn
 * data in 12-bit fixed point, with cells 24 pixels wide.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads and drives the stage map, its markers and animations.
 */
public final class StageController implements GameUtil, StageTables, SpawnTable,
    ParamDefaults {
    /**
     * GameScreen <code>GameScreen</code> object.
     */
    private GameScreen context;

    /**
     * Stage map <code>StageLoader</code> object.
     */
    private StageLoader map;

    /**
     * Marker images array.
     */
    private ImageResource[] markers;

    /**
     * Start image <code>ImageResource</code> object.
     */
    private ImageResource startMarker;

    /**
     * End image <code>ImageResource</code> object.
     */
    private ImageResource endMarker;

    /**
     * Tile animation <code>AnimationPlayer</code> objects.
     */
    private AnimationPlayer[] tiles;

    /**
     * Map animation <code>AnimationPlayer</code> objects.
     */
    private AnimationPlayer[] objects;

    /**
     * Sprite <code>Hashtable</code> object keyed by cell index.
     */
    private Hashtable spriteTable;

    /**
     * Stage coordinates array.
     */
    private int[] position;

    /**
     * Init step.
     */
    private int step;

    /**
     * Returns a value from one of the stage tables.
     */
    public static int lookup(int set, int row, int col) {
        // Picks the table by set (0 cell offsets, 1 path steps, 2 move deltas) and indexes it by
        // row, then column; row and col must lie within the chosen table.
        switch (set) {
        case 0:
            return StageTables.cellOffsets[row][col];

        case 1:
            return StageTables.pathSteps[row][col];

        case 2:
            return StageTables.moveDeltas[row][col];
        }

        // Any other set value yields 0 rather than an error.
        return 0;
    }

    /**
     * Creates a new <code>StageController</code> object.
     *
     * @param context GameScreen <code>GameScreen</code> object
     */
    public StageController(GameScreen context) {
        this.context = context;
        // Init starts at step 0, the map load; only update moves it forward.
        this.step = 0;
    }

    /**
     * Initializes level data step by step.
     *
     * @return <code>boolean</code> all steps are done
     */
    public final boolean update() {
        ResourceLoader loader = this.context.getResources();
        boolean done = false;

        // Each call runs at most one step, so loading is spread over frames. Steps that wait on
        // assets stay put until every asset reports a size of 1. True is returned only from step
        // 6, which is first reached on the call after step 5 finishes, and on every call after
        // that.
        switch (this.step) {
        case 0: {

            GameData data = this.context.getGameData();
            StringBuffer cache = new StringBuffer().append("");
            int stage = data.getStage();
            int timer = data.getTimer();

            // The stage type picks which table supplies the map name, and the timer indexes it.
            // Type 3 always loads map 99, and unknown types load map 0. For example, type 1 with
            // timer 2 loads the map named by bonusIds[2], which the loader looks up as "/" + name
            // + ".map.bin".
            switch (stage) {
            case 0:
                this.map = loader.loadMap(cache.append(StageTables.stageIndexes[timer])
                                                          .toString());
                break;

            case 1:
                this.map = loader.loadMap(cache.append(StageTables.bonusIds[timer]).toString());
                break;

            case 2:
                this.map = loader.loadMap(cache.append(StageTables.flagIds[timer]).toString());
                break;

            case 3:
                this.map = loader.loadMap(cache.append(99).toString());

                break;

            default:
                this.map = loader.loadMap(cache.append(0).toString());
                break;
            }

            this.step++;

            break;
        }

        case 1:
            // loadMap may hand back a cached map with an added reference; either way this step
            // advances only once the map reports a size of 1.
            if (this.map.getSize() == 1) {
                this.step++;
            }

            break;

        case 2:

            int set;
            // The map's scroll-x value is used as the marker set index, choosing marker ids, the
            // end and start image coordinates and the stage position from the GameUtil tables.
            int[] ids = GameUtil.markerIds[set = this.map.getStage()
                                                           .getScrollX()];
            this.markers = new ImageResource[ids.length];

            for (int i = 0; i < this.markers.length; i++) {
                // Each marker id points to an id/index pair in markerCoords. A non-zero index
                // makes the loader pair the id's index-0 image entry with a palette entry for that
                // index.
                this.markers[i] = loader.loadImage("m",
                        GameUtil.markerCoords[ids[i]][0],
                        GameUtil.markerCoords[ids[i]][1]);
            }

            this.endMarker = loader.loadImage("o",
                    GameUtil.endCoords[set][0],
                    GameUtil.endCoords[set][1]);
            this.startMarker = loader.loadImage("s",
                    GameUtil.startCoords[set][0],
                    GameUtil.startCoords[set][1]);
            this.position = new int[2];
            this.position[0] = GameUtil.positions[set][0];
            this.position[1] = GameUtil.positions[set][1];
            this.step++;

            break;

        case 3:
            for (int i = 0; i < this.markers.length; i++) {
                // Returning here leaves step at 3, so the next call checks every image again.
                if (this.markers[i].getSize() != 1) {
                    return false;
                }
            }

            if (this.endMarker.getSize() != 1) {
                return false;
            }

            if (this.startMarker.getSize() != 1) {
                return false;
            }

            // Layer 2 gets the end image as its palette only after all images have reported
            // loaded.
            this.map.getStage().getLayers()[2].setPalette(this.endMarker);
            this.step++;

            break;

        case 4:
            StageMap stage = this.map.getStage();
            // One tile player is made per scroll-y count and one object player per stage entry.
            // Step 5 uses these counts to index the effect actors and the stage's cell entries.
            this.tiles = new AnimationPlayer[stage.getScrollY()];

            for (int i = 0; i < this.tiles.length; i++) {
                this.tiles[i] = new AnimationPlayer(this.context,
                        "og0", "os0", 7);
            }

            this.objects = new AnimationPlayer[stage.size()];

            for (int i = 0; i < this.objects.length; i++) {
                this.objects[i] = new AnimationPlayer(this.context,
                        "mg0", "ms0", 2);
            }

            this.step++;

            break;

        case 5:
            stage = this.map.getStage();
            boolean ready = true;

            for (int i = 0; i < this.tiles.length; i++) {
                // Every player's load is advanced on each call, even after one reports not ready,
                // so all of them make progress together.
                if (!this.tiles[i].advanceLoad()) {
                    ready = false;
                }
            }

            for (int i = 0; i < this.objects.length; i++) {
                if (!this.objects[i].advanceLoad()) {
                    ready = false;
                }
            }

            if (ready) {
                Vector effects = stage.getEffects().getItems();

                // Tile player i drives effect actor i, so the effects list needs at least as many
                // items as there are tiles.
                for (int i = 0; i < this.tiles.length; i++) {
                    ((Actor) effects.elementAt(i)).setController(this.tiles[i]);
                }

                this.spriteTable = new Hashtable();
                long x;
                long y;

                for (int i = 0; i < this.objects.length; i++) {
                    // Each stage entry is an Integer cell index. It is split into column and row
                    // by the map width, then scaled by 24 pixels into 12-bit fixed point. With
                    // index 10 on a map 4 wide, column 2 and row 2 give x = y = 48 << 12 = 196608.
                    int pos = Integer.parseInt(((Integer) stage.get(i)).toString());
                    x = (pos % stage.getMapWidth()) * 24 << 12;
                    y = (pos / stage.getMapWidth()) * 24 << 12;
                    this.objects[i].setPosition(x, y);
                    // The same Integer is the key, so startSprite can find the player again from
                    // col + row * width.
                    this.spriteTable.put(stage.get(i),
                        this.objects[i]);
                }

                stage.getLayers()[2].setObjects(this.spriteTable);
                this.step++;
            }

            break;

        case 6:
            done = true;

            break;

        default:
            break;
        }

        return done;
    }

    /**
     * Attempts to release all resources.
     */
    public final void release() {
        // Every field is checked for null, so release works whichever step update stopped at. The
        // images and the map came from ResourceLoader, which returns the cached object with an
        // added reference on a repeat load.
        this.position = null;

        if (this.spriteTable != null) {
            this.spriteTable.clear();
            this.spriteTable = null;
        }

        if (this.objects != null) {
            for (int i = 0; i < this.objects.length; i++) {
                if (this.objects[i] != null) {
                    this.objects[i].release();
                    this.objects[i] = null;
                }
            }

            this.objects = null;
        }

        if (this.tiles != null) {
            for (int i = 0; i < this.tiles.length; i++) {
                if (this.tiles[i] != null) {
                    this.tiles[i].release();
                    this.tiles[i] = null;
                }
            }

            this.tiles = null;
        }

        if (this.startMarker != null) {
            this.startMarker.release();
            this.startMarker = null;
        }

        if (this.endMarker != null) {
            this.endMarker.release();
            this.endMarker = null;
        }

        if (this.markers != null) {
            for (int i = 0; i < this.markers.length; i++) {
                if (this.markers[i] != null) {
                    this.markers[i].release();
                    this.markers[i] = null;
                }
            }

            this.markers = null;
        }

        if (this.map != null) {
            this.map.release();
            this.map = null;
        }

        // context is cleared last; after this the object must not be updated or drawn again.
        this.context = null;
    }

    /**
     * Activates stage animations.
     */
    public final void activate() {
        // Needs loading to have finished, since tiles, objects and the effects list must exist.
        // Each tile player is reset together with the effect actor bound to it.
        StageMap stage = this.map.getStage();
        Vector effects = stage.getEffects().getItems();

        for (int i = 0; i < this.tiles.length; i++) {
            this.tiles[i].reset();
            ((Actor) effects.elementAt(i)).reset();
        }

        for (int i = 0; i < this.objects.length; i++) {
            this.objects[i].reset();
            // Object players restart on track 0; startSprite later sets one to track 1.
            this.objects[i].playTrack(0, false);
        }
    }

    /**
     * Returns the map.
     *
     * @return <code>StageLoader</code> object
     */
    public final StageLoader getMap() {
        return this.map;
    }

    /**
     * Returns the start image.
     *
     * @return <code>ImageResource</code> object
     */
    public final ImageResource getStartMarker() {
        return this.startMarker;
    }

    /**
     * Returns the stage coordinates.
     *
     * @return <code>int</code> array
     */
    public final int[] getPosition() {
        return this.position;
    }

    /**
     * Returns the offset.
     *
     * @param coord coordinate array
     * @param cell cell array
     *
     * @return offset
     */
    public final long computeOffset(long[] coord, int[] cell) {
        long offset = 0L;
        int flag;

        // A route grid value above 0 picks a SPAWN_DATA row whose entries 1 to 4 give a segment's
        // start and end inside the cell. A value of 0 or less leaves the offset at 0.
        if ((flag = this.map.getStage()
                                .getRouteGrid().get(cell[0], cell[1])) > 0) {
            int[] data = SpawnTable.SPAWN_DATA[flag];
            long x = coord[0] - ((data[1] + (cell[0] * 24)) << 12);
            long y = coord[1] - ((data[2] + (cell[1] * 24)) << 12);
            long x1 = ((data[3] - data[1]) << 12);
            long y1 = ((data[4] - data[2]) << 12);
            // This is the 2D cross product of the point's vector from the segment start with the
            // segment direction, so its sign tells which side of the segment the point is on,
            // scaled by 2^24. For example, cell (1,2) with data (0,12,24,12) starts at (24,60) px.
            // A point at (30,50) gives x = 6<<12, y = -10<<12, x1 = 24<<12 and y1 = 0, so offset =
            // 240<<24, which is positive.
            offset = ((x * y1) - (x1 * y));
        }

        return offset;
    }

    /**
     * Starts the animation for the sprite at the given cell.
     *
     * @param col column
     * @param row row
     */
    public final void startSprite(int col, int row) {
        // The key col + row * map width matches the Integer cell indexes stored in step 5. A cell
        // with no object player yields null, and the call then throws.
        AnimationPlayer controller;
        (controller = (AnimationPlayer) this.spriteTable.get(
                new Integer(col +
                    (row * this.map.getStage().getMapWidth())))).setTrack(1,
            1, false, false);
    }

    /**
     * Updates the sprites.
     */
    public final void stepSprites() {
        for (int i = 0; i < this.objects.length; i++) {
            // Advances every object player by one frame; it relies on the players built during
            // loading.
            this.objects[i].stepFrame();
        }
    }

    /**
     * Draws the map with the marker images.
     *
     * @param g <code>Graphics</code> object
     * @param painter <code>Painter</code> object
     * @param context <code>Camera</code> object
     * @param state state
     */
    public final void draw(Graphics g, Painter painter, Camera context,
        int state) {
        // Passes all marker images and the caller's state to the map, whereas drawEnd passes only
        // the end image.
        this.map.drawAll(g, painter, context, this.markers, state);
    }

    /**
     * Updates the map for the given camera.
     *
     * @param context <code>Camera</code> object
     */
    public final void handleInput(Camera context) {
        this.map.update(context);
    }

    /**
     * Draws the map with the end marker.
     *
     * @param g <code>Graphics</code> object
     * @param painter <code>Painter</code> object
     * @param context <code>Camera</code> object
     */
    public final void drawEnd(Graphics g, Painter painter, Camera context) {
        this.map.drawOne(g, painter, context, this.endMarker);
    }

    /**
     * Returns the span of the first matching cell at or below the given row.
     *
     * @param col column
     * @param row row
     *
     * @return span
     */
    public final long computeSpan(int col, int row) {
        StageController self = this;
        int[] cell = new int[] {col, row};
        int height;
        int i;
        StageMap stage = self.map.getStage();
        i = row;

        // Scans down the column from row for the first grid value above 0 other than 100. If none
        // is found, cell[1] stays at row, and that cell's value, even 0 or 100, still selects the
        // SPAWN_DATA row below.
        for (height = stage.getMapHeight(); i < height; i++) {
            int flag;

            if (((flag = stage.getRouteGrid().get(cell[0], i)) > 0) &&
                    (flag != 100)) {
                cell[1] = i;

                break;
            }
        }

        int[] series = cell;
        int flag;
        int[] data = SpawnTable.SPAWN_DATA[flag = self.map.getStage()
                                                             .getRouteGrid()
                                                             .get(series[0],
                series[1])];

        // Passes the found cell's segment endpoints, offset by the cell's pixel origin and shifted
        // into 12-bit fixed point, together with the cell's left edge at col * 24 << 12.
        long offset = Drawing.interpolateX((data[1] +
                (series[0] * 24)) << 12,
                (data[2] + (series[1] * 24)) << 12,
                (data[3] + (series[0] * 24)) << 12,
                (data[4] + (series[1] * 24)) << 12, (long) (series[0] * 24) << 12);

        return offset;
    }
}
