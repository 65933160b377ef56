// Stand-in of the kd.bos platform API: names the database of a group of tables (this stand-in has one database).
package kd.bos.db;

public class DBRoute {

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
