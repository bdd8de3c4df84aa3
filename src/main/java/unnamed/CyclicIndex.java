package unnamed;

/**
 * CyclicIndex - 순환 인덱스
 */
public final class CyclicIndex {

    private int index; // 현재 인덱스
    private int size; // 최대 크기

    /**
     * 순환 인덱스 생성
     */
    public CyclicIndex(int size) {
        this.size = size;
    }

    /**
     * 인덱스 설정
     */
    public final void setIndex(int idx) {
        // An out-of-range index falls back to 0.
        if (idx < 0 || idx >= this.size) {
            idx = 0;
        }
        this.index = idx;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * 다음 인덱스로 이동
     */
    public final void next() {
        // Wraps forward: with size 4, index 3 goes to 0. A size of 0 throws ArithmeticException.
        this.index = (this.index + 1) % this.size;
    }

    /**
     * 이전 인덱스로 이동
     */
    public final void previous() {
        // Adding size keeps the value non-negative before the modulo: with size 4, index 0 goes to
        // 3.
        this.index = (this.index + this.size - 1) % this.size;
    }
}
