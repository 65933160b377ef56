// Stand-in of the kd.bos platform API: names the database of a group of tables (this stand-in has one database).
package kd.bos.db;

public class DBRoute {

	private DBRoute() {
	}

	/** The route key names no other database here, so it is not kept. */
	public static DBRoute of(String routeKey) {
		return new DBRoute();
	}
}
