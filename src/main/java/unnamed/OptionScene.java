/*
 * An options menu scene built from a list of option ids, a wrapping cursor and values kept on the
 * level object. reset loads the images, help text and two animation players, then builds the list:
 * five rows in wide mode, four otherwise. The first update finishes loading the players and falls
 * straight into the interactive state. There, keys move the cursor, change the lives or bombs
 * count, flip sound or vibration, or leave the scene with a settings save. Every update also
 * pushes the current row's help line to the mover. draw paints the frame, the rows with spinners
 * and values, and two sprites moving along the bottom.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

/**
 * OptionScene - 옵션 메뉴 씬
 */
public final class OptionScene extends BaseScene implements ParamDefaults {

    private ImageResource frameImageA; // 테두리 이미지 A
    private ImageResource frameImageB; // 테두리 이미지 B
    private AnimationPlayer leftSprite; // 장식 애니메이션 A
    private AnimationPlayer rightSprite; // 장식 애니메이션 B
    private ImageResource iconImage; // 아이콘 이미지
    private TextData mapLayer; // 맵 배치 텍스트
    private int[] optionIds; // 옵션 ID 배열
    private CyclicIndex cursor; // 커서 인덱스
    /**
     * Wraps over SoundScheduler.SCROLL_STEPS.length values, mirroring the level's lives count.
     */
    private CyclicIndex toggleA; // 토글 A (lives 수)
    private CyclicIndex toggleB; // 토글 B (bomb 수)
    private ImageResource titleImage; // 타이틀 이미지
    /**
     * Climbs from 0 to 3 after each cursor move and then holds; draw shifts the selected row by
     * minus this value.
     */
    private int blinkTimer; // 선택 항목 오프셋 타이머 (0~3)
    /**
     * Advances 8 per update from -20 and resets once past 480: -20 + 8 * 63 = 484, so one sweep
     * lasts 63 updates.
     */
    private int scrollX; // 스크롤 X 오프셋

    public OptionScene(SceneStack parent) {
        super(parent);
    }

    public final void reset() {
        super.reset();
        ResourceLoader hud = this.context.getResources();
        // Every handle loaded here is released in dispose.
        this.frameImageA = hud.loadImage("i", 1, 0);
        this.frameImageB = hud.loadImage("i", 2, 0);
        this.iconImage = hud.loadImage("c", 0, 0);
        this.titleImage = hud.loadImage("e", 4, 0);
        // Both players are created here but only loaded in state 0 of update, before their
        // first frame is stepped.
        this.leftSprite = new AnimationPlayer(this.context, "cg0", "cs0", 37);
        // The right player's last argument is taken from the ParamDefaults table, unlike the fixed
        // 37 of the left player.
        this.rightSprite = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
        this.mapLayer = hud.loadText("m");
        this.scrollX = -20;
        this.blinkTimer = 0;

        // 모드에 따라 옵션 항목 구성
        if (this.context.isWideMode()) {
            // Wide 모드: 진동 + 3개 토글 + 뒤로
            this.optionIds = new int[]{
                28, 25, 26, 27, 23
            };
        } else {
            // Narrow 모드: 3개 토글 + 뒤로
            this.optionIds = new int[]{
                25, 26, 27, 23
            };
        }

        // The cursor wraps over the built list, 5 rows in wide mode or 4 in narrow mode.
        this.cursor = new CyclicIndex(this.optionIds.length);
        this.toggleA = new CyclicIndex(SoundScheduler.SCROLL_STEPS.length);
        this.toggleB = new CyclicIndex(SoundScheduler.SCROLL_STEPS.length);
        // A stored count outside the toggle's range falls back to 0 through setIndex.
        this.toggleA.setIndex(this.level.getLives());
        this.toggleB.setIndex(this.level.getBombs());
    }

    /**
     * Each handle is released once and set to null, so a second dispose does not release anything
     * again.
     */
    public final void dispose() {
        super.dispose();
        if (this.frameImageA != null) { this.frameImageA.release(); this.frameImageA = null; }
        if (this.frameImageB != null) { this.frameImageB.release(); this.frameImageB = null; }
        if (this.iconImage != null) { this.iconImage.release(); this.iconImage = null; }
        if (this.titleImage != null) { this.titleImage.release(); this.titleImage = null; }
        if (this.leftSprite != null) { this.leftSprite.release(); this.leftSprite = null; }
        if (this.rightSprite != null) { this.rightSprite.release(); this.rightSprite = null; }
        if (this.mapLayer != null) { this.mapLayer.release(); this.mapLayer = null; }
        this.optionIds = null;
        this.cursor = null;
        this.toggleA = null;
        this.toggleB = null;
    }

    /**
     * 상태 업데이트
     */
    public final void update(int key, int released, int held) {
        super.update(key, released, held);

        // State 0 runs once right after reset; state 1 is the menu loop.
        switch (this.currentState) {
            case 0:
                this.setSoftLabels(4, 0);
                // These loops busy-wait until each player reports its load complete, blocking this
                // update until then.
                while (!this.leftSprite.advanceLoad()) {}
                while (!this.rightSprite.advanceLoad()) {}
                this.leftSprite.playTrack(13, false);
                this.rightSprite.playTrack(4, false);
                // There is no break here, so the same update goes on into state 1 and steps the
                // first frames immediately after loading.
                this.setNextState(1, true);
                // 로딩 후 바로 case 1 처리로 이어짐

            case 1:
                // 깜빡임 타이머 업데이트
                if (this.blinkTimer < 3) {
                    this.blinkTimer++;
                }
                this.leftSprite.stepFrame();
                this.rightSprite.stepFrame();
                this.scrollX += 8;
                if (this.scrollX > 480) {
                    this.scrollX = -20;
                }

                // Key 20 acts on the selected row: row 23 leaves, rows 27 and 28 flip their flag,
                // and rows 25 and 26 advance their value.
                if (key == 20) {
                    switch (this.optionIds[this.cursor.getIndex()]) {
                        case 23:
                            this.input.queueSlot(10);
                            // pop only queues the removal in the scene stack, so saveSettings
                            // still runs on this live scene within this update.
                            this.parent.pop();
                            this.level.saveSettings();
                            break;
                        case 27:
                            // A sound toggle also calls popStates(300) on the context, which a
                            // vibrate toggle does not.
                            this.level.setSoundOn(!this.level.isSoundOn());
                            this.input.queueSlot(9);
                            this.context.popStates(300);
                            break;
                        case 28:
                            this.level.setVibrateOn(!this.level.isVibrateOn());
                            this.input.queueSlot(9);
                            break;
                        case 25:
                            this.toggleA.next();
                            this.level.setLives(this.toggleA.getIndex());
                            this.input.queueSlot(9);
                            break;
                        case 26:
                            this.toggleB.next();
                            this.level.setBombs(this.toggleB.getIndex());
                            this.input.queueSlot(9);
                            break;
                        default:
                            break;
                    }
                } else if (key == 16) {
                    switch (this.optionIds[this.cursor.getIndex()]) {
                        case 25:
                            this.toggleA.previous();
                            this.level.setLives(this.toggleA.getIndex());
                            this.input.queueSlot(9);
                            break;
                        case 26:
                            this.toggleB.previous();
                            this.level.setBombs(this.toggleB.getIndex());
                            this.input.queueSlot(9);
                            break;
                        case 27:
                            this.level.setSoundOn(!this.level.isSoundOn());
                            this.input.queueSlot(9);
                            this.context.popStates(300);
                            break;
                        case 28:
                            this.level.setVibrateOn(!this.level.isVibrateOn());
                            this.input.queueSlot(9);
                            break;
                        default:
                            break;
                    }
                } else if (key == 18) {
                    switch (this.optionIds[this.cursor.getIndex()]) {
                        case 25:
                            this.toggleA.next();
                            this.level.setLives(this.toggleA.getIndex());
                            this.input.queueSlot(9);
                            break;
                        case 26:
                            this.toggleB.next();
                            this.level.setBombs(this.toggleB.getIndex());
                            this.input.queueSlot(9);
                            break;
                        case 27:
                            this.level.setSoundOn(!this.level.isSoundOn());
                            this.input.queueSlot(9);
                            this.context.popStates(300);
                            break;
                        case 28:
                            this.level.setVibrateOn(!this.level.isVibrateOn());
                            this.input.queueSlot(9);
                            break;
                        default:
                            break;
                    }
                } else if (key == 17) {
                    // Keys 17 and 19 move the cursor with wrap-around and reset the blink timer,
                    // so the newly selected row starts unshifted.
                    this.input.queueSlot(11);
                    this.cursor.previous();
                    this.blinkTimer = 0;
                } else if (key == 19) {
                    this.input.queueSlot(11);
                    this.cursor.next();
                    this.blinkTimer = 0;
                } else if (key == 21) {
                    // Key 21 leaves and saves from any row, just as confirming row 23 does.
                    this.input.queueSlot(10);
                    this.parent.pop();
                    this.level.saveSettings();
                }
                break;
        }

        // 도움말 텍스트 설정
        int[] helpIds = {8, 9, 10, 11, 12}; // 진동, Ship 수, Bomb 수, 사운드, 뒤로
        // This sits outside the state switch, so the help line is refreshed on every update.
        int helpIdx = this.cursor.getIndex();
        int helpMapId;
        if (this.context.isWideMode()) {
            helpMapId = helpIds[helpIdx];
        } else {
            helpMapId = helpIds[helpIdx + 1];
        }
        this.context.getMover().setMessage(this.mapLayer.getLine(helpMapId));
    }

    /**
     * 오프스크린 렌더링
     */
    public final void draw(Graphics g, Painter painter) {
        // 테두리
        Drawing.drawFrame(g, painter, this.context, this.frameImageA, this.frameImageB, 50);

        // 옵션 항목들
        int y = 46;
        for (int i = 0; i < this.optionIds.length; i++) {
            // Only the selected row gets the negative blink offset; the rest are drawn at offset
            // 0.
            Drawing.drawToggleButton(g, painter, this.context, this.iconImage, this.iconImage, this.optionIds[i], 0, y, 110, this.cursor.getIndex() == i, this.cursor.getIndex() == i ? -this.blinkTimer : 0, false);

            // Toggle 옵션인 경우 Spinner 그리기
            if (this.optionIds[i] == 28 /* vibrate */ ||
                this.optionIds[i] == 25 /* lives */ ||
                this.optionIds[i] == 26 /* bombs */ ||
                this.optionIds[i] == 27 /* sound */) {
                Drawing.drawSpinner(g, painter, this.context, this.iconImage, 116, y, 38, this.cursor.getIndex() == i);
                
                // 각 옵션별 값 표시
                switch (this.optionIds[i]) {
                    case 25: // lives (Ship)
                        // Lives and bombs are drawn as two-digit numbers at x 128, using image
                        // index 29 from the icon sheet.
                        Drawing.drawNumber(g, painter, this.context, this.iconImage, 29, this.level.getLives(), 2, 128, y + 1, 0);
                        break;
                    case 26: // bombs
                        Drawing.drawNumber(g, painter, this.context, this.iconImage, 29, this.level.getBombs(), 2, 128, y + 1, 0);
                        break;
                    case 27: { // sound
                        // 소리 on/off 표시 (인덱스 30/31 사용)
                        int idx = this.level.isSoundOn() ? 30 : 31;
                        painter.drawImageFlipped(g, this.iconImage.getImage(), this.level.getMapByte(idx, 0), this.level.getMapByte(idx, 1), this.level.getMapByte(idx, 2), this.level.getMapByte(idx, 3), 0, 126, y + 1, 0);
                        break;
                    }
                    case 28: { // vibrate
                        int idx = this.level.isVibrateOn() ? 30 : 31;
                        painter.drawImageFlipped(g, this.iconImage.getImage(), this.level.getMapByte(idx, 0), this.level.getMapByte(idx, 1), this.level.getMapByte(idx, 2), this.level.getMapByte(idx, 3), 0, 126, y + 1, 0);
                        break;
                    }
                }
            }

            y += 25;
        }

        // 배경 (스크롤)
        this.leftSprite.drawAt(
            g, painter,
            this.iconImage,
            this.scrollX,
            super.limit - this.level.getMapByte(40, 3) + 2
        );
        this.rightSprite.drawAt(
            g, painter,
            this.titleImage,
            this.scrollX,
            super.limit - this.level.getMapByte(40, 3) + 2
        );
    }
}
