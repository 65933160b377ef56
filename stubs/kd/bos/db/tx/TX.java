// Stand-in of the kd.bos platform API: thread-bound, nestable transactions on one JDBC connection per transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Database;

/**
 * {@link #required()} joins the current transaction of the thread or starts one; {@link #requiresNew()} always starts
 * one on its own connection, which is the current one until its handle is closed. Closing the handle that started a
 * transaction commits it, or rolls it back when {@code markRollback()} was called on any of its handles.
 */
public final class TX {

	private static final ThreadLocal<Deque<Transaction>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	public static TXHandle required() {
		Transaction current = STACK.get().peek();
		return current != null ? new TXHandle(current, false) : begin();
	}

	public static TXHandle requiresNew() {
		return begin();
	}

	/** The connection of the thread's current transaction, or null when none is open. */
	public static Connection currentConnection() {
		Transaction current = STACK.get().peek();
		return current == null ? null : current.connection;
	}

	private static TXHandle begin() {
		Connection c = Database.openConnection();
		try {
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot start a transaction: " + e.getMessage(), e);
		}
		Transaction t = new Transaction(c);
		STACK.get().push(t);
		return new TXHandle(t, true);
	}

	static void end(Transaction t) {
		STACK.get().remove(t);
		Connection c = t.connection;
		try {
			if (t.rollbackOnly) {
				c.rollback();
			} else {
				c.commit();
			}
		} catch (SQLException e) {
			try {
				c.rollback();
			} catch (SQLException ignored) {
				// the commit failure is reported below
			}
			throw new IllegalStateException("Transaction " + (t.rollbackOnly ? "rollback" : "commit") + " failed: "
					+ e.getMessage(), e);
		} finally {
			try {
				c.close();
			} catch (SQLException ignored) {
				// nothing left to do with this connection
			}
		}
	}

	static final class Transaction {
		final Connection connection;
		boolean rollbackOnly;

		Transaction(Connection connection) {
			this.connection = connection;
		}
	}
}
