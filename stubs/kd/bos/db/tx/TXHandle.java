// Stand-in of the kd.bos platform API: a handle on a transaction (see TX).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	private final TX.Transaction transaction;
	private final boolean owner;
	private boolean closed;

	TXHandle(TX.Transaction transaction, boolean owner) {
		this.transaction = transaction;
		this.owner = owner;
	}

	/** The whole transaction (also when this handle only joined it) rolls back when it ends. */
	public void markRollback() {
		transaction.rollbackOnly = true;
	}

	/** Ends the transaction if this handle started it: commit, or rollback when marked. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (owner) {
			TX.end(transaction);
		}
	}
}
