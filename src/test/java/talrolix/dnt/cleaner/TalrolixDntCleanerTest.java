/*
 * Runs TalrolixDntCleaner.main end to end against a fresh Access file that UCanAccess creates in a
 * temporary folder. The file path is fed in as the typed line through System.in, and the results
 * are read back over the test's own connection. createDatabase builds the same patients,
 * seguimentos, lab results and TB treatments before every test, and restoreConsole closes the
 * connection and puts the console streams back. The tests check the widened schema, which
 * seguimento each lab result or TB treatment gets, failure on a missing file and a second run over
 * upgraded data.
 */
package talrolix.dnt.cleaner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import talrolix.dnt.cleaner.helper.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TalrolixDntCleanerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String database;
    private Connection connection;
    /**
     * The real console streams, kept so that restoreConsole can reinstate them after a test has
     * swapped them.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;

    /** Two patients: P/1 with three seguimentos and P'2 with two, lab results of two exams, TB treatments. */
    @Before
    public void createDatabase() throws Exception {
        // The TemporaryFolder rule gives each test a new root, so every test starts from an empty
        // file.
        database = new File(folder.getRoot(), "dnt.accdb").getPath();
        // With the program's empty user and password: UCanAccess shares one open file between connections.
        connection = DriverManager.getConnection("jdbc:ucanaccess://" + database + ";newDatabaseVersion=V2010", "", "");
        try (Statement statement = connection.createStatement()) {
            // T_TRATAMENTOSEGUIMENTO has no idts column and T_OBSERVACAOPACIENTE has no Observacao
            // column, so a select of those columns succeeds only after the run has added them.
            statement.execute("CREATE TABLE T_PACIENTE (nid TEXT(50))");
            statement.execute("CREATE TABLE T_SEGUIMENTO (idseguimento LONG, nid TEXT(50), dataseguimento DATETIME)");
            statement.execute("CREATE TABLE T_RESULTADOSLABORATORIO (idresultado LONG, nid TEXT(50), codexame TEXT(50), dataresultado DATETIME)");
            statement.execute("CREATE TABLE T_TRATAMENTOTB (nid TEXT(50), data DATETIME)");
            statement.execute("CREATE TABLE T_TRATAMENTOSEGUIMENTO (nid TEXT(50))");
            // These column types are the ones the upgrade test expects to change: LONG becomes
            // text, and the text date becomes a date.
            statement.execute("CREATE TABLE T_ADULTO (nid TEXT(50), exposicaoacidental LONG, dataparto TEXT(20))");
            statement.execute("CREATE TABLE T_OBSERVACAOPACIENTE (nid TEXT(50))");
        }
        insert("T_PACIENTE", "P/1");
        insert("T_PACIENTE", "P'2");
        // The seguimentos are inserted out of date order. By date, P/1 has 12 (Jan), 13 (Feb) and
        // 11 (Mar), and P'2 has 22 (Apr) and 21 (May).
        insert("T_SEGUIMENTO", 11, "P/1", date("2010-03-01 00:00:00"));
        insert("T_SEGUIMENTO", 12, "P/1", date("2010-01-01 00:00:00"));
        insert("T_SEGUIMENTO", 13, "P/1", date("2010-02-01 00:00:00"));
        insert("T_SEGUIMENTO", 21, "P'2", date("2011-05-01 00:00:00"));
        insert("T_SEGUIMENTO", 22, "P'2", date("2011-04-01 00:00:00"));
        // By date, the CD4 results of P/1 run 2, 1, 4, 3, and result 5 is alone in its exam.
        insert("T_RESULTADOSLABORATORIO", 1, "P/1", "CD4", date("2010-01-05 00:00:00"));
        insert("T_RESULTADOSLABORATORIO", 2, "P/1", "CD4", date("2010-01-02 00:00:00"));
        insert("T_RESULTADOSLABORATORIO", 3, "P/1", "CD4", date("2010-01-09 00:00:00"));
        insert("T_RESULTADOSLABORATORIO", 4, "P/1", "CD4", date("2010-01-07 00:00:00"));
        insert("T_RESULTADOSLABORATORIO", 5, "P/1", "Células epiteliais", date("2010-01-03 00:00:00"));
        insert("T_RESULTADOSLABORATORIO", 6, "P'2", "Células epiteliais", date("2011-01-03 00:00:00"));
        insert("T_TRATAMENTOTB", "P/1", date("2010-02-15 10:30:00"));
        insert("T_TRATAMENTOTB", "P/1", date("2010-01-15 00:00:00"));
        insert("T_TRATAMENTOTB", "P'2", date("2011-06-01 00:00:00"));
        insert("T_ADULTO", "P/1", 1, "2009-12-24");
    }

    @After
    public void restoreConsole() throws SQLException {
        connection.close();
        System.setIn(in);
        System.setOut(out);
    }

    @Test
    public void startAsksAgainOnEmptyLineThenOpensTheTypedPath() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // The first typed line is empty, so the prompt must appear twice before the path is taken.
        run("\n" + database);
        assertEquals(Arrays.asList("Enter databease file with location:", "Enter databease file with location:", database),
                Arrays.asList(printed.toString("UTF-8").split("\\R")));
        // An empty result here, rather than an error, shows that the run carried on to the
        // upgrade.
        assertEquals(Arrays.asList(), column("SELECT Observacao FROM T_OBSERVACAOPACIENTE"));
    }

    @Test
    public void upgradeAddsLinkColumnsAndChangesAdultoColumnTypes() throws Exception {
        run(database);
        for (String table : new String[] {"T_RESULTADOSLABORATORIO", "T_TRATAMENTOTB", "T_TRATAMENTOSEGUIMENTO", "T_ADULTO"}) {
            // WHERE 1 = 0 returns no rows, so only the column's existence is checked.
            assertEquals(Arrays.asList(), column("SELECT idseguimento FROM " + table + " WHERE 1 = 0"));
        }
        assertEquals(Arrays.asList(), column("SELECT idts FROM T_TRATAMENTOSEGUIMENTO"));
        assertEquals(Arrays.asList(), column("SELECT Observacao FROM T_OBSERVACAOPACIENTE"));
        try (Statement statement = connection.createStatement();
                ResultSet adulto = statement.executeQuery("SELECT exposicaoacidental, dataparto FROM T_ADULTO")) {
            assertEquals(Types.VARCHAR, adulto.getMetaData().getColumnType(1));
            adulto.next();
            assertEquals("1", adulto.getObject(1));
            // The text 2009-12-24 is read back as a timestamp at midnight.
            assertEquals(date("2009-12-24 00:00:00"), adulto.getObject(2));
        }
    }

    @Test
    public void labResultsGetSeguimentosRoundRobinPerExamInDateOrder() throws Exception {
        run(database);
        // CD4 results in date order 2, 1, 4, 3 take seguimentos 12, 13, 11 and then wrap to 12.
        // Result 5 starts again at 12 for its own exam, and result 6 takes 22. Listed by id, this
        // gives 13, 12, 12, 11, 12, 22.
        assertEquals(Arrays.asList(13, 12, 12, 11, 12, 22),
                column("SELECT idseguimento FROM T_RESULTADOSLABORATORIO ORDER BY idresultado"));
    }

    @Test
    public void tbTreatmentsGetSeguimentosInDateOrder() throws Exception {
        run(database);
        // P/1 gets 12 on 15 Jan and 13 on 15 Feb, despite the 10:30 time, and P'2 gets 22.
        assertEquals(Arrays.asList(12, 13, 22), column("SELECT idseguimento FROM T_TRATAMENTOTB ORDER BY data"));
    }

    @Test
    public void missingDatabaseFileStopsTheRunWithTheDriversError() {
        // The driver's failure to open the file must leave main as a SystemException.
        assertThrows(SystemException.class, () -> run(new File(folder.getRoot(), "none.accdb").getPath()));
    }

    @Test
    public void treatmentsBeyondTheSeguimentosStayUnlinkedAndOtherPatientsAreLinked() throws Exception {
        insert("T_TRATAMENTOTB", "P/1", date("2010-04-01 00:00:00"));
        insert("T_TRATAMENTOTB", "P/1", date("2010-05-01 00:00:00"));
        run(database);
        // The third and fourth P/1 treatments take 11 and then null. Unlike lab results,
        // treatments don't wrap around to the first seguimento, and P'2 still gets 22.
        assertEquals(Arrays.asList(12, 13, 11, null, 22), column("SELECT idseguimento FROM T_TRATAMENTOTB ORDER BY data"));
    }

    @Test
    public void labResultsOfPatientWithoutSeguimentoStayUnlinkedAndOtherPatientsAreLinked() throws Exception {
        insert("T_PACIENTE", "P3");
        insert("T_RESULTADOSLABORATORIO", 7, "P3", "CD4", date("2012-01-01 00:00:00"));
        run(database);
        // P3 has no seguimento, so result 7 keeps null.
        assertEquals(Arrays.asList(13, 12, 12, 11, 12, 22, null),
                column("SELECT idseguimento FROM T_RESULTADOSLABORATORIO ORDER BY idresultado"));
    }

    @Test
    public void secondRunSkipsUpgradedTablesAndEndsWell() throws Exception {
        run(database);
        run(database);
        // The second run must leave the links and the converted text value as the first run left
        // them.
        assertEquals(Arrays.asList(12, 13, 22), column("SELECT idseguimento FROM T_TRATAMENTOTB ORDER BY data"));
        assertEquals(Arrays.asList("1"), column("SELECT exposicaoacidental FROM T_ADULTO"));
    }

    private void run(String typed) throws Exception {
        // The newline ends the typed line that main reads.
        System.setIn(new ByteArrayInputStream((typed + "\n").getBytes("UTF-8")));
        TalrolixDntCleaner.main(new String[0]);
    }

    private void insert(String table, Object... values) throws SQLException {
        // With three values this gives "?, ?, ?". There is no column list, so the values must
        // follow the table's column order.
        String marks = String.join(", ", Collections.nCopies(values.length, "?"));
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** The first column of a query's rows, numbers as ints. */
    private List<Object> column(String query) throws SQLException {
        List<Object> values = new ArrayList<>();
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                Object value = resultSet.getObject(1);
                // LONG values become ints so they compare equal to the int literals in the
                // assertions. null is not a Number, so it passes through unchanged.
                values.add(value instanceof Number ? ((Number) value).intValue() : value);
            }
        }
        return values;
    }

    private static Timestamp date(String value) {
        // The text must have the form yyyy-mm-dd hh:mm:ss, or valueOf throws
        // IllegalArgumentException.
        return Timestamp.valueOf(value);
    }
}
