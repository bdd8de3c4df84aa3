package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * SceneStack - 씬 스택 관리자
 */
public final class SceneStack {

    private GameScreen app; // 게임 화면
    private BaseScene[] scenes; // 씬 배열 (스택)
    private int topIndex; // 스택 최상위 인덱스
    private Vector pendingOps; // 대기 중인 명령 큐

    /**
     * 씬 스택 생성
     */
    public SceneStack(GameScreen app) {
        this.app = app;
        // The stack holds at most 3 scenes; a push onto a full stack is dropped.
        this.scenes = new BaseScene[3]; // 최대 3개 씬
        this.topIndex = -1;
        this.pendingOps = new Vector();
    }

    public final GameScreen getApp() {
        return this.app;
    }

    /**
     * 최상위 씬 갱신
     */
    public final void resumeTop() {
        if (this.topIndex >= 0) {
            this.scenes[this.topIndex].resume();
        }
    }

    /**
     * 모든 씬 해제
     */
    public final void clearAll() {
        // Clear, push and pop are only queued here and applied at the start of the next update, so
        // a scene can pop itself from inside its own update.
        this.pendingOps.addElement(new Tagged(0, null, null));
    }

    /**
     * 씬 추가
     */
    public final void push(int sceneId) {
        this.pendingOps.addElement(new Tagged(1, new Integer(sceneId), null));
    }

    /**
     * 최상위 씬 제거
     */
    public final void pop() {
        this.pendingOps.addElement(new Tagged(2, null, null));
    }

    /**
     * 씬 업데이트
     */
    public final void update(int key, int released, int held) {
        // Queued operations run in the order they were queued; for example clear then push leaves
        // exactly one new scene.
        if (this.pendingOps.size() > 0) {
            for (int i = 0; i < this.pendingOps.size(); i++) {
                Tagged op = (Tagged) this.pendingOps.elementAt(i);
                switch (op.tag) {
                    case 0: // CLEAR
                        // Scenes are disposed from the top down, so an upper scene is released
                        // before the scenes below it.
                        for (int j = this.topIndex; j >= 0; j--) {
                            this.scenes[j].dispose();
                            this.scenes[j] = null;
                        }
                        this.topIndex = -1;
                        System.gc();
                        break;
                    case 1: // PUSH
                        int sceneId = ((Integer) op.value).intValue();
                        // When the stack already holds 3 scenes, the push is dropped and its scene
                        // is not created.
                        if (this.topIndex < 2) {
                            this.topIndex++;
                            switch (sceneId) {
                                case 0:
                                    this.scenes[this.topIndex] = new LoadingScene(this);
                                    break;
                                case 2:
                                    this.scenes[this.topIndex] = new PlayScene(this);
                                    break;
                                case 3:
                                    this.scenes[this.topIndex] = new MenuScene(this);
                                    break;
                                case 4:
                                    this.scenes[this.topIndex] = new SummaryScreen(this);
                                    break;
                                case 5:
                                    this.scenes[this.topIndex] = new GameStageScreen(this);
                                    break;
                                case 6:
                                    this.scenes[this.topIndex] = new ResultScreen(this);
                                    break;
                                case 7:
                                    this.scenes[this.topIndex] = new OptionScene(this);
                                    break;
                                case 8:
                                    this.scenes[this.topIndex] = new GameStage(this);
                                    break;
                                case 9:
                                    this.scenes[this.topIndex] = new CreditsScene(this);
                                    break;
                                default:
                                    break;
                            }
                            // A new scene is reset right away, so its resources exist before its
                            // first update.
                            this.scenes[this.topIndex].reset();
                        }
                        break;
                    case 2: // POP
                        if (this.topIndex >= 0) {
                            this.scenes[this.topIndex].dispose();
                            this.scenes[this.topIndex] = null;
                            this.topIndex--;
                            // After a pop, the scene now on top is resumed before its next update.
                            this.resumeTop();
                            System.gc();
                        }
                        break;
                }
            }
            // The queue is emptied only after every operation has run, so operations queued during
            // this loop run in the same pass.
            this.pendingOps.removeAllElements();
        }

        // Only the top scene gets input and time each frame; scenes below it are paused.
        this.scenes[this.topIndex].update(key, released, held);
    }

    /**
     * 최상위 씬 렌더링
     */
    public final void draw(Graphics g, Painter painter) {
        this.scenes[this.topIndex].draw(g, painter);
    }
}
