package unnamed;

import com.nttdocomo.ui.Graphics;

import game.AppMain;

/**
 * Base scene class.
 */
public abstract class BaseScene {
    /**
     * AppMain <code>AppMain</code> object.
     */
    protected AppMain app;

    /**
     * GameScreen <code>GameScreen</code> object.
     */
    protected GameScreen context;

    /**
     * SceneStack <code>SceneStack</code> object.
     */
    protected SceneStack parent;

    /**
     * GameData <code>GameData</code> object.
     */
    protected GameData level;

    /**
     * SoundScheduler <code>SoundScheduler</code> object.
     */
    protected SoundScheduler input;

    /**
     * IntStack <code>IntStack</code> object.
     */
    private IntStack history;

    /**
     * Current state.
     */
    protected int currentState;

    /**
     * Next state.
     */
    private int nextState;

    /**
     * Delay.
     */
    protected int delay;

    /**
     * Transition limit.
     */
    protected int limit;

    /**
     * Softkey label indexes.
     */
    protected int[] softLabels;

    /**
     * Creates a new <code>BaseScene</code> object.
     *
     * @param parent SceneStack <code>SceneStack</code> object
     */
    public BaseScene(SceneStack parent) {
        this.parent = parent;
        this.context = parent.getApp();
        this.app = (AppMain) this.context.getApp();
        this.level = this.context.getGameData();
        this.input = this.context.getScheduler();
        // State history holds up to 16 entries.
        this.history = new IntStack(16);
        this.softLabels = new int[2];
    }

    /**
     * Resets scene variables.
     */
    public void reset() {
        this.currentState = 0;
        this.nextState = 0;
        // The delay starts at the display width, and the limit at 240.
        this.delay = this.context.getDisplayWidth();
        this.limit = 240;
    }

    /**
     * Updates the softkeys.
     */
    public void resume() {
        TextData labels = this.level.getLabels();
        this.context.setSoftLabels(labels.getLine(this.softLabels[0]),
            labels.getLine(this.softLabels[1]));
    }

    /**
     * Sets a new pending state and records the current one.
     *
     * @param state pending state
     * @param remember whether to clear the history first
     */
    protected final void setNextState(int state, boolean remember) {
        // Despite the name, a true value clears the history before the current state is pushed.
        if (remember) {
            this.history.clear();
        }

        this.history.push(this.currentState);
        this.nextState = state;
    }

    /**
     * Returns to an earlier state from the history.
     *
     * @param count number of states to step back
     */
    protected final void popStates(int count) {
        // The request is ignored unless the history holds at least count entries; with count 0 the
        // pending state becomes the current state.
        if ((this.history.size() > 0) && (this.history.size() >= count)) {
            int next = this.currentState;

            for (int i = 0; i < count; i++) {
                next = this.history.pop();
            }

            this.nextState = next;
        }
    }

    /**
     * Sets the softkey label indexes and updates the labels.
     *
     * @param left left label index
     * @param right right label index
     */
    protected final void setSoftLabels(int left, int right) {
        this.softLabels[0] = left;
        this.softLabels[1] = right;
        TextData labels = this.level.getLabels();
        this.context.setSoftLabels(labels.getLine(left), labels.getLine(right));
    }

    /**
     * Releases references.
     */
    public void dispose() {
        this.app = null;
        this.context = null;
        this.parent = null;
        this.input = null;
        this.history = null;
        this.softLabels = null;
    }

    /**
     * Applies the pending state.
     *
     * @param key key pressed this frame, or -1
     * @param released key released this frame, or -1
     * @param held bits of the keys held down
     */
    public void update(int key, int released, int held) {
        // Only the pending state is applied; subclasses that override this decide whether the
        // parameters are used.
        this.currentState = this.nextState;
    }

    /**
     * Draws scene element onto screen buffer.
     *
     * @param g <code>Graphics</code> object
     * @param painter <code>Painter</code> object
     */
    public abstract void draw(Graphics g, Painter painter);
}
