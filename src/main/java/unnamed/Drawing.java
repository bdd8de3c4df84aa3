/*
 * Static drawing and math helpers for the game's screens, plus JAR entry reading and '@'-separated
 * text layout. Nearly every drawing method reads a sprite rectangle from a GameData map row
 * through getMapByte(row, 0..3) and passes it to Painter.drawImageFlipped with a flip value, a
 * position and an anchor. Index 2 of a row is used as the sprite width and index 3 as its height.
 * Animation frames, digit glyphs and lit segments are chosen by adding multiples of that width to
 * index 0. drawLapTime and drawMessageBox build on drawNumber and drawLines, and drawCarMarker
 * uses toTileIndex and the StageController. The only shared state is the top strip's scroll
 * offset, which each drawFrame call advances.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.util.JarInflater;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Static helpers: JAR entry reading, fixed-point line math, '@'-separated text layout
 * and HUD / window drawing.
 */
public final class Drawing implements GameUtil {

    /**
     * Scroll offset of drawFrame's top strip in fixed point with 12 fraction bits; drawFrame
     * shifts it right by 12 to get pixels, adds 2048 (half a pixel) per call and wraps it by one
     * tile width, so the value carries over between frames and is shared by every caller.
     */
    private static int sBackgroundFrameId = 0;

    // -------------------------------------------------------------------------------------------
    // Low-level asset I/O

    /**
     * Inflates the named entry of a JAR image into outBuffer (from index 0) and returns
     * the number of bytes read. Checked exceptions are rethrown undeclared.
     */
    public static int readJarEntry(
            byte[] jarData, int jarOffset, int jarLength,
            byte[] outBuffer, int outOffset, String entryName) {
        // The outer try turns any Throwable from the read or the finally block, checked
        // IOException included, into an undeclared rethrow through sneakyThrow.
        try {
            JarInflater jarInflater = null;
            DataInputStream dataIn = null;
            try {
                // Only the first jarLength bytes of jarData are wrapped, starting at index 0.
                ByteArrayInputStream baIn = new ByteArrayInputStream(jarData, 0, jarLength);
                jarInflater = new JarInflater(baIn);
                // DataInputStream is wrapped around the entry's stream only for its read methods;
                // the decompressed bytes come from the inflater's stream for entryName.
                dataIn = new DataInputStream(jarInflater.getInputStream(entryName));

                // offset is both the next write position in outBuffer and the running byte count
                // that is returned.
                int offset = 0;
                int bytesRead;
                // Each read asks for up to 1024 bytes, no more than the room left in outBuffer;
                // outOffset is not used. An entry that does not fit in outBuffer throws, and that
                // exception is rethrown by the outer catch.
                while ((bytesRead = dataIn.read(outBuffer, offset,
                        Math.min(1024, outBuffer.length - offset))) > 0) {
                    // Example: a 2500-byte entry into a 4096-byte buffer reads 1024, 1024 and 452
                    // bytes, and offset ends at 2500.
                    offset += bytesRead;
                }
                // Once offset reaches outBuffer.length the loop asks for 0 bytes, gets 0 and
                // stops, so this one-byte probe is what tells an exact fit (-1) from a larger
                // entry; a 2048-byte entry in a 2048-byte buffer returns 2048.
                if (dataIn.read() != -1) {
                    throw new IndexOutOfBoundsException(entryName);
                }
                // The finally block below still runs before this value is returned.
                return offset;
            } finally {
                // The data stream is closed before the inflater, and each close swallows its own
                // failure so that it cannot replace the returned count or the exception in flight.
                if (dataIn != null) {
                    try { dataIn.close(); } catch (Throwable ignored) { }
                }
                if (jarInflater != null) {
                    try { jarInflater.close(); } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; it is declared to return RuntimeException only so that
            // this throw statement compiles and the method needs no return after it.
            throw sneakyThrow(thrown);
        }
    }

    /** Reads up to len bytes into buffer at start, stopping early at end of stream. */
    public static void readFully(InputStream inputStream, byte[] buffer, int start, int len)
            throws IOException {
        // remaining and totalRead always sum to len; for len 10, reads of 6 and then 4 bytes end
        // the loop with remaining 0.
        int remaining = len;
        int totalRead = 0;
        int bytesRead;
        // The loop ends on -1 as well, so a stream shorter than len leaves the rest of the buffer
        // untouched, and the caller is not told how much arrived.
        while (remaining > 0 && (bytesRead = inputStream.read(buffer, start + totalRead, remaining)) != -1) {
            totalRead += bytesRead;
            remaining -= bytesRead;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Fixed-point / geometry math

    /** Integer square root: coarse search in steps of 1000, then 10 Newton iterations. */
    public static long sqrtFixed(long value) {
        // Zero and negative inputs return 0, which also keeps the Newton step below from dividing
        // by zero.
        if (value <= 0L) {
            return 0L;
        }
        long root = 0L;
        // The coarse phase steps root by 1000 until root squared reaches value, giving a start at
        // or above the true root. For 2,500,000 it stops at 2000, since 2000 squared is 4,000,000.
        while ((root += 0x3E8L) * root < value) {
        }
        for (int i = 0; i < 10; i++) {
            // Newton step with integer division. From the 2000 start above it goes 1625, 1581 and
            // then stays at 1581, the floor of the square root. Small inputs start from 1000 and
            // halve down: 5 ends at 2.
            root = (root + value / root) / 2L;
        }
        return root;
    }

    /** Y on the line through (x1, y1) and (x2, y2) at the X given as the last argument. */
    public static long interpolateX(long x1, long y1, long x2, long y2, long y) {
        // Each slope term is divided on its own, so truncation happens per term. x1 must differ
        // from x2, or the long division throws ArithmeticException. Example: for the line through
        // (0, 0) and (10, 20), the value at 5 is (-20)*5/(-10) - 0 + 0 = 10.
        return (y1 - y2) * y / (x1 - x2) - (y1 - y2) * x1 / (x1 - x2) + y1;
    }

    /** Whether segments AB and CD cross; parallel segments never do. */
    public static boolean segmentsIntersect(
            long ax, long ay, long bx, long by,
            long cx, long cy, long dx, long dy) {
        // Equal cross-multiplied slopes mean parallel or collinear lines, so even overlapping
        // collinear segments report no crossing.
        if ((ay - by) * (cx - dx) == (cy - dy) * (ax - bx)) {
            return false;
        }
        // The two cross products give which side of AB the points C and D lie on. Each is shifted
        // right by 12 to drop fraction bits before the multiply, which keeps the product small. A
        // product at or below zero means opposite sides or touching. Example: A(0,0), B(8192,0),
        // C(4096,-4096) and D(4096,4096) give 8192 and -8192.
        if (((ax - bx) * (cy - ay) - (ay - by) * (cx - ax) >> 12)
                * ((ax - bx) * (dy - ay) - (ay - by) * (dx - ax) >> 12) <= 0L) {
            // Same test with the roles swapped, so A and B must also straddle CD; both tests must
            // pass.
            if (((cx - dx) * (ay - cy) - (cy - dy) * (ax - cx) >> 12)
                    * ((cx - dx) * (by - cy) - (cy - dy) * (bx - cx) >> 12) <= 0L) {
                return true;
            }
        }
        return false;
    }

    /** Intersection point {x, y} of lines AB and CD; stays {0, 0} where it is not computed. */
    public static long[] lineIntersection(
            long ax, long ay, long bx, long by,
            long cx, long cy, long dx, long dy) {
        // Java zero-fills the array, which is why every case that sets nothing returns {0, 0}.
        long[] point = new long[2];
        // A vertical AB takes X from AB and Y from CD; when both are vertical the result stays
        // at {0, 0}.
        if (ax - bx != 0L) {
            // AB is horizontal, so Y is ay and only X has to be found on CD.
            if (ay - by == 0L) {
                if (cx - dx == 0L) {
                    // CD is vertical, so its X is cx, and AB supplies Y.
                    point[0] = cx;
                    point[1] = ay;
                } else if (cy - dy != 0L) {
                    // Solves CD's line for Y = ay with the slope multiplied out. When CD is also
                    // horizontal this branch is skipped and the point stays {0, 0}.
                    point[0] = (cx - dx) * ((cy - dy) * cx / (cx - dx) - cy + ay) / (cy - dy);
                    point[1] = ay;
                }
            } else if (cx - dx == 0L) {
                // AB is sloped and CD is vertical, so AB's line is evaluated at X = cx in the same
                // form as interpolateX.
                point[0] = cx;
                point[1] = (ay - by) * cx / (ax - bx) - (ay - by) * ax / (ax - bx) + ay;
            } else if (cy - dy == 0L) {
                // CD is horizontal, so Y is cy and AB's line is solved for that Y.
                point[0] = (ax - bx) * ((ay - by) * ax / (ax - bx) - ay + cy) / (ay - by);
                point[1] = cy;
            } else if ((ay - by) * (cx - dx) != (cy - dy) * (ax - bx)) {
                point[0] = ((ay - by) * ax / (ax - bx)
                        - (cy - dy) * cx / (cx - dx) + cy - ay)
                        * (ax - bx) * (cx - dx)
                        / ((ay - by) * (cx - dx) - (cy - dy) * (ax - bx));
                // Y comes from AB's line at the X just found, with each term truncated separately.
                point[1] = (ay - by) * point[0] / (ax - bx) - (ay - by) * ax / (ax - bx) + ay;
            }
        } else if (cx - dx != 0L) {
            // AB is vertical and CD is not, so X is ax and Y comes from CD's line at that X.
            point[0] = ax;
            point[1] = (cy - dy) * ax / (cx - dx) - (cy - dy) * cx / (cx - dx) + cy;
        }
        return point;
    }

    /** World fixed-point X/Y (12 fraction bits) -> tile [col, row]; tiles are 24 px. */
    public static int[] toTileIndex(long worldX, long worldY) {
        int[] tile = new int[2];
        // >> 12 drops the fraction bits to give pixels, then / 24 gives the tile; 100 px (409600
        // in fixed point) gives column 4. Shift floors but division truncates toward zero, so
        // pixels -1 to -23 also map to column 0.
        tile[0] = (int) ((worldX >> 12) / 24L);
        tile[1] = (int) ((worldY >> 12) / 24L);
        return tile;
    }

    // -------------------------------------------------------------------------------------------
    // Text layout helpers

    /** Max pixel width across all '@'-delimited lines. */
    public static int maxLineWidth(GameScreen screen, String text) {
        int maxWidth = 0;
        // Splitting: each '@' closes one line, and the text after the last '@' is added at the
        // end. "AB@C" gives "AB" and "C", while text with no '@' gives one line because
        // lastIndexOf returns -1.
        Vector lines = new Vector();
        int pos = 0;
        int start = 0;
        while ((pos = text.indexOf('@', pos)) >= 0) {
            lines.addElement(text.substring(start, pos));
            // Both pos and start move past the '@' so that the next indexOf does not find the same
            // separator again.
            start = (pos += 1);
        }
        lines.addElement(text.substring(text.lastIndexOf('@') + 1));

        for (int i = 0; i < lines.size(); i++) {
            // Widths come from the screen's current font; empty lines, from "@@" or a trailing
            // '@', measure 0 and never win.
            int w = screen.getFont().stringWidth((String) lines.elementAt(i));
            if (maxWidth < w) {
                maxWidth = w;
            }
        }
        return maxWidth;
    }

    /** Number of '@'-delimited text lines. */
    public static int countLines(String text) {
        // Same split as maxLineWidth, so the count is the number of '@' plus one. "a@@b" gives 3
        // and an empty string gives 1.
        Vector lines = new Vector();
        int pos = 0;
        int start = 0;
        while ((pos = text.indexOf('@', pos)) >= 0) {
            lines.addElement(text.substring(start, pos));
            start = (pos += 1);
        }
        lines.addElement(text.substring(text.lastIndexOf('@') + 1));
        return lines.size();
    }

    /** Draws '@'-separated lines 16 px apart; returns the Y below the last line. */
    public static int drawLines(Graphics gfx, Painter painter, String text,
            int x, int y, int line_width) {
        // Same split as the other layout helpers, so empty segments still take a 16 px row.
        Vector lines = new Vector();
        int pos = 0;
        int start = 0;
        while ((pos = text.indexOf('@', pos)) >= 0) {
            lines.addElement(text.substring(start, pos));
            start = (pos += 1);
        }
        lines.addElement(text.substring(text.lastIndexOf('@') + 1));

        // Each line is drawn with anchor 0 at the current Y. With two lines from y 201, the lines
        // land at 201 and 217 and the method returns 233.
        int curY = y;
        for (int i = 0; i < lines.size(); i++) {
            painter.drawText(gfx, (String) lines.elementAt(i), x, curY, 0);
            curY += 0x10;
        }
        return curY;
    }

    // -------------------------------------------------------------------------------------------
    // Frame / badge / button composites

    /**
     * Fills the screen white, draws the scrolling top strip and the bottom strip and,
     * when uiImage is given, the header bar (144 px = 0x90 wide center part) with its
     * centered image.
     */
    public static void drawFrame(Graphics gfx, Painter painter, GameScreen screen,
            ImageResource albImage, ImageResource uiImage, int idleOrActiveData) {
        GameData gameData = screen.getGameData();
        // Width of the centered header region that the left piece, the filled gap and the right
        // piece share.
        int displayL = 0x90;

        Painter.setColor(gfx, 0x00FFFFFF); // #FFFFFF
        // Clearing the whole screen first means the strips and header are drawn over a blank
        // background every frame.
        painter.fillRect(gfx, 0, 0, screen.getDisplayWidth(), screen.getDisplayHeight());

        // Scrolling background strip
        int bgTileCount = screen.getDisplayWidth()
                / gameData.getMapByte(0x27, 2) + 1;
        // One tile more than fits is drawn so the right edge stays covered while the strip is
        // shifted left by up to one tile. A 240 px display with 32 px tiles draws 8 tiles covering
        // 256 px.
        for (int i = 0; i < bgTileCount; i++) {
            painter.drawImageFlipped(gfx, albImage.getImage(),
                    gameData.getMapByte(0x27, 0),
                    gameData.getMapByte(0x27, 1),
                    gameData.getMapByte(0x27, 2),
                    gameData.getMapByte(0x27, 3),
                    0,
                    gameData.getMapByte(0x27, 2) * i - (sBackgroundFrameId >> 12),
                    0, 0);
        }

        // With 32 px tiles the offset passes 32 << 12 on the 65th call and drops back to 2048. The
        // pixel shift therefore stays between 0 and one tile width, and the strip appears to
        // scroll endlessly.
        sBackgroundFrameId += 2048;
        if (sBackgroundFrameId > gameData.getMapByte(0x27, 2) << 12) {
            sBackgroundFrameId -= gameData.getMapByte(0x27, 2) << 12;
        }

        // Frame strip
        int frameTileCount = screen.getDisplayWidth()
                / gameData.getMapByte(0x28, 2) + 1;
        // The bottom strip uses row 0x28 and has no scroll offset. It is placed at Y = display
        // height with anchor 1.
        for (int i = 0; i < frameTileCount; i++) {
            painter.drawImageFlipped(gfx, albImage.getImage(),
                    gameData.getMapByte(0x28, 0),
                    gameData.getMapByte(0x28, 1),
                    gameData.getMapByte(0x28, 2),
                    gameData.getMapByte(0x28, 3),
                    0,
                    gameData.getMapByte(0x28, 2) * i,
                    screen.getDisplayHeight(), 1);
        }

        if (uiImage != null) {
            Painter.setColor(gfx, 0x001F06F9); // #1F06F9
            // Full-width band in three colors: rows 0 to 14 and row 17 in the first color, row 15
            // in the second and row 16 in the third.
            painter.fillRect(gfx, 0, 0, screen.getDisplayWidth(), 15);
            painter.fillRect(gfx, 0, 17, screen.getDisplayWidth(), 1);

            Painter.setColor(gfx, 0x0055B2FD); // #55B2FD
            painter.fillRect(gfx, 0, 15, screen.getDisplayWidth(), 1);

            Painter.setColor(gfx, 0x0028D0FD); // #28D0FD
            painter.fillRect(gfx, 0, 16, screen.getDisplayWidth(), 1);

            // Left header piece at the left edge of the centered 144 px region; a 240 px display
            // puts it at X 48.
            painter.drawImageFlipped(gfx, albImage.getImage(),
                    gameData.getMapByte(0x29, 0),
                    gameData.getMapByte(0x29, 1),
                    gameData.getMapByte(0x29, 2),
                    gameData.getMapByte(0x29, 3),
                    0,
                    (screen.getDisplayWidth() - displayL) >> 1, 0, 0);

            // The gap starts right after the left piece and takes whatever the two end pieces
            // leave of the 144 px. With 20 px pieces on a 240 px display it starts at 68 and is
            // 104 px wide.
            int exitActiveL = ((screen.getDisplayWidth() - displayL) >> 1)
                    + gameData.getMapByte(0x29, 2);
            int exitActiveGAP = displayL - gameData.getMapByte(0x29, 2)
                    - gameData.getMapByte(0x2A, 2);

            Painter.setColor(gfx, 0x001F06F9);
            // The gap is a deeper copy of the full-width band: rows 0 to 21 and 24 in the first
            // color, row 22 in the second and row 23 in the third.
            painter.fillRect(gfx, exitActiveL, 0, exitActiveGAP, 22);
            painter.fillRect(gfx, exitActiveL, 24, exitActiveGAP, 1);

            Painter.setColor(gfx, 0x0055B2FD);
            painter.fillRect(gfx, exitActiveL, 22, exitActiveGAP, 1);

            Painter.setColor(gfx, 0x0028D0FD);
            painter.fillRect(gfx, exitActiveL, 23, exitActiveGAP, 1);

            // Right piece at the right edge of the 144 px region (192 on a 240 px display), drawn
            // with anchor 2. drawNumber uses that value for right alignment.
            painter.drawImageFlipped(gfx, albImage.getImage(),
                    gameData.getMapByte(0x2A, 0),
                    gameData.getMapByte(0x2A, 1),
                    gameData.getMapByte(0x2A, 2),
                    gameData.getMapByte(0x2A, 3),
                    0,
                    screen.getDisplayWidth()
                            - ((screen.getDisplayWidth() - displayL) >> 1),
                    0, 2);

            // The header's sprite row is chosen by the caller through idleOrActiveData. It is
            // drawn at the screen's horizontal center, Y 1, with anchor 4, which drawNumber treats
            // as centering.
            painter.drawImageFlipped(gfx, uiImage.getImage(),
                    gameData.getMapByte(idleOrActiveData, 0),
                    gameData.getMapByte(idleOrActiveData, 1),
                    gameData.getMapByte(idleOrActiveData, 2),
                    gameData.getMapByte(idleOrActiveData, 3),
                    0,
                    screen.getDisplayWidth() >> 1, 1, 4);
        }
    }

    /**
     * Draws a number with the digit glyphs of map row dispnum. disp_width > 0 fixes the
     * digit count (leading zeros), otherwise the number's own length is used.
     * Anchor bit 2 right-aligns at dNum, bit 4 centers on it.
     */
    public static void drawNumber(Graphics gfx, Painter painter, GameScreen screen,
            ImageResource image, int dispnum, int dateNum, int disp_width,
            int dNum, int py, int screenRect) {
        GameData gameData = screen.getGameData();

        int drawDigit;
        int num;
        // A fixed digit count gives leading zeros, because num % 10 of an exhausted number is 0.
        // It also drops high digits: 7 with width 2 draws "07", and 123 with width 2 draws "23".
        if (disp_width > 0) {
            drawDigit = disp_width;
            num = dateNum;
        } else {
            // Counts digits by repeated division, so 0 counts as one digit and 4567 as four.
            drawDigit = 1;
            num = dateNum;
            while (num / 10 != 0) {
                num /= 10;
                drawDigit++;
            }
            num = dateNum;
        }

        int px;
        // px is where the rightmost digit goes. Bit 2 is tested first and puts it at dNum. Bit 4
        // shifts it by half the span: 3 digits of width 8 land at dNum+8, dNum and dNum-8.
        // Otherwise the leftmost digit sits at dNum.
        if ((screenRect & 2) != 0) {
            px = dNum;
        } else if ((screenRect & 4) != 0) {
            px = dNum + ((drawDigit - 1) * gameData.getMapByte(dispnum, 2) >> 1);
        } else {
            px = dNum + (drawDigit - 1) * gameData.getMapByte(dispnum, 2);
        }

        // Digits are drawn from least significant leftwards. Row dispnum must hold the glyphs 0 to
        // 9 side by side, since glyph n starts at index 0 plus n widths. screenRect is passed on
        // as each glyph's anchor.
        for (int i = 0; i < drawDigit; i++) {
            int n = num % 10;
            painter.drawImageFlipped(gfx, image.getImage(),
                    gameData.getMapByte(dispnum, 0)
                            + gameData.getMapByte(dispnum, 2) * n,
                    gameData.getMapByte(dispnum, 1),
                    gameData.getMapByte(dispnum, 2),
                    gameData.getMapByte(dispnum, 3),
                    0, px, py, screenRect);
            num /= 10;
            px -= gameData.getMapByte(dispnum, 2);
        }
    }

    /** Filled rect with an inner outline inset by 2 px. */
    public static void drawFramedRect(Graphics gfx, Painter painter,
            int px, int py, int dispRect, int dNum) {
        // The fill covers the whole rectangle first, so the outline drawn next stays visible on
        // top of it.
        Painter.setColor(gfx, 0xFE);          // #FE
        painter.fillRect(gfx, px, py, dispRect, dNum);
        Painter.setColor(gfx, 0xFBFF);        // #FBFF
        // The outline starts 2 px in and is 5 px smaller than the rectangle: a 40 px wide box gets
        // an outline at px+2 with width 35.
        painter.drawRect(gfx, px + 2, py + 2, dispRect - 5, dNum - 5);
    }

    /**
     * Gauge bar: two end caps, a colored fill between them and an icon at the far end;
     * mirror draws it leftwards from px.
     */
    public static void drawToggleButton(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource albImage, ImageResource uiImage,
            int idleOrActiveData, int px, int py, int gaugeL,
            boolean exit, int pImage, boolean mirror) {
        GameData gameData = screen.getGameData();

        // In mirror mode the start cap is flipped and drawn with anchor 2 at px, and the far cap
        // is flipped and drawn with anchor 0 at px - gaugeL. Otherwise the start cap uses anchor 0
        // and the far cap anchor 2.
        int ex = mirror ? 2 : 0;
        // exit selects cap rows 21 and 22 and the orange fill; otherwise rows 19 and 20 and the
        // blue fill are used.
        int dNum = exit ? 21 : 19;
        painter.drawImageFlipped(gfx, albImage.getImage(),
                gameData.getMapByte(dNum, 0),
                gameData.getMapByte(dNum, 1),
                gameData.getMapByte(dNum, 2),
                gameData.getMapByte(dNum, 3),
                mirror ? 1 : 0,
                px, py, 0 | ex);

        int endAnchor = mirror ? 0 : 2;
        int dispRect = exit ? 22 : 20;
        painter.drawImageFlipped(gfx, albImage.getImage(),
                gameData.getMapByte(dispRect, 0),
                gameData.getMapByte(dispRect, 1),
                gameData.getMapByte(dispRect, 2),
                gameData.getMapByte(dispRect, 3),
                mirror ? 1 : 0,
                mirror
                        ? px - gaugeL
                        : px + gaugeL,
                py, 0 | endAnchor);

        Painter.setColor(gfx, exit ? 0x00FF7718 : 0x000093FF); // #FF7718 / #0093FF
        // The fill spans the room between the caps, gaugeL minus both cap widths, with the start
        // cap's height. With gaugeL 60 and 4 px caps, an unmirrored fill covers px+4 to px+56.
        if (mirror) {
            painter.fillRect(gfx, px - gaugeL
                    + gameData.getMapByte(dispRect, 2), py,
                    gaugeL - gameData.getMapByte(dNum, 2)
                            - gameData.getMapByte(dispRect, 2),
                    gameData.getMapByte(dNum, 3));
        } else {
            painter.fillRect(gfx, px
                    + gameData.getMapByte(dNum, 2), py,
                    gaugeL - gameData.getMapByte(dNum, 2)
                            - gameData.getMapByte(dispRect, 2),
                    gameData.getMapByte(dNum, 3));
        }

        // The icon sits near the far end of the gauge, 10 px back, moved by pImage. Its Y is one
        // pixel above the bottom of the start cap, and it uses anchor 3.
        painter.drawImageFlipped(gfx, uiImage.getImage(),
                gameData.getMapByte(idleOrActiveData, 0),
                gameData.getMapByte(idleOrActiveData, 1),
                gameData.getMapByte(idleOrActiveData, 2),
                gameData.getMapByte(idleOrActiveData, 3),
                0,
                mirror
                        ? px - 10 + pImage
                        : px + gaugeL - 10 + pImage,
                py + gameData.getMapByte(dNum, 3) - 1, 3);
    }

    /** 38 px wide bar: mirrored end caps and a colored fill between them. */
    public static void drawSpinner(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource albImage,
            int px, int py, int gaugeL, boolean exit) {
        GameData gameData = screen.getGameData();

        // Both caps come from the same row, chosen by exit. The left one is flipped at px and the
        // right one is unflipped with anchor 2 at px + 38.
        int idleOrActiveData = exit ? 22 : 20;
        painter.drawImageFlipped(gfx, albImage.getImage(),
                gameData.getMapByte(idleOrActiveData, 0),
                gameData.getMapByte(idleOrActiveData, 1),
                gameData.getMapByte(idleOrActiveData, 2),
                gameData.getMapByte(idleOrActiveData, 3),
                1, px, py, 0);
        painter.drawImageFlipped(gfx, albImage.getImage(),
                gameData.getMapByte(idleOrActiveData, 0),
                gameData.getMapByte(idleOrActiveData, 1),
                gameData.getMapByte(idleOrActiveData, 2),
                gameData.getMapByte(idleOrActiveData, 3),
                0, px + 38, py, 2);

        Painter.setColor(gfx, exit ? 0x00FF7718 : 0x000093FF);
        // The fill is 38 px minus two cap widths, so 5 px caps leave a 28 px fill starting at px +
        // 5.
        painter.fillRect(gfx, px + gameData.getMapByte(idleOrActiveData, 2), py,
                38 - gameData.getMapByte(idleOrActiveData, 2)
                        - gameData.getMapByte(idleOrActiveData, 2),
                gameData.getMapByte(idleOrActiveData, 3));
    }

    // -------------------------------------------------------------------------------------------
    // Message box / dialog

    /**
     * Message window (180 px wide, y 193..236) holding '@'-separated text;
     * does nothing for null text.
     */
    public static void drawMessageBox(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource uiImage, String dispString) {
        // A null text draws nothing at all, not even an empty window.
        if (dispString == null) {
            return;
        }
        GameData gameData = screen.getGameData();

        // sx centers a 240 px area on the display and steps 4 px into it; a 240 px display gives
        // sx 4, and the window spans sx to sx + 180.
        int sx = (screen.getDisplayWidth() - 240) / 2 + 4;

        Painter.setColor(gfx, 0x00FFFFFF);
        // White interior covering rows 197 to 231, drawn before the border so the edges overlap
        // it.
        painter.fillRect(gfx, sx + 4, 197, 176, 35);

        // The same corner sprite is drawn at the top (Y 193, flip 0, anchor 0) and flipped with
        // value 4 at the bottom (Y 236, anchor 1).
        painter.drawImageFlipped(gfx, uiImage.getImage(),
                gameData.getMapByte(0x4F, 0),
                gameData.getMapByte(0x4F, 1),
                gameData.getMapByte(0x4F, 2),
                gameData.getMapByte(0x4F, 3),
                0, sx, 0xC1, 0);
        painter.drawImageFlipped(gfx, uiImage.getImage(),
                gameData.getMapByte(0x4F, 0),
                gameData.getMapByte(0x4F, 1),
                gameData.getMapByte(0x4F, 2),
                gameData.getMapByte(0x4F, 3),
                4, sx, 0xEC, 1);

        Painter.setColor(gfx, 0x001F06F9);
        // The left edge runs between the two corners: 0x2B is 236 minus 193, and two corner
        // heights are taken off it. It is a 2 px band followed by two one-pixel lines in lighter
        // colors.
        painter.fillRect(gfx, sx, 0xC1 + gameData.getMapByte(0x4F, 2), 2,
                0x2B - (gameData.getMapByte(0x4F, 2) << 1));
        Painter.setColor(gfx, 0x000B75FB);
        painter.drawLine(gfx, sx + 2,
                0xC1 + gameData.getMapByte(0x4F, 2), sx + 2,
                0xEC - gameData.getMapByte(0x4F, 2));
        Painter.setColor(gfx, 0x0028D0FD);
        painter.drawLine(gfx, sx + 3,
                0xC1 + gameData.getMapByte(0x4F, 2), sx + 3,
                0xEC - gameData.getMapByte(0x4F, 2));

        Painter.setColor(gfx, 0x001F06F9);
        // Top edge, rows 193 and 194 as a band, then lines at 195 and 196. The bottom edge below
        // mirrors it inward, with the band at 234 and 235 and lines at 233 and 232.
        painter.fillRect(gfx, sx + gameData.getMapByte(0x4F, 2),
                0xC1, 180 - gameData.getMapByte(0x4F, 2), 2);
        Painter.setColor(gfx, 0x000B75FB);
        painter.drawLine(gfx, sx + gameData.getMapByte(0x4F, 2), 0xC3,
                sx + 180, 0xC3);
        Painter.setColor(gfx, 0x0028D0FD);
        painter.drawLine(gfx, sx + gameData.getMapByte(0x4F, 2), 0xC4,
                sx + 180, 0xC4);

        Painter.setColor(gfx, 0x001F06F9);
        painter.fillRect(gfx, sx + gameData.getMapByte(0x4F, 2),
                0xEA, 180 - gameData.getMapByte(0x4F, 2), 2);
        Painter.setColor(gfx, 0x000B75FB);
        painter.drawLine(gfx, sx + gameData.getMapByte(0x4F, 2), 0xE9,
                sx + 180, 0xE9);
        Painter.setColor(gfx, 0x0028D0FD);
        painter.drawLine(gfx, sx + gameData.getMapByte(0x4F, 2), 0xE8,
                sx + 180, 0xE8);

        // Row 0x50 sprite placed 60 px left of the window's right end at Y 197, with anchor 1.
        painter.drawImageFlipped(gfx, uiImage.getImage(),
                gameData.getMapByte(0x50, 0),
                gameData.getMapByte(0x50, 1),
                gameData.getMapByte(0x50, 2),
                gameData.getMapByte(0x50, 3),
                0,
                sx + 180 - 60,
                0xC5, 1);

        Painter.setColor(gfx, 0);
        drawLines(gfx, painter, dispString, sx + 10, 0xC9, 0x10);
    }

    // -------------------------------------------------------------------------------------------
    // HUD / gauge

    /**
     * HUD row: the label images for the given type (none for type 5) and, when mode is set,
     * the value laid out for that type.
     */
    public static void drawLapTime(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource image, int type, boolean sec,
            int px, int py, int dispNum, int count, boolean mode) {
        GameData gameData = screen.getGameData();

        // k is the running X offset from px. Labels sit around px + 46, values start at px + 58,
        // and right-aligned counts end at px + 98 or px + 152.
        int k = 46;

        // Two sprite rows per type, read at index type*2 and type*2 + 1. There is no pair for type
        // 5, hence the skips below, and any type above 5 would read past the table.
        int[] typeImage = {
            0x35, 0x38,
            0x36, 0x38,
            0x37, 0x38,
            0x3D, 0x3F,
            0x3E, 0x3F
        };

        if (type != 5) {
            // The first label is right-aligned (anchor 2) at px+46 and the second is left-aligned
            // at px+48, leaving a 2 px gap between them.
            painter.drawImageFlipped(gfx, image.getImage(),
                    gameData.getMapByte(typeImage[type << 1], 0),
                    gameData.getMapByte(typeImage[type << 1], 1),
                    gameData.getMapByte(typeImage[type << 1], 2),
                    gameData.getMapByte(typeImage[type << 1], 3),
                    0, px + k, py, 2);
        }
        k += 2;

        if (type != 5) {
            painter.drawImageFlipped(gfx, image.getImage(),
                    gameData.getMapByte(typeImage[(type << 1) + 1], 0),
                    gameData.getMapByte(typeImage[(type << 1) + 1], 1),
                    gameData.getMapByte(typeImage[(type << 1) + 1], 2),
                    gameData.getMapByte(typeImage[(type << 1) + 1], 3),
                    0, px + k, py, 0);
        }

        // With mode false only the labels are drawn.
        if (!mode) {
            return;
        }

        k += 10;

        switch (type) {
            case 0:
            {
                int disp = dispNum;
                // dispNum*60 is split by 1000 and then by 10. 25 gives 1500, which is 1 second and
                // 50 hundredths; 50 gives 3000, which is 3 and 0.
                int disph = dispNum * 60;
                int seconds = disph / 1000;
                int hundredths = (disph % 1000) / 10;

                if (sec) {
                    // With sec set the row reads: two-digit seconds at px+58, separator 0x3B at
                    // px+74, two-digit hundredths at px+82, then row 0x38 at px+102. k ends at
                    // 112.
                    drawNumber(gfx, painter, screen, image, 0x39,
                            seconds, 2, px + 58, py + 1, 0);

                    k = k + 16;
                    painter.drawImageFlipped(gfx, image.getImage(),
                            gameData.getMapByte(0x3B, 0),
                            gameData.getMapByte(0x3B, 1),
                            gameData.getMapByte(0x3B, 2),
                            gameData.getMapByte(0x3B, 3),
                            0, px + k, py, 0);

                    k = k + 8;
                    drawNumber(gfx, painter, screen, image, 0x39,
                            hundredths, 2, px + k, py + 1, 0);

                    k = k + 20;
                    painter.drawImageFlipped(gfx, image.getImage(),
                            gameData.getMapByte(0x38, 0),
                            gameData.getMapByte(0x38, 1),
                            gameData.getMapByte(0x38, 2),
                            gameData.getMapByte(0x38, 3),
                            0, px + k, py, 0);

                    k = k + 10;
                }
                // count is right-aligned (anchor 2) at px+152 when sec is set, or px+98 when it is
                // not, matching the value column of types 1, 2 and 5.
                k = k + 40;
                drawNumber(gfx, painter, screen, image, 0x39,
                        count, -1, px + k, py + 1, 2);
            }
            break;

            case 1:
            {
                int disp = dispNum;
                if (sec) {
                    k = k + 16;
                    // Like type 0, but the separator comes from row 0x3A and dispNum itself is
                    // drawn as two digits at px+82.
                    painter.drawImageFlipped(gfx, image.getImage(),
                            gameData.getMapByte(0x3A, 0),
                            gameData.getMapByte(0x3A, 1),
                            gameData.getMapByte(0x3A, 2),
                            gameData.getMapByte(0x3A, 3),
                            0, px + k, py, 0);

                    k = k + 8;
                    drawNumber(gfx, painter, screen, image, 0x39,
                            disp, 2, px + k, py + 1, 0);

                    k = k + 20;
                    painter.drawImageFlipped(gfx, image.getImage(),
                            gameData.getMapByte(0x38, 0),
                            gameData.getMapByte(0x38, 1),
                            gameData.getMapByte(0x38, 2),
                            gameData.getMapByte(0x38, 3),
                            0, px + k, py, 0);

                    k = k + 10;
                }
                k = k + 40;
                drawNumber(gfx, painter, screen, image, 0x39,
                        count, -1, px + k, py + 1, 2);
            }
            break;

            case 2:
            {
                // The offset of 94 or 40 puts the value at the same right edge as the count in
                // types 0 and 1: px+152 or px+98.
                drawNumber(gfx, painter, screen, image, 0x39,
                        dispNum, -1, px + k + (sec ? 94 : 40), py + 1, 2);
            }
            break;

            case 3:
            {
                int disp = dispNum;
                // Picks one of a run of sprite rows: dispNum 1 draws row 0x41, dispNum 2 draws row
                // 0x42. It is placed 11 px above py at px+58.
                painter.drawImageFlipped(gfx, image.getImage(),
                        gameData.getMapByte(0x41 + disp - 1, 0),
                        gameData.getMapByte(0x41 + disp - 1, 1),
                        gameData.getMapByte(0x41 + disp - 1, 2),
                        gameData.getMapByte(0x41 + disp - 1, 3),
                        0, px + k, py - 11, 0);
            }
            break;

            case 4:
            {
                int disp = dispNum;
                // Uses digit glyphs from row 0x40 instead of 0x39, right-aligned at px+98.
                drawNumber(gfx, painter, screen, image, 0x40,
                        disp, -1, px + k + 40, py + 1, 2);
            }
            break;

            case 5:
            {
                int disp = dispNum;
                // type 5 draws its own label at px+59, since the labels at the top are skipped for
                // it. The value is right-aligned at px+152.
                painter.drawImageFlipped(gfx, image.getImage(),
                        gameData.getMapByte(0x3C, 0),
                        gameData.getMapByte(0x3C, 1),
                        gameData.getMapByte(0x3C, 2),
                        gameData.getMapByte(0x3C, 3),
                        0, px + k + 1, py, 0);
                painter.drawImageFlipped(gfx, image.getImage(),
                        gameData.getMapByte(0x38, 0),
                        gameData.getMapByte(0x38, 1),
                        gameData.getMapByte(0x38, 2),
                        gameData.getMapByte(0x38, 3),
                        0, px + 102, py, 0);

                drawNumber(gfx, painter, screen, image, 0x39,
                        disp, -1, px + 152, py + 1, 2);
            }
            break;
        }
    }

    /** Speed meter: background plus 10 segments, each lit once speed reaches its threshold. */
    public static void drawSpeedBars(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource albImage, int px, int py, long speed) {
        GameData gameData = screen.getGameData();

        // Meter background
        painter.drawImageFlipped(gfx, albImage.getImage(),
                gameData.getMapByte(0x4, 0),
                gameData.getMapByte(0x4, 1),
                gameData.getMapByte(0x4, 2),
                gameData.getMapByte(0x4, 3),
                0, px - 1, py - 1, 3);

        // Map row for each segment: the first three use row 2, the next three row 1 and the last
        // four row 0.
        int[] loopArea = {2, 2, 2, 1, 1, 1, 0, 0, 0, 0};

        int k = 0;
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                // Each segment starts one pixel past the end of the previous one, using the width
                // of the previous segment's row.
                k = k + gameData.getMapByte(loopArea[i - 1], 2) + 1;
            }

            boolean active = false;
            switch (i) {
                // Segment 0 is always lit. The thresholds rise with i, so the lit segments form a
                // run from the left: speed 0xB500 lights segments 0 to 3.
                case 0: active = true; break;
                case 1: if (speed >= 0x8555L)     { active = true; } break;
                case 2: if (speed >= 0x9AAAL)     { active = true; } break;
                case 3: if (speed >= 0xB000L)     { active = true; } break;
                case 4: if (speed >= 0xBAAAL)     { active = true; } break;
                case 5: if (speed >= 0xC555L)     { active = true; } break;
                case 6: if (speed >= 0xD000L)     { active = true; } break;
                case 7: if (speed >= 0xE000L)     { active = true; } break;
                case 8: if (speed >= 0xF000L)     { active = true; } break;
                case 9: if (speed >= 0x11000L)    { active = true; } break;
            }

            // A lit segment is taken one sprite width to the right within its row. The segments
            // start 144 px left of px and 13 px above py, with anchor 12.
            painter.drawImageFlipped(gfx, albImage.getImage(),
                    gameData.getMapByte(loopArea[i], 0)
                            + (active
                                    ? gameData.getMapByte(loopArea[i], 2) : 0),
                    gameData.getMapByte(loopArea[i], 1),
                    gameData.getMapByte(loopArea[i], 2),
                    gameData.getMapByte(loopArea[i], 3),
                    0, px - 144 + k, py - 13, 12);
        }
    }

    /**
     * Draws marker sprites around the kart: two mirrored row 12 sprites 20 px either side when it
     * is active without an action, and a row 11 sprite below it in state 9 when the tile's span
     * value is within 0xF0000 below the kart's Y. In every sprite an odd parallels selects the
     * second frame of its row.
     */
    public static void drawCarMarker(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource image, Kart kart,
            Camera camera, StageController stageController, int parallels) {
        GameData gameData = screen.getGameData();

        // Screen position is the kart's pixel position minus the camera's, plus the camera's
        // margin and offset. A kart at 500 px with the camera at 400 px and a margin of 20 lands
        // at X 120.
        int screenX = (int) ((kart.getX() >> 12) - (camera.getX() >> 12) + camera.getMargin());
        int screenY = (int) ((kart.getY() >> 12) - (camera.getY() >> 12) + camera.getOffset());

        if (!kart.hasAction() && kart.isActive()) {
            painter.drawImageFlipped(gfx, image.getImage(),
                    gameData.getMapByte(0xC, 0)
                            + ((parallels % 2) == 0
                                    ? 0 : gameData.getMapByte(0xC, 2)),
                    gameData.getMapByte(0xC, 1),
                    gameData.getMapByte(0xC, 2),
                    gameData.getMapByte(0xC, 3),
                    0, screenX + 20, screenY - 20, 8);

            painter.drawImageFlipped(gfx, image.getImage(),
                    gameData.getMapByte(0xC, 0)
                            + ((parallels % 2) == 0
                                    ? 0 : gameData.getMapByte(0xC, 2)),
                    gameData.getMapByte(0xC, 1),
                    gameData.getMapByte(0xC, 2),
                    gameData.getMapByte(0xC, 3),
                    1, screenX - 20, screenY - 20, 10);
        }

        if (kart.isActive() && kart.getState() == 9) {
            int[] xandY = toTileIndex(kart.getX(), kart.getY());
            // The kart's tile is looked up with toTileIndex, and the difference is compared in the
            // same 12-bit fixed point as kart Y.
            long fdKartY = stageController.computeSpan(xandY[0], xandY[1]);
            if (fdKartY - kart.getY() < 0xF0000L) {
                painter.drawImageFlipped(gfx, image.getImage(),
                        gameData.getMapByte(0xB, 0)
                                + ((parallels % 2) == 0
                                        ? 0 : gameData.getMapByte(0xB, 2)),
                        gameData.getMapByte(0xB, 1),
                        gameData.getMapByte(0xB, 2),
                        gameData.getMapByte(0xB, 3),
                        3, screenX, screenY + 5, 4);
            }
        }
    }

    /**
     * Draws nothing when the kart has an action or is inactive. Otherwise a row 11 sprite is drawn
     * 40 px above the kart's screen position with anchor 5, and odd parallels selects the row's
     * second frame.
     */
    public static void drawCarIcon(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource image, Kart kart,
            Camera camera, int parallels) {
        if (kart.hasAction() || !kart.isActive()) {
            return;
        }
        GameData gameData = screen.getGameData();

        int screenX = (int) ((kart.getX() >> 12) - (camera.getX() >> 12) + camera.getMargin());
        int screenY = (int) ((kart.getY() >> 12) - (camera.getY() >> 12) + camera.getOffset());

        painter.drawImageFlipped(gfx, image.getImage(),
                gameData.getMapByte(0xB, 0)
                        + ((parallels % 2) == 0
                                ? 0 : gameData.getMapByte(0xB, 2)),
                gameData.getMapByte(0xB, 1),
                gameData.getMapByte(0xB, 2),
                gameData.getMapByte(0xB, 3),
                0, screenX, screenY - 40, 5);
    }

    /**
     * Same screen mapping and visibility rule as drawCarIcon.
     */
    public static void drawCarTrail(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource image, Kart kart,
            Camera camera, int parallels) {
        if (kart.hasAction() || !kart.isActive()) {
            return;
        }
        GameData gameData = screen.getGameData();

        int screenX = (int) ((kart.getX() >> 12) - (camera.getX() >> 12) + camera.getMargin());
        int screenY = (int) ((kart.getY() >> 12) - (camera.getY() >> 12) + camera.getOffset());

        // parallels % 10 moves the sprite right by 0 to 18 px in 2 px steps, so it slides across a
        // 10-value cycle while its parity switches frames.
        painter.drawImageFlipped(gfx, image.getImage(),
                gameData.getMapByte(0xC, 0)
                        + ((parallels % 2) == 0
                                ? 0 : gameData.getMapByte(0xC, 2)),
                gameData.getMapByte(0xC, 1),
                gameData.getMapByte(0xC, 2),
                gameData.getMapByte(0xC, 3),
                0, screenX + 20 + (parallels % 10) * 2,
                screenY - 20, 8);
    }

    /** Row-10 sprite and the animated row-12 sprite beside it, left of (px, py). */
    public static void drawGearPair(Graphics gfx, Painter painter,
            GameScreen screen, ImageResource image, int px, int py, int dispNum) {
        GameData gameData = screen.getGameData();

        // Both sprites share Y = py - 20 and anchor 3. The row 10 sprite sits at px - 90.
        painter.drawImageFlipped(gfx, image.getImage(),
                gameData.getMapByte(0xA, 0),
                gameData.getMapByte(0xA, 1),
                gameData.getMapByte(0xA, 2),
                gameData.getMapByte(0xA, 3),
                0, px - 20 - 70, py - 38 + 18, 3);

        // The row 12 sprite starts at px - 71 and moves right by dispNum % 10 px, while odd
        // dispNum picks the row's second frame.
        painter.drawImageFlipped(gfx, image.getImage(),
                gameData.getMapByte(0xC, 0)
                        + ((dispNum % 2) == 0
                                ? 0 : gameData.getMapByte(0xC, 2)),
                gameData.getMapByte(0xC, 1),
                gameData.getMapByte(0xC, 2),
                gameData.getMapByte(0xC, 3),
                0,
                px - 1 - 70 + dispNum % 10,
                py - 38 + 18, 3);
    }

    /** Returns the value multiplied by 60. */
    public static int toSeconds(int nframe) {
        // Plain int multiply: 2 gives 120, and values above Integer.MAX_VALUE / 60 wrap around.
        return nframe * 60;
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast is unchecked and the original throwable is thrown
        // unchanged. Callers see T inferred as RuntimeException, so checked exceptions need no
        // throws clause.
        throw (T) thrown;
    }
}
