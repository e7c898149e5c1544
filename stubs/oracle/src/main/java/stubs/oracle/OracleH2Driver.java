// Stand-in for the Oracle JDBC driver: opens an H2 database in Oracle mode and rewrites the Oracle-only SQL H2 lacks.
package stubs.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs {@code jdbc:oracle-h2:<h2 url part>}, e.g. {@code jdbc:oracle-h2:file:/tmp/db;AUTO_SERVER=TRUE}.
 * Connects to {@code jdbc:h2:<h2 url part>;MODE=Oracle;NON_KEYWORDS=VALUE} and passes all SQL through {@link OracleSql}.
 */
public class OracleH2Driver implements Driver {

    public static final String PREFIX = "jdbc:oracle-h2:";
    public static final String H2_SETTINGS = ";MODE=Oracle;NON_KEYWORDS=VALUE";

    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    static {
        try {
            DriverManager.registerDriver(new OracleH2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 URL that an {@code jdbc:oracle-h2:} URL stands for. */
    public static String toH2Url(String url) {
        return "jdbc:h2:" + url.substring(PREFIX.length()) + H2_SETTINGS;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return wrap(new org.h2.Driver().connect(toH2Url(url), info), Connection.class, null);
    }

    /** A proxy of a Connection or Statement that rewrites the SQL string given to it. */
    private static <T> T wrap(T target, Class<T> type, Connection owner) {
        return type.cast(Proxy.newProxyInstance(OracleH2Driver.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
                        args[0] = OracleSql.rewrite((String) args[0]);
                    }
                    if (owner != null && name.equals("getConnection")) {
                        return owner;
                    }
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (name.equals("createStatement")) {
                        return wrap((Statement) result, Statement.class, (Connection) proxy);
                    }
                    return result;
                }));
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only jdbc:oracle-h2: URLs are taken here, unlike the Oracle driver, which takes
        // jdbc:oracle: URLs.
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 1.0 here, unlike the Oracle driver, which reports its own release.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
