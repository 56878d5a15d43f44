/*
 * Runs SQL text on a connection it is given. executeQueryWithResults returns every row as a list
 * of column values and records the query's column names, which getColumnCount and getColumnName
 * then read. executeQueryWithoutResults runs updates and DDL. Each query call overwrites the
 * column names, so a column lookup must follow the query it describes. cast turns Java values into
 * literal text for splicing into such SQL, and every SQLException becomes a SystemException.
 */
package talrolix.dnt.cleaner.dao;

import talrolix.dnt.cleaner.helper.SystemException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseUtil {

    private final Connection connection;
    // Column names of the last query, kept even when it returned no rows.
    private final List<String> columnNames = new ArrayList<>();

    public DatabaseUtil(Connection connection) {
        this.connection = connection;
    }

    public List<List<Object>> executeQueryWithResults(String query) throws SystemException {

        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(query)) {

            ResultSetMetaData metaData = resultSet.getMetaData();
            // Cleared first so that names from an earlier query don't stay in front of this
            // query's names.
            columnNames.clear();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columnNames.add(metaData.getColumnName(i));
            }

            List<List<Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns count from 1, so each row list holds one value per column, in
                // column order.
                for (int i = 1; i <= columnNames.size(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException ex) {
            // Only the message is kept; the SQLException is not attached as the cause.
            throw new SystemException(ex.getMessage());
        }
    }

    public void executeQueryWithoutResults(String query) throws SystemException {

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(query);
        } catch (SQLException ex) {
            throw new SystemException(ex.getMessage());
        }
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    /** The name of column {@code index} of the last query, counted from 0. */
    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    /** The SQL literal of a value, as the queries splice it. */
    public String cast(Object value) {

        if (value instanceof String) {
            // Inner quotes are doubled, so O'Brien becomes 'O''Brien'.
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        if (value instanceof Date) {
            // # is not a pattern letter, so it stays literal: 15 Jan 2010 gives #2010-01-15
            // 00:00:00#, in the default time zone. A Timestamp is a Date, so it comes here too and
            // loses its fractions of a second.
            return new SimpleDateFormat("#yyyy-MM-dd HH:mm:ss#").format((Date) value);
        }
        // Numbers give their plain text, such as 12, and null gives the text null, which the SQL
        // reads as NULL.
        return String.valueOf(value);
    }
}
