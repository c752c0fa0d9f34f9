// Stand-in for the platform's transactions over the store: required joins the open one, requiresNew starts its own.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.standin.Store;

public class TX {
    private static final Deque<State> OPEN = new ArrayDeque<>();

    static final class State {
        final Object snapshot = Store.snapshot();
        boolean rollback;
    }

    public static synchronized TXHandle required() {
        if (OPEN.isEmpty()) {
            return requiresNew();
        }
        return new TXHandle(OPEN.peek(), false);
    }

    public static synchronized TXHandle requiresNew() {
        State s = new State();
        OPEN.push(s);
        return new TXHandle(s, true);
    }

    static synchronized void end(State state, boolean owner) {
        if (!owner) {
            return;
        }
        OPEN.remove(state);
        // Restoring the snapshot also undoes work that a nested requiresNew handle already closed,
        // whereas the platform's new transaction stays committed on its own.
        if (state.rollback) {
            Store.restore(state.snapshot);
        }
    }
}
