public class State {
    static State current; // Current state in FSM
    static State previous; // Previous state in FSM

    State parent; // Parent state in stack
    int depth = 0;
    boolean activated; // Set once this state has been activated
    boolean stacked; // Whether leaving this state records it as the previous state
    int tickCount; // Ticks elapsed since activation

    public State() {
        tickCount = 0;
        parent = null;
        activated = false;
        stacked = true;
    }

    // Set active state
    static void setActive(State state) {
        current = state;
        System.out.println("State.State_SetActiveState() [[[[[ " + current.getClass().getName() + "]]]]]");

    }

    // Check if given state is the current active state
    static boolean isCurrent(State s) {
        // Compares by reference, not by equals.
        if (current == s) {
            return true;
        } else {
            return false;
        }
    }

    void onEnter() {
    } // Called when state becomes active (push/replace)

    void onPause() {
    } // Called when this state is left (replace/pop)

    void onResume() {
    } // Called when returning to this state after a pop

    boolean canHandle(int param) {
        return true;
    }
    void resume(){onResume();}

    boolean update() {
        return false;
    }

    void paint() {
    }

    void tick() {
        tickCount++;
    } // Advances the tick counter

    // Redraw starting from the parent, or clear the screen at the base of the stack
    final void redrawParents() {
        // The chain recurses to the base first, so the lowest state redraws first and each state
        // above it draws over it; the screen is cleared only when the base has no parent.
        if (parent != null) {
            parent.redraw();
        } else {
            UiRenderer.fillScreen(GameCanvas.graphics, 0, 0, 0);
        }
    }

    // Redraws the parent chain first, then this state
    void redraw() {
        // The full-screen rect is set before recursing so each level in the chain draws against
        // the whole screen.
        UiRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.redrawParents();
        this.paint();
    }

    void onInput(int key) {
    }

    void onAction(int action) {
    }

    void onDraw() {
    }

    // Push an info notice box over this state
    final State pushNotice(TextBuilder input) {
        return push(NoticeBox.infoNotice(input));
    }

    // Push a warning notice box (red text) over this state
    final State pushWarningNotice(TextBuilder input) {
        return push(NoticeBox.warningNotice(input));
    }

    // Replace current state with a new state
    final State replace(State newState) {
        // The new state takes this state's parent, so the stack depth stays the same and this
        // state drops out of the chain.
        newState.parent = this.parent;
        this.onPause();
        // With stacked false, leaving this state does not overwrite previous.
        if (stacked) {
            previous = current;
        }
        State.setActive(newState);
        // reset runs before onEnter, so onEnter sees tickCount 0 and cleared key input.
        newState.reset();
        newState.onEnter();
        newState.activated = true;
        return newState;
    }

    // Push a new state onto the stack
    final State push(State newState) {
        // Unlike replace, the old state gets no onPause here; it stays below the new state and
        // later gets resume when popped back to.
        newState.parent = this;
        State.setActive(newState);
        newState.reset();
        newState.onEnter();
        newState.activated = true;
        return newState;
    }

    // Walk down to the base of the stack
    static State getBase(State start) {
        // Loops until a null parent; a null start throws instead of returning.
        for (State current = start; ; current = current.parent) {
            if (current.parent == null) {
                return current;
            }
        }
    }

    // Pop states until the base of the stack is active
    static State popAll(State start) {
        State current = start;
        // Each pop runs the full pause/resume cycle on every level, not just on the final base.
        while (current.parent != null) {
            current = current.pop();
        }
        return current;
    }

    // Pop this state from the stack, return parent
    State pop() {
        // Must not be called on the base state: the parent is null and setActive dereferences it.
        State parentState = this.parent;
        this.onPause();
        if (stacked) {
            previous = current;
        }

        State.setActive(parentState);
        parentState.reset();
        parentState.resume();
        parentState.activated = true;
        return parentState;
    }

    private void reset() {
        UiRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        tickCount = 0;
        KeyInput.instance.reset();
    }

}
