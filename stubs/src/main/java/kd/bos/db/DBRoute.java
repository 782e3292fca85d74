// Stand-in for the host platform's database route: every route is the same embedded database.
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
