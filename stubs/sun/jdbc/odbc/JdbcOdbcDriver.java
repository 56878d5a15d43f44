/*
 * Stand-in for the JDBC-ODBC bridge and the Microsoft Access ODBC driver, which can't be had here:
 * the bridge left the JDK with Java 8 and the Access ODBC driver runs on Windows alone. It accepts
 * the bridge's jdbc:odbc: URL, opens the file after DBQ= with UCanAccess, and rewrites the two
 * Access SQL forms that UCanAccess does not take (AUTOINCREMENT(seed, step) and ALTER COLUMN);
 * all other SQL goes to UCanAccess unchanged.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {

    private static final Pattern AUTOINCREMENT = Pattern.compile("(?i)\\bAUTOINCREMENT\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)");
    private static final Pattern ALTER_COLUMN = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+(\\w+)\\s+ALTER\\s+COLUMN\\s+(\\w+)\\s+(.+?)\\s*");

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Everything after DBQ= up to the end of the URL is taken as the file path, and any keys
        // before it are ignored. The Access ODBC driver instead reads DBQ as one
        // semicolon-separated attribute among others.
        String file = url.substring(url.toUpperCase().indexOf("DBQ=") + 4);
        Connection connection = DriverManager.getConnection("jdbc:ucanaccess://" + file, info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    // Only statements from createStatement get the SQL rewriting. SQL given to
                    // prepareStatement or prepareCall reaches UCanAccess as written, unlike the
                    // Access driver, which takes its own SQL forms from any statement.
                    return method.getName().equals("createStatement") ? statement(connection, (Statement) result) : result;
                });
    }

    private static Statement statement(Connection connection, Statement statement) {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {Statement.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("execute") && args != null && args[0] instanceof String) {
                        Matcher alter = ALTER_COLUMN.matcher((String) args[0]);
                        if (alter.matches()) {
                            rebuild(connection, alter.group(1), alter.group(2), alter.group(3));
                            return method.getReturnType() == boolean.class ? false : 0;
                        }
                        args[0] = AUTOINCREMENT.matcher((String) args[0]).replaceAll("COUNTER");
                    }
                    return invoke(statement, method, args);
                });
    }

    /** ALTER COLUMN by a rebuild: a copy with the column cast to its new type takes the table's place. */
    private static void rebuild(Connection connection, String table, String column, String type) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            StringJoiner columns = new StringJoiner(", ");
            try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String name = metaData.getColumnName(i);
                    columns.add(name.equalsIgnoreCase(column) ? "CAST(" + name + " AS " + type + ") AS " + name : name);
                }
            }
            // A new name for each rebuild: UCanAccess keeps a renamed table's triggers under its old name.
            String copy = table + "_" + column;
            statement.executeUpdate("CREATE TABLE " + copy + " AS (SELECT " + columns + " FROM " + table + ") WITH DATA");
            statement.executeUpdate("DROP TABLE " + table);
            statement.executeUpdate("ALTER TABLE " + copy + " RENAME TO " + table);
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:odbc:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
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
