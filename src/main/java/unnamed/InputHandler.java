package unnamed;

import com.nttdocomo.ui.Canvas;

/**
 * InputHandler - 입력 핸들러 인터페이스
 */
public interface InputHandler {

    /**
     * 키 눌림 처리
     */
    void onKeyPress(int keyCode);

    /**
     * 키 해제 처리
     */
    void onKeyRelease(int keyCode);

    /**
     * 대기 중인 키 조회
     */
    int pollKey();

    /**
     * 키 상태 초기화
     */
    void clearKeys();

    /**
     * Canvas 연결
     */
    void paint(Canvas canvas);
}
