package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRunner.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Frame;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The game started as the launcher starts it: descriptor, AppMain, start(), the frame loop. */
public class StartTest extends Case {
    @Test
    public void loadingHandsOverToTheTitleAndSelectOpensTheMenu() throws Exception {
        game = boot(null);
        game.waitFor(PlayScene.class);
        assertNull(game.error());
        // This is an identity check: the app's own screen must be the current Frame.
        assertTrue(Display.getCurrent() == game.app.getScreen());
        // The loading scene has loaded the texts and the index table the title reads.
        assertTrue(game.data().getLabels() != null);
        assertTrue(game.data().getMapByte(40, 2) != 0);

        game.press(SELECT); // skips the intro
        game.frames(5);
        game.press(SELECT); // answers the prompt
        game.waitFor(MenuScene.class);
        assertNull(game.error());

        BufferedImage frame = game.app.getScreen().getScreenImage();
        assertEquals(240, frame.getWidth());
        int colours = 0;
        // Samples row 60 every 8 pixels, 30 points in all. Any point unlike the one at x = 0 shows
        // the menu is more than a flat fill.
        for (int x = 0; x < 240; x += 8) {
            if (frame.getRGB(x, 60) != frame.getRGB(0, 60)) colours++;
        }
        assertTrue("the menu draws something", colours > 0);
        Frame current = Display.getCurrent();
        // The menu sets at least the left soft-key label.
        assertTrue(current.getSoftLabel(0) != null);
    }
}
