/*
 * Reports when a fixed sequence of key codes has been entered in order, fed one key at a time
 * through matchNext.
 */
package unnamed;

public final class KeySequenceMatcher {

    private int[] pattern; // 判定キー配列
    private int   matchIndex; // 現在の判定位置

    /** バッファ生成 */
    public KeySequenceMatcher(int[] keys) {
        // The array is copied element by element, so later changes to the caller's array leave the
        // pattern alone; keys must be non-empty, since matchNext reads pattern[0].
        pattern = new int[keys.length];

        for (int i = 0; i < keys.length; i++) {
            pattern[i] = keys[i];
        }

        reset();
    }

    /** バッファ破棄 */
    public final void release() {
        pattern = null;
    }

    public final void reset() {
        matchIndex = 0;
    }

    /** キー入力判定 (入力有効の場合に呼び出し) */
    public final boolean matchNext(int key) {
        boolean matched = false;

        // -1 keeps the progress. A mismatch restarts and retests the key against the first
        // element, so with pattern {1, 2, 3} the input 1, 1, 2, 3 still matches on the final 3,
        // after which matching starts over.
        if (key != -1) {
            if (pattern[matchIndex] == key) {
                matchIndex++;

                if (matchIndex == pattern.length) {
                    matched = true;
                    matchIndex = 0;
                }
            } else {
                matchIndex = 0;

                if (pattern[matchIndex] == key) {
                    matchIndex++;

                    if (matchIndex == pattern.length) {
                        matched = true;
                        matchIndex = 0;
                    }
                }
            }
        }

        return matched;
    }
}
