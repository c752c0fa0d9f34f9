// Stand-in for the platform's transaction handle: a rollback mark puts the store back when the outermost handle closes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.State state;
    private final boolean owner;

    TXHandle(TX.State state, boolean owner) {
        this.state = state;
        this.owner = owner;
    }

    public void markRollback() {
        this.state.rollback = true;
    }

    @Override
    public void close() {
        TX.end(this.state, this.owner);
    }
}
