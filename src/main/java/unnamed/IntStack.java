package unnamed;

/**
 * IntStack - 스레드 안전한 정수 스택
 */
public final class IntStack {

    private int[] data; // 데이터 저장 배열
    private int top; // 스택 포인터

    /**
     * The size argument is ignored; capacity is always 16.
     */
    public IntStack(int size) {
        this.top = -1;
        this.data = new int[16]; // 고정 크기 16
    }

    /**
     * 스택에 값 푸시
     */
    public final synchronized void push(int value) {
        // Pushing a 17th value throws ArrayIndexOutOfBoundsException, and so does popping when the
        // stack is empty.
        data[++top] = value;
    }

    /**
     * 스택에서 값 팝
     */
    public final synchronized int pop() {
        return data[top--];
    }

    /**
     * 스택 크기 반환
     */
    public final synchronized int size() {
        return top + 1;
    }

    /**
     * 스택 비우기
     */
    public final synchronized void clear() {
        top = -1;
    }
}
