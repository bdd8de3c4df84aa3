package unnamed;

public final class SoundScheduler {

    // Volume levels (0-100) indexed by the volume setting (0..5).
    // Used by setMainVolume/setLayerVolume to set playback volume.
    public static final int[] SCROLL_STEPS = { 0, 20, 40, 60, 80, 100 };

    // Mode passed for each main-slot sound index (0 .. 9):
    // true  = pass 0
    // false = pass 1
    private final boolean[] opaqueFlags = { true, true, true, true, true, true, true, false, false, false };

    // Priority of each sub-slot sound (index - baseSlot).
    // A sound only replaces the playing one of its group if its priority is not lower.
    private final int[] priorityLevels = { 4, 4, 4, 1, 0, 2, 2, 2, 3, 0, 1, 2, 2, 2 };

    // Sub-slot group each sound belongs to (index - baseSlot).
    private final int[] sideLevels = { 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0 };

    // Whether a sub-slot sound (index - baseSlot) may restart while it is already playing.
    private final boolean[] visibleFlags = { true, true, true, true, false, true, true, true, false, false, true, true, true, true };

    // Lowest sound index handled by the sub slots.
    private static int baseSlot = 9;

    private GameScreen owner; // アプリケーション参照
    private SoundPlayer channel; // 音声出力デバイス
    private SoundSet sequence; // サウンドデータ
    private int state; // 現在の状態
    private int slotCount; // 発音チャンネル数
    private int pendingSlot; // 待機中のサウンド番号
    private int activeSlot; // 演奏中のサウンド番号
    private int[] pendingSlots; // 待機中のサブサウンド
    private int[] activeSlots; // 演奏中のサブサウンド
    private boolean ready; // 初期化完了フラグ
    private boolean enabled = false;

    public SoundScheduler(GameScreen owner) {
        this.owner = owner;
        channel = null;
        state = 0;
        ready = false;
    }

    /** サウンドデバイス初期化 (開始処理) */
    public final boolean advance() {
        boolean done = false;

        switch (state) {
            // 発音デバイスを取得
            case 0:
                channel = SoundPlayer.getInstance();
                slotCount = 3;
                pendingSlots = new int[slotCount];
                activeSlots = new int[slotCount];
                activeSlot = -1;
                pendingSlot = -1;

                for (int i = 0; i < slotCount; i++) {
                    activeSlots[i] = pendingSlots[i] = -1;
                }

                sequence = owner.getResources().loadSound();
                state++;
                break;
            // データロード待ち
            case 1:
                if (sequence.getSize() == 1) {
                    state++;
                }
                break;
            // 初期化完了
            case 2:
                ready = true;
                done = true;
                break;
        }

        return done;
    }

    /** サウンドデバイス解放 (終了処理) */
    public final void release() {
        if (sequence != null) {
            sequence.release();
            sequence = null;
        }

        if (channel != null) {
            channel.release();
            channel = null;
        }
    }

    public final void flush() {
        if (ready) {
            channel.resumeLooping();
        }
    }

    /** メイン音量 設定 (段階 0 - 5) */
    public final void setMainVolume(int volume) {
        if (!ready || volume < 0 || volume >= SCROLL_STEPS.length) {
            return;
        }
        channel.setVolume(0, SCROLL_STEPS[volume]);
    }

    /** サブ音量 設定 (段階 0 - 5) */
    public final void setLayerVolume(int volume) {
        if (!ready || volume < 0 || volume >= SCROLL_STEPS.length) {
            return;
        }
        for (int i = 0; i < slotCount - 1; i++) {
            channel.setVolume(1 + i, SCROLL_STEPS[volume]);
        }
    }

    /** メインスロット 状態設定 (演奏) */
    public final void requestSlot(int index) {
        // Asking again for the sound already playing is ignored, so it is not restarted.
        if (ready && index >= 0 && index != activeSlot) {
            pendingSlot = index;
        }
    }

    /** サブスロット 再生要求 */
    public final void queueSlot(int index) {
        // Indexes below baseSlot belong to the main slot and are ignored here. For example, index
        // 12 uses the table entries at 3.
        if (!ready || index < baseSlot) {
            return;
        }

        int gi = 0;

        if (slotCount >= 3) {
            gi = sideLevels[index - baseSlot];
        }

        // 優先度チェック
        boolean overwrite = true;

        // A lower-priority sound cannot interrupt the one playing in its group, nor replace the
        // one requested in this frame, but an equal or higher one replaces it. Only one request
        // per group is kept per frame.
        if (activeSlots[gi] >= 0 &&
            priorityLevels[index - baseSlot] < priorityLevels[activeSlots[gi] - baseSlot])
        {
            overwrite = false;
        }

        if (pendingSlots[gi] >= 0 &&
            priorityLevels[index - baseSlot] < priorityLevels[pendingSlots[gi] - baseSlot])
        {
            overwrite = false;
        }

        if (activeSlots[gi] == index && !visibleFlags[index - baseSlot]) {
            overwrite = false;
        }

        if (overwrite) {
            pendingSlots[gi] = index;
        }
    }

    /** メインスロット停止 */
    public final void reset() {
        if (ready) {
            channel.stop2(0);
            pendingSlot = -1;
            activeSlot = -1;
        }
    }

    /** サブスロット一括停止 */
    public final void clearSlots() {
        if (ready) {
            for (int i = 0; i < slotCount - 1; i++) {
                channel.stop2(1 + i);
                pendingSlots[i] = -1;
                activeSlots[i] = -1;
            }
        }
    }

    /** スロット設定反映 */
    public final void commit() {
        if (!ready) {
            return;
        }

        // メインスロット
        if (pendingSlot >= 0) {
            channel.playSound(0, sequence.getSound(pendingSlot));
            channel.play2(0, opaqueFlags[pendingSlot] ? 0 : 1);
            activeSlot = pendingSlot;
            pendingSlot = -1;
        }

        // 再生終了チェック
        if (!channel.isPlaying(0)) {
            activeSlot = -1;
        }

        // サブスロット
        for (int i = 0; i < slotCount - 1; i++) {
            if (pendingSlots[i] >= 0) {
                channel.playSound(1 + i, sequence.getSound(pendingSlots[i]));
                channel.play2(1 + i, 1);
                activeSlots[i] = pendingSlots[i];
                pendingSlots[i] = -1;
            }

            // 再生終了チェック
            if (!channel.isPlaying(1 + i)) {
                activeSlots[i] = -1;
            }
        }
    }
}
