/*
 * Runs a black screen transition over four modes. Mode 2 shrinks horizontal bars to nothing and
 * then switches to 0. Mode 3 grows the bars and then side panels until the screen is covered, then
 * switches to 1, which fills it black. step advances one frame, and draw paints the current shape
 * using the screen's view width.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

public final class Wipe
{

    public final void setMode(int modeTo)
    {
        mode = modeTo;
        // Positions are kept shifted left by 12 bits. For a 240-pixel view, limit is 491520, the
        // side-panel width at which the two panels meet in the middle.
        limit = (stage.getViewWidth() << 12) / 2;
        maxSize = 0x77800;

        switch(mode)
        {
        case 0:
            shutter = 0;
            offset = 0;
            return;

        case 1:
            shutter = maxSize;
            offset = limit;
            break;

        case 2:
            shutter = maxSize;
            offset = 0;
            return;

        case 3:
            shutter = 0;
            offset = 0;
            return;

        default:
            break;
        }
    }

    public final int getMode()
    {
        return mode;
    }

    public final void step()
    {
        switch(mode)
        {
        default:
            break;

        case 2:
            shutter -= 0x14000;
            if(shutter <= 0)
            {
                setMode(0);
                return;
            }
            break;

        case 3:
            shutter += 0x14000;
            if(shutter >= maxSize)
            {
                shutter = maxSize;
                // Once the bars are full, the side panels close by 35 percent of the remaining
                // gap, at most 0x14000 per step, and snap shut when that step would be under 1433.
                int delta = (limit - offset) * 35 / 100;
                if(delta > 0x14000)
                    delta = 0x14000;
                if(delta < 1433)
                    offset = limit;
                else
                    offset += delta;
                if(offset >= limit)
                    setMode(1);
            }
            break;
        }
    }

    public final void draw(Graphics g, Painter painter)
    {
        Painter.setColor(g, 0);
        int vidWidth = stage.getViewWidth();
        switch(mode)
        {
        case 1:
            painter.fillRect(g, 0, 0, vidWidth, 240);
            break;

        case 2:
        case 3:
            int xBars = offset >> 12;
            painter.fillRect(g, 0, 0, xBars, 240);
            painter.fillRect(g, vidWidth - xBars, 0, xBars, 240);
            int hBars = shutter >> 12;
            painter.fillRect(g, 0, 0, vidWidth, hBars);
            // The one-pixel lines sit just inside each horizontal bar's edge.
            painter.fillRect(g, 0, hBars + 1, vidWidth, 1);
            painter.fillRect(g, 0, 240 - hBars, vidWidth, hBars);
            painter.fillRect(g, 0, (240 - hBars) - 3, vidWidth, 1);
            break;

        case 0:
        default:
            break;
        }
    }

    public Wipe(GameScreen screen)
    {
        stage = screen;
        setMode(0);
    }

    public final void release()
    {
        stage = null;
    }

    private GameScreen stage;
    private int mode;
    private int shutter;
    private int offset;
    private int limit;
    private int maxSize;
}
