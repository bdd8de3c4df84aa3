/*
 * Stores one layer of a tile map as two byte grids, a sheet cell number and a sprite index per
 * cell, filled through setTileType and setTileId. draw turns the camera position into a range of
 * visible 24-pixel tiles and paints each non-empty one from the sprite its index picks. Where the
 * route grid links a cell to a spawn row of kind 5 and objects were supplied, the animation stored
 * for that cell is drawn instead of the tile.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

public final class MapLayer
  implements GameUtil, SpawnTable
{

    public final void setObjects(java.util.Hashtable hashtable)
    {
        hasObjects = true;
        objects = hashtable;
    }

    public final void setPalette(ImageResource sprite)
    {
        palette = sprite;
    }

    public final void draw(Graphics g, Painter painter, Camera camera, ImageResource sprites[])
    {
        int indexA;
        ByteGrid spawnMapData = map.getRouteGrid();
        int indexTypeA;
        // Camera coordinates are shifted right by 12 bits to get pixels, and margin and offset add
        // the camera point's screen position.
        long scrollX1000 = camera.getX() >> 12;
        long scrollY1000 = camera.getY() >> 12;
        int relationX    = camera.getMargin();
        int relationY    = camera.getOffset();
        long startXPix   = scrollX1000 - relationX;
        long startYPix   = scrollY1000 - relationY;
        long endXPix     = startXPix + camera.getFrameWidth();
        long endYPix     = startYPix + camera.getFrameHeight();
        // endTileX holds the first visible column. With a camera pixel X of 500 and a margin of
        // 120, startXPix is 380 and the first column is 15; a 240-wide frame gives endXPix 620 and
        // an exclusive last column of 26, both clamped to the map width.
        int endTileX     = (int)((startXPix / 24L));
        int startTileXA = endTileX >= 0 ? endTileX : 0;
        if(startTileXA >= map.getMapWidth())
            startTileXA = map.getMapWidth() - 1;
        int endTileY = (int)((endXPix / 24L + 1L));
        int endTileXA = endTileY < 0 ? 0 : endTileY;
        if(endTileXA >= map.getMapWidth())
            endTileXA = map.getMapWidth();
        int startTileYA = (int)((startYPix / 24L));
        startTileYA = startTileYA >= 0 ? startTileYA : 0;
        if(startTileYA >= map.getMapHeight())
            startTileYA = map.getMapHeight() - 1;
        int endRow = (int)((endYPix / 24L + 1L));
        int endTileYA = endRow < 0 ? 0 : endRow;
        if(endTileYA >= map.getMapHeight())
            endTileYA = map.getMapHeight();
        for(indexA = startTileYA; indexA < endTileYA; indexA++)
        {
            for(int nextTileX = startTileXA; nextTileX < endTileXA; nextTileX++)
               if(tileTypes[indexA * width + nextTileX] > 0)
                {
                    // The type value selects a sheet cell in rows of ten, so 23 reads the 24-pixel
                    // cell at x 72, y 48. Zero or negative values leave the cell empty.
                    int tileWidthOffset = (tileTypes[indexA * width + nextTileX] % 10) * 24;
                    int tileHeightOffset = (tileTypes[indexA * width + nextTileX] / 10) * 24;
                    int relativeOffsetX = (int)((nextTileX * 24 + relationX) - scrollX1000);
                    int relativeOffsetY = (int)((indexA * 24 + relationY) - scrollY1000);
                    // 100 marks a cell without a spawn entry
                    if((indexTypeA = spawnMapData.get(nextTileX, indexA)) == 100)
                    {
                        painter.drawImageFlipped(g, sprites[tileIds[indexA * width + nextTileX]].getImage(), tileWidthOffset, tileHeightOffset, 24, 24, 0, relativeOffsetX, relativeOffsetY, 0);
                        continue;
                    }
                    int spawnTypes[] = SPAWN_DATA[indexTypeA];
                    if(hasObjects && spawnTypes[0] == 5)
                    {
                        AnimationPlayer animPlayer;
                        // Objects are keyed by column plus row times the map width.
                        if(objects != null && palette != null && (animPlayer = (AnimationPlayer)objects.get(new Integer(nextTileX + indexA * map.getMapWidth()))) != null)
                            animPlayer.draw(g, painter, palette, camera);
                    }
                    else
                        painter.drawImageFlipped(g, sprites[tileIds[indexA * width + nextTileX]].getImage(), tileWidthOffset, tileHeightOffset, 24, 24, 0, relativeOffsetX, relativeOffsetY, 0);
                }
                else
                    continue;

        }

    }

    public final void clear()
    {
        map = null;
        tileIds = null;
        tileTypes = null;
        objects = null;
        palette = null;
    }

    public MapLayer(StageMap mapData, int w, int h)
    {
        map = mapData;
        width = w;
        tileIds = new byte[h * width];
        tileTypes = new byte[h * width];
        hasObjects = false;
        objects = null;
        palette = null;
    }

    public final void setTileId(int x, int y, byte id)
    {
        tileIds[x + y * width] = id;
    }

    public final void setTileType(int x, int y, byte id)
    {
        tileTypes[x + y * width] = id;
    }

    private StageMap map;
    private byte tileIds[];
    private byte tileTypes[];
    private int width;
    private boolean hasObjects;
    private java.util.Hashtable objects;
    private ImageResource palette;
}
