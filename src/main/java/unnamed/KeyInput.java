package unnamed;

import com.nttdocomo.ui.Canvas;

/**
 * KeyInput - 키 입력 핸들러
 */
public final class KeyInput implements InputHandler {

    /**
     * This is a ring of 8 slots indexed with & 7.
     */
    private final int[] queue = new int[8]; // 키 큐 (최대 8개)
    private int readPos; // 읽기 위치
    private int writePos; // 쓰기 위치
    private int heldMask; // 눌림 상태 비트마스크

    /**
     * 키 눌림 처리
     */
    public final synchronized void onKeyPress(int keyCode) {
        if (keyCode != -1) {
            int readIdx = this.readPos & 7;
            int used;
            // A key is queued only while fewer than 6 keys are pending; further presses are
            // dropped but still set their held bit.
            if ((used = this.writePos - readIdx & 7) < 6) { // 큐가 가득 차지 않음
                this.queue[this.writePos] = keyCode;
                this.writePos = this.writePos + 1 & 7;
            }
        }
        // The held bit is set even for -1; in Java, 1 << -1 is bit 31.
        this.heldMask |= 1 << keyCode;
    }

    /**
     * 키 해제 처리
     */
    public final synchronized void onKeyRelease(int keyCode) {
        this.heldMask &= ~(1 << keyCode);
    }

    /**
     * 키 상태 초기화
     */
    public final synchronized void clearKeys() {
        // Clearing skips every pending key instead of reading them out.
        this.readPos = this.writePos;
        this.heldMask = 0;
    }

    /**
     * 대기 중인 키 조회
     */
    public final synchronized int pollKey() {
        if (this.readPos == this.writePos) {
            return -1; // 큐가 비어있음
        }
        int key = this.queue[this.readPos];
        this.readPos = this.readPos + 1 & 7;
        return key;
    }

    /**
     * Canvas 연결 (구현 없음)
     */
    public final void paint(Canvas canvas) {
    }
}
