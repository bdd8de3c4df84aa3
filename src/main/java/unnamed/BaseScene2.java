package unnamed;

import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.Graphics;

import gmode.framework.GmApplication;

/**
 * BaseScene2 - 씬 베이스 클래스
 */
public abstract class BaseScene2 {

    protected final GmApplication app2; // 게임 애플리케이션
    private InputHandler input2 = new KeyInput(); // 입력 핸들러

    public BaseScene2(GmApplication app) {
        this.app2 = app;
    }

    /**
     * 애플리케이션 반환
     */
    public final GmApplication reset() {
        // This returns the application and changes nothing.
        return this.app2;
    }

    /**
     * 입력 핸들러 교체
     */
    public final void setInput(InputHandler input) {
        // A null handler is ignored and the current handler stays.
        if (input != null) {
            this.input2 = input;
            this.input2.paint(this.app2.getScreen());
        }
    }

    public final InputHandler getInput() {
        return this.input2;
    }

    /**
     * 화면 크기 조회
     */
    public final int getWidth2() {
        return ((Frame) this.app2.getScreen()).getWidth();
    }

    /**
     * Returns the frame height and releases nothing.
     */
    public final int dispose() {
        return ((Frame) this.app2.getScreen()).getHeight();
    }

    /**
     * 초기화
     */
    public abstract void onInit();

    /**
     * 입력 상태 초기화
     */
    public final void reset2() {
        // Drops queued keys and held state, so no key pressed before the reset reaches the next
        // scene.
        this.input2.clearKeys();
        this.input2.paint(this.app2.getScreen());
    }

    /**
     * 소프트 라벨 설정
     */
    public void setSoftLabels(String softKey1, String softKey2) {
        ((Frame) this.app2.getScreen()).setSoftLabel(0, softKey1);
        ((Frame) this.app2.getScreen()).setSoftLabel(1, softKey2);
    }

    /**
     * 커서 이동
     */
    public abstract void moveCursor();

    /**
     * 렌더링 (서브 클래스 구현)
     */
    protected abstract void render(Graphics g);

    /**
     * 내부 렌더링
     */
    final void renderInternal(Graphics g) {
        this.render(g);
    }

    /**
     * 씬 종료
     */
    protected final void exit() {
        this.app2.getScreen().drawFrame();
    }

    /**
     * 입력 처리
     */
    protected final void setPosition(int type, int key) {
        // Type 1 is key press, 2 is key release and 257 clears all input; any other type is
        // ignored.
        switch (type) {
            case 1:
                this.input2.onKeyPress(key);
                break;
            case 2:
                this.input2.onKeyRelease(key);
                break;
            case 257:
                this.reset2();
                break;
        }
    }
}
