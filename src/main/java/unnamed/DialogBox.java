/*
 * A modal message box that opens over three update calls, takes input once fully open, and draws
 * either a growing outline or its finished content. showText or showChoice stores the text, works
 * out the target size and the centred text column, and starts the opening phase. update then steps
 * the phase machine, and in choice mode it moves a two-way selection. A closing phase that grows
 * the divisor back to 3 before going idle is also handled. Callers poll getPhase to see when the
 * box is idle and read getChoice for the selected button.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

/**
 * DialogBox - 메시지 박스 (선택 가능)
 */
public final class DialogBox {

    /**
     * Supplies the display size, the scheduler and the game data; dispose clears it, so the box
     * cannot be shown or drawn after dispose.
     */
    private GameScreen app; // 게임 화면
    /**
     * 0 for a plain message and 1 for a choice box; only choice mode reacts to keys and draws the
     * two buttons.
     */
    private int state; // 상태
    private int phase; // 현재 단계 (1: Idle, 0: Active, 2: Opening, 3: Closing)
    /**
     * Divisor applied to the target size while animating: 3 gives a third of the box and 1 gives
     * the full box.
     */
    private int frames; // 애니메이션 프레임 카운트
    private int boxWidth; // 현재 박스 너비
    private int boxHeight; // 현재 박스 높이
    private int targetWidth; // 목표 너비
    private int targetHeight; // 목표 높이
    /**
     * Left x of every text line, chosen so that the widest line is centred.
     */
    private int textX; // 텍스트 X 오프셋
    private String text; // 텍스트
    /**
     * Two wrapping slots, so stepping past either button lands on the other one.
     */
    private CyclicIndex choice; // 선택 인덱스
    private ImageResource icon; // 아이콘 이미지

    public DialogBox(GameScreen app) {
        this.app = app;
        // Starts idle, so update and draw do nothing until a show method is called.
        this.phase = 1;
        this.choice = new CyclicIndex(2);
    }

    public final void dispose() {
        // 리소스 정리
        this.text = null;
        this.icon = null;
        this.app = null;
    }

    /**
     * 일반 메시지 표시
     */
    public final void showText(String message) {
        this.text = message;
        this.state = 0;
        this.boxHeight = 0;
        this.boxWidth = 0;
        // The box is 8 pixels wider than the display, so once centred it reaches 4 pixels past
        // each side: x = (W - (W + 8)) >> 1 = -4.
        this.targetWidth = this.app.getDisplayWidth() + 8;
        // 16 pixels per text line plus a 32-pixel margin, so three lines give 3 * 16 + 32 = 80.
        this.targetHeight = (Drawing.countLines(message) << 4) + 32;
        if (this.state == 1) {
            this.targetHeight += 28; // 선택 옵션 버튼 높이
        }
        // The shift binds looser than the minus, so this is (display width - widest line) / 2; a
        // 240-wide display with a 100-pixel line gives 70.
        this.textX = this.app.getDisplayWidth() - Drawing.maxLineWidth(this.app, message) >> 1;
        this.phase = 2; // Enter animation
        this.frames = 3;
    }

    /**
     * 선택 메시지 표시
     */
    public final void showChoice(String message, int initialChoice, ImageResource iconImg) {
        this.text = message;
        this.icon = iconImg;
        this.state = 1;
        this.boxHeight = 0;
        this.boxWidth = 0;
        this.targetWidth = this.app.getDisplayWidth() + 8;
        // In choice mode the 28-pixel button row is added, so two lines give 2 * 16 + 32 + 28 =
        // 92.
        this.targetHeight = (Drawing.countLines(message) << 4) + 32;
        if (this.state == 1) {
            this.targetHeight += 28;
        }
        this.textX = this.app.getDisplayWidth() - Drawing.maxLineWidth(this.app, message) >> 1;
        // Any initial choice outside 0..1 falls back to 0 inside CyclicIndex.setIndex.
        this.choice.setIndex(initialChoice);
        this.phase = 2;
        this.frames = 3;
    }

    /**
     * 메시지 숨기기
     */
    public final void hide() {
        this.phase = 1;
    }

    public final int getPhase() {
        return this.phase;
    }

    public final int getChoice() {
        return this.choice.getIndex();
    }

    /**
     * 상태 업데이트
     */
    public final void update(int key) {
        if (this.phase == 1) return; // Idle

        // Opening with frames 3: the first call sizes the box at target/3, the second at target/2,
        // and the third at the full target, after which frames reaches 0 and the box becomes
        // active.
        switch (this.phase) {
            case 0: // Active
                if (this.state == 1) { // Choice mode
                    // Keys 16 and 17 step back and keys 18 and 19 step forward, each queuing
                    // scheduler slot 11. The early return skips the animation cases.
                    if (key == 16 || key == 17) { // 이전 선택
                        this.app.getScheduler().queueSlot(11);
                        this.choice.previous();
                        return;
                    }
                    if (key == 18 || key == 19) { // 다음 선택
                        this.app.getScheduler().queueSlot(11);
                        this.choice.next();
                        return;
                    }
                }
                break;
            case 2: // Opening
                this.boxWidth = this.targetWidth / this.frames;
                this.boxHeight = this.targetHeight / this.frames;
                this.frames--;
                if (this.frames == 0) {
                    this.phase = 0;
                    return;
                }
                break;
            case 3: // Closing
                // Closing counts frames up from 0, so the box goes full, then half, then a third.
                // When frames reaches 3 the box goes idle, which also leaves frames ready for the
                // next opening.
                this.frames++;
                this.boxWidth = this.targetWidth / this.frames;
                this.boxHeight = this.targetHeight / this.frames;
                if (this.frames == 3) {
                    this.phase = 1;
                    return;
                }
                break;
        }
    }

    /**
     * 메시지 박스 렌더링
     */
    public final void draw(Graphics g, Painter painter) {
        if (this.phase == 1) return;

        int boxY = this.boxHeight;
        // Centres the box on both axes at its current animated size.
        int x = this.app.getDisplayWidth() - this.boxWidth >> 1;
        int y = this.app.getDisplayHeight() - boxY >> 1;

        if (this.phase == 0) {
            // Draw full opaque box with content
            Drawing.drawFramedRect(g, painter, x, y, this.boxWidth, boxY);
            // The first text line sits 16 pixels below the box's top edge.
            y += 16;
            Painter.setColor(g, 16777215); // 흰색
            int lastY = Drawing.drawLines(g, painter, this.text, this.textX, y, 16);

            // Buttons are drawn only when an icon was given. A choice box with a null icon still
            // moves its choice on keys but shows no buttons.
            if (this.state == 1 && this.icon != null) {
                GameData player = this.app.getGameData();
                // The button row is placed 16 pixels below the y that drawLines returns after the
                // last line.
                lastY += 16;

                // 첫 번째 선택 버튼
                Drawing.drawSpinner(g, painter, this.app, this.icon, 70, lastY, 38, this.choice.getIndex() == 0);
                // The label is cut from the icon using the four bytes of map row 34 as its source
                // rectangle, and drawn 9 pixels inside the first button at x 70.
                painter.drawImageFlipped(g, this.icon.getImage(), player.getMapByte(34, 0), player.getMapByte(34, 1), player.getMapByte(34, 2), player.getMapByte(34, 3), 0, 79, lastY + 1, 0);

                // 두 번째 선택 버튼
                int yesX = (this.app.getDisplayWidth() >> 1 << 1) - 70 - 38;
                Drawing.drawSpinner(g, painter, this.app, this.icon, yesX, lastY, 38, this.choice.getIndex() == 1);
                painter.drawImageFlipped(g, this.icon.getImage(), player.getMapByte(35, 0), player.getMapByte(35, 1), player.getMapByte(35, 2), player.getMapByte(35, 3), 0, yesX + 4, lastY + 1, 0);
            }
        } else {
            // Animating - draw empty box with border
            Painter.setColor(g, 254);
            painter.drawRect(g, x, y, this.boxWidth, boxY);
            if (this.boxWidth - 2 > 0 && boxY - 2 > 0) {
                painter.drawRect(g, x + 1, y + 1, this.boxWidth - 2, boxY - 2);
            }
            if (this.boxWidth - 4 > 0 && boxY - 4 > 0) {
                Painter.setColor(g, 64511);
                painter.drawRect(g, x + 2, y + 2, this.boxWidth - 4, boxY - 4);
            }
        }
    }
}
