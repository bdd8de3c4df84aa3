/*
 * Checks the settings record GameData keeps in scratchpad 1. On a first start with no record,
 * GameData fills in default values and takes a seed from launch argument 8, then writes them. A
 * later GameData reads back whatever saveSettings wrote. The first test reads the raw bytes
 * through Connector to pin down the layout. The second changes every field, saves, replaces arg 8
 * and builds a second GameData over the same screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

import org.junit.Test;

/** The settings record (scratchpad 1, offset 0, 16 bytes) that GameData writes and reads back. */
public class SettingsRecordTest extends Case {
    @Test
    public void aFirstRunTakesTheDefaultsWithTheSeedFromArg8AndWritesThem() throws Exception {
        // Only index 8 of the nine arguments is set; "4321" must reappear as the int right after
        // the version byte.
        game = boot(new String[] { null, null, null, null, null, null, null, null, "4321" });
        game.waitFor(PlayScene.class);
        GameData data = game.data();
        assertTrue("first run", data.isReady());
        assertEquals(2, data.getLives());
        assertEquals(2, data.getBombs());
        assertTrue(data.isSoundOn());
        assertFalse(data.isVibrateOn());
        // The reads below fix the layout: a version byte, a 4-byte big-endian seed, lives, bombs,
        // sound, vibrate and three slot bytes, which is 12 of the 16 bytes.
        DataInputStream in = Connector.openDataInputStream(ScratchpadConnection.scratchpadUrl(1, 0, 16));
        assertEquals("version", 1, in.readByte());
        assertEquals("seed", 4321, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(2, in.readByte());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        for (int mode = 0; mode < 3; mode++) assertEquals(0, in.readByte());
        in.close();
    }

    @Test
    public void savedSettingsAreReadBackByAFreshGameDataWithoutTheDefaults() throws Exception {
        game = boot(null);
        game.waitFor(PlayScene.class);
        GameData data = game.data();
        data.setLives(5);
        data.setBombs(0);
        data.setSoundOn(false);
        data.setVibrateOn(true);
        data.setSlot(0, 10);
        data.setSlot(1, 4);
        data.setSlot(2, 3);
        // Every field is given a non-default value first, so that a read-back cannot pass by
        // falling back to defaults.
        data.saveSettings();

        // A second start reads the record, with arg 8 no longer a number.
        ((String[]) get(game.app, gmode.framework.GmApplication.class, "args"))[8] = "-";
        GameData again = new GameData(game.screen());
        assertFalse("not a first run", again.isReady());
        assertEquals(5, again.getLives());
        assertEquals(0, again.getBombs());
        assertFalse(again.isSoundOn());
        assertTrue(again.isVibrateOn());
        assertEquals(10, again.getSlot(0));
        assertEquals(4, again.getSlot(1));
        assertEquals(3, again.getSlot(2));
        // With arg 8 now "-", the expected 12345 can only have come from the stored record.
        assertEquals("the seed is read, not taken again", Integer.valueOf(12345), get(again, GameData.class, "seed"));
    }
}
