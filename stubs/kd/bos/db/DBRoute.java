// Stand-in for the platform's database route; every route leads to the one in-memory SQL database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
