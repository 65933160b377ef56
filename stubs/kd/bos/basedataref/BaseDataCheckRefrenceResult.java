// Stand-in of the kd.bos platform API: whether an id is referenced, and by which table and column.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

	private final RefenceKey refenceKey;

	public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
		this.refenceKey = refenceKey;
	}

	public boolean isRefence() {
		return refenceKey != null;
	}

	/** The first reference found, or null. */
	public RefenceKey getRefenceKey() {
		return refenceKey;
	}

	/** The referencing entity, its table and the column holding the id. */
	public static class RefenceKey {
		private final String refEntityKey;
		private final String refTable;
		private final String refCol;

		public RefenceKey(String refEntityKey, String refTable, String refCol) {
			this.refEntityKey = refEntityKey;
			this.refTable = refTable;
			this.refCol = refCol;
		}

		public String getRefEntityKey() {
			return refEntityKey;
		}

		public String getRefTable() {
			return refTable;
		}

		public String getRefCol() {
			return refCol;
		}
	}
}
