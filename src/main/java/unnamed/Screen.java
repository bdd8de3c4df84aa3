package unnamed;

import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

/**
 * Screen - 씬 베이스 클래스
 */
public abstract class Screen {

    protected final GmApplication app; // 게임 애플리케이션
    /**
     * Starts as a KeyInput so processEvent always has a handler; setInput ignores null, so this
     * never becomes null.
     */
    private InputHandler input = new KeyInput(); // 입력 핸들러

    public Screen(GmApplication app) {
        this.app = app;
    }

    /**
     * 애플리케이션 반환
     */
    public final GmApplication getApp() {
        return this.app;
    }

    /**
     * 입력 핸들러 교체
     */
    public final void setInput(InputHandler input) {
        // A null handler is ignored and the current handler stays.
        if (input != null) {
            this.input = input;
            // The new handler is given the screen at once, the same call clearInput makes after
            // clearing keys.
            this.input.paint(this.app.getScreen());
        }
    }

    public final InputHandler getInput() {
        return this.input;
    }

    /**
     * 화면 크기 조회
     */
    public final int getWidth() {
        return this.app.getScreen().getWidth();
    }

    /**
     * Returns the frame height.
     */
    public final int getHeight() {
        return this.app.getScreen().getHeight();
    }

    /**
     * 초기화
     */
    public abstract void onInit();

    /**
     * 입력 상태 초기화
     */
    public final void clearInput() {
        // Drops queued keys and held state, so no key pressed before the reset reaches the next
        // scene.
        this.input.clearKeys();
        this.input.paint(this.app.getScreen());
    }

    /**
     * 소프트 라벨 설정
     */
    public void setSoftLabels(String softKey1, String softKey2) {
        this.app.getScreen().setSoftLabel(0, softKey1);
        this.app.getScreen().setSoftLabel(1, softKey2);
    }

    /**
     * 프레임 갱신
     */
    public abstract void update();

    /**
     * 렌더링 (서브 클래스 구현)
     */
    protected abstract void render(Graphics g);

    /**
     * 내부 렌더링
     */
    final void renderInternal(Graphics g) {
        // Final and package-private: subclasses provide render, but only code in this package
        // calls it, through here.
        this.render(g);
    }

    /**
     * 화면 다시 그리기
     */
    protected final void repaint() {
        this.app.getScreen().drawFrame();
    }

    /**
     * 입력 처리
     */
    protected final void processEvent(int type, int key) {
        // Type 1 is key press, 2 is key release and 257 clears all input; any other type is
        // ignored.
        switch (type) {
            case 1:
                this.input.onKeyPress(key);
                break;
            case 2:
                this.input.onKeyRelease(key);
                break;
            case 257:
                this.clearInput();
                break;
        }
    }
}
