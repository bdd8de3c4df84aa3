/*
 * Loads a stage as a Resource: load reads the source entry into the owner's shared buffer,
 * extracts the entry named dataName, parses the result into a StageMap and takes a reference.
 * Drawing and updates are forwarded to that StageMap, so they need a successful load first.
 * release drops the map once the reference count reaches 0.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StageLoader
   extends Resource
   implements SpawnTable
{
	private StageMap stage;
	private String dataName;

	public StageLoader(final ResourceLoader context, final MenuItem link, 
			final String dataName, final int size)
	{
		super(context, link, null, 1);
		this.dataName = dataName;
	}

	public final boolean load()
	{
		boolean loaded = false;
		final byte[] buf = super.owner.getBuffer();
		DataInputStream inputStream = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		
		try {
			inputStream = super.owner.getLoader().
					openEntryOf(super.source);
			// The owner's buffer is both the read target and readJarEntry's input and output, so
			// every load overwrites it.
			Drawing.readFully(inputStream, buf, 0, source.value);
			
			Drawing.readJarEntry(buf, 0, source.value, buf, 0, dataName);
			
			stage = new StageMap(this);
			
			// Parsing reads buf from offset 0, so the extracted data must start there.
			byteStream = new ByteArrayInputStream(buf);
			dataStream = new DataInputStream(byteStream);
			
			// The layout is: width, height, theme row, then for each layer a tile-ID grid
			// followed by a tile-type grid, then the effects, then a spawn grid, and finally the
			// finish column and the course row.
			final short width = dataStream.readShort();
			final short height = dataStream.readShort();
			
			stage.setMapWidth(width);
			stage.setMapHeight(height);
			
			final short theme = dataStream.readShort();
			stage.setScrollX(theme);
			// init runs only after width, height and the setScrollX value are stored; the layers
			// are fetched after it.
			stage.init();
			
			final MapLayer[] layers = stage.getLayers();
			// Each layer takes 2 * width * height bytes; a 20 by 15 map with 2 layers uses 1200
			// bytes.
			for (int layer = 0; layer < layers.length; ++layer)
			{
				for (int y = 0 ; y < height; ++y)
				{
					for (int x = 0; x < width; ++x)
					{
						final byte tileId = dataStream.readByte();
						layers[layer].setTileId(x, y, tileId);
					}
				}
				for (int y = 0 ; y < height; ++y)
				{
					for (int x = 0; x < width; ++x)
					{
						final byte type = dataStream.readByte();
						layers[layer].setTileType(x, y, type);
					}
				}
			}
			
			final short effectLen = dataStream.readShort();
			// The effect count is also passed to setScrollY; each effect is read as type, x, y but
			// added as x, y, type.
			stage.setScrollY(effectLen);
			final EffectList effects = stage.getEffects();
			for (int i = 0; i < effectLen; ++i)
			{
				final short type = dataStream.readShort();
				final short x = dataStream.readShort();
				final short y = dataStream.readShort();
				effects.add(x, y, type);
			}
			
			final ByteGrid routeGrid = stage.getRouteGrid();
			for (int y = 0 ; y < height; ++y)
			{
				for (int x = 0; x < width; ++x)
				{
					final byte spawnId = dataStream.readByte();
					// 100 marks an empty cell; other IDs index SPAWN_DATA, and those whose first
					// entry is 5 add the cell index x + y * width to the stage, so (3, 2) on a
					// width-20 map gives 43. Every ID, 100 included, goes into the route grid.
					if (spawnId != 100 && 
							SPAWN_DATA[spawnId][0] == 5)
					{
						stage.add(x + y * width);
					}
					routeGrid.set(x, y, spawnId);
				}
			}
			
			stage.setLastColumn(dataStream.readShort());
			stage.setCount(dataStream.readShort());
			
			// The reference is taken only on success; any failure goes to the application's error
			// handler and load returns false.
			addRef();
			size = 1;
			loaded = true;
		} catch (final Throwable T) {
			super.owner.getContext().getApp().setError(T);
		}
		finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (final Throwable e) {

				}
			}
			if (byteStream != null) {
				try {
					byteStream.close();
				} catch (final Throwable e) {

				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final Throwable e) {

				}
			}
		}
		
		// Garbage collection runs after every load, whether it succeeded or not.
		System.gc();
		
		return loaded;
	}

	public final void drawAll(final Graphics g, final Painter canvas, 
			final Camera cam, final ImageResource[] sprites, final int bulletIndex)
	{
		stage.drawAll(g, canvas, cam, sprites, bulletIndex);
	}

	public final void update(final Camera cam)
	{
		stage.update(cam);
	}

	public final void drawOne(final Graphics g, final Painter canvas,
			 final Camera cam, final ImageResource sprite)
	{
		stage.drawEffects(g, canvas, cam, sprite);
	}

	public final void release()
	{
		super.release();
		// The map is cleared only when the last reference has been released.
		if (super.refCount == 0 && stage != null) {
			stage.clear();
			stage = null;
			dataName = null;
		}
	}

	public final StageMap getStage()
	{
		return stage;
	}
}
