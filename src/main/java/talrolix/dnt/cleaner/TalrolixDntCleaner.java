/*
 * Prepares a Microsoft Access database, opened through the JDBC-ODBC bridge, so that lab results
 * and TB treatments point at a patient's follow-up visits in T_SEGUIMENTO. main reads the file
 * path from standard input, and the constructor opens the connection and wraps it in a
 * DatabaseUtil that every later query goes through. The schema step has to run before the linking
 * step, because the linking UPDATEs write the idseguimento column that the schema step adds.
 * Linking walks each patient nid from T_PACIENTE, loads that patient's seguimentos by date and
 * pairs them by position with the patient's TB treatments, and in rotation with the patient's lab
 * results for each exam.
 */
package talrolix.dnt.cleaner;

import talrolix.dnt.cleaner.dao.DatabaseUtil;
import talrolix.dnt.cleaner.helper.SystemException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

public class TalrolixDntCleaner {

    /**
     * Set only by the constructor; every query and update in the class goes through it.
     */
    private DatabaseUtil dao;
    /**
     * Name of the link column that the UPDATEs write in T_RESULTADOSLABORATORIO and
     * T_TRATAMENTOTB.
     */
    private final String COLUMN_TO_ADD = "idseguimento";
    /**
     * The linking methods pick tables by position, [0] for lab results and [1] for TB treatments,
     * so reordering this array changes which tables they update.
     */
    final String[] TABLE_NAMES = {
        "T_RESULTADOSLABORATORIO", "T_TRATAMENTOTB", "T_TRATAMENTOSEGUIMENTO", "T_ADULTO", "T_OBSERVACAOPACIENTE"
    };

    public TalrolixDntCleaner(String database) throws SystemException {

        try {
            // Loads the JDBC-ODBC bridge; if that class is absent, the ClassNotFoundException
            // lands in the second catch below.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

            String connURL = "jdbc:odbc:DRIVER={Microsoft Access Driver "
                    + "(*.mdb, *.accdb)};DBQ=";

            // The path typed by the user is appended unquoted after DBQ=, and the connection uses
            // an empty user and password.
            connURL = connURL + database;
            Connection connection = DriverManager.getConnection(connURL, "", "");
            if (connection == null) {

                System.out.println("Unable to create database connection");
            }
            dao = new DatabaseUtil(connection);
        } catch (SQLException ex) {

            // Both catches keep only the message, so callers get a SystemException without the
            // original cause or stack trace.
            throw new SystemException(ex.getMessage());
        } catch (Exception ex) {

            throw new SystemException(ex.getMessage());
        }
    }

    public static void main(String[] args) throws SystemException {

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String database = null;
        // Repeats only on an empty line. readLine returns null at end of input, which also ends
        // the loop, and if the first read throws IOException, database stays null and the loop
        // ends the same way.
        do {

            System.out.println("Enter databease file with location:");
            try {

                database = br.readLine();
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        } while ("".equals(database));
        // Input that ends before a path is given leaves nothing to open.
        if (database == null) {

            return;
        }
        System.out.println(database);
        TalrolixDntCleaner cleaner = new TalrolixDntCleaner(database);
        // Must come before linking, since the UPDATEs there set idseguimento, which this step
        // adds.
        cleaner.alterTablesToAddColumn();
        cleaner.linkSeguimentoWithOthers();
    }

    private void alterTablesToAddColumn() throws SystemException {

        for (String tableName : TABLE_NAMES) {
            //check if column to add exist
            boolean exists = false;
            // Only the column list matters here; the loop below reads the column count and names
            // from the dao right after this query, and TOP 1 keeps the fetched rows to at most
            // one.
            dao.executeQueryWithResults("SELECT TOP 1 * FROM " + tableName);
            for (int i = 0; i < dao.getColumnCount(); i++) {

                String columnName = dao.getColumnName(i);

                // A table counts as already done if it has idseguimento (except
                // T_TRATAMENTOSEGUIMENTO, where only idts counts), or idts, or, for
                // T_OBSERVACAOPACIENTE, Observacao. For example, T_ADULTO with an idts column is
                // left unaltered.
                if (columnName.equalsIgnoreCase(COLUMN_TO_ADD) && !tableName.equalsIgnoreCase("T_TRATAMENTOSEGUIMENTO")) {

                    exists = true;
                    break;
                }

                if (columnName.equalsIgnoreCase("idts")) {
                    exists = true;
                    break;
                }

                if (columnName.equalsIgnoreCase("Observacao") && tableName.equalsIgnoreCase("T_OBSERVACAOPACIENTE")) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                try {
                    //alter table tabelName add columnName
                    if (tableName.equalsIgnoreCase("T_TRATAMENTOSEGUIMENTO")) {

                        // AUTOINCREMENT(1, 1) is Access SQL for a counter that starts at 1 and
                        // steps by 1.
                        dao.executeQueryWithoutResults("ALTER TABLE " + tableName + " ADD idts "
                                + "AUTOINCREMENT(1, 1)");

                    }
                    
                    // The else branch also runs for T_TRATAMENTOSEGUIMENTO, so that table gets
                    // both idts and idseguimento, while T_OBSERVACAOPACIENTE gets only Observacao.
                    if (tableName.equalsIgnoreCase("T_OBSERVACAOPACIENTE")) {

                        dao.executeQueryWithoutResults("ALTER TABLE " + tableName + " ADD Observacao "
                                + "VARCHAR(255)");

                    } else {

                        dao.executeQueryWithoutResults("ALTER TABLE " + tableName
                                + " ADD " + COLUMN_TO_ADD + " NUMBER");
                    }
                } catch (SystemException ex) {

                    // A failure whose message is exactly "No ResultSet was produced" is let
                    // through; any other failure stops the whole run and reports only the table
                    // name.
                    if (!ex.getMessage().equals("No ResultSet was produced")) {

                        throw new SystemException("Unable to alter table " + tableName);
                    }
                }
            }
            
            // Runs on every pass, whether or not a column was added, and retypes two T_ADULTO
            // columns; each change has its own try, so an ignored failure on the first still lets
            // the second run.
            if (tableName.equalsIgnoreCase("T_ADULTO")) {

                try {

                    dao.executeQueryWithoutResults("ALTER TABLE " + tableName
                            + " ALTER COLUMN exposicaoacidental VARCHAR(255)");
                } catch (SystemException ex) {

                    if (!ex.getMessage().equals("No ResultSet was produced")) {

                        throw new SystemException("Unable to alter table " + tableName);
                    }
                }
                
                try {

                    dao.executeQueryWithoutResults("ALTER TABLE " + tableName
                            + " ALTER COLUMN dataparto DATE");
                } catch (SystemException ex) {

                    if (!ex.getMessage().equals("No ResultSet was produced")) {

                        throw new SystemException("Unable to alter table " + tableName);
                    }
                }
            }

        }
    }

    private void linkSeguimentoWithOthers() throws SystemException {

        // Every patient nid in T_PACIENTE is processed in turn; a SystemException from any update
        // ends the whole run part way through.
        List<List<Object>> patients = dao.executeQueryWithResults("SELECT T_PACIENTE.nid "
                + "FROM T_PACIENTE");

        for (List<Object> patient : patients) {

            String nid = patient.get(0).toString();

            // Seguimentos ordered oldest first; both linking methods index into this list by
            // position, so index 0 is the earliest visit.
            List<List<Object>> seguimentos = dao.executeQueryWithResults(
                    "SELECT T_SEGUIMENTO.idseguimento, T_SEGUIMENTO.dataseguimento "
                    + "FROM T_SEGUIMENTO "
                    + "WHERE T_SEGUIMENTO.nid = " + dao.cast(nid) + " "
                    + "ORDER BY  T_SEGUIMENTO.dataseguimento");

            String[] EXAMS = {
                "Albumina", "ALT", "Amylase", "Áscaris", "Baciloscopia",
                "Bacteriologia Fezes", "Bilirrubina C", "Bilirrubina T", "Carga viral",
                "CD4", "Células epiteliais", "Cilindros", "Creatinina", "DTS", "E",
                "E. Hystolítica", "Ecografia", "Eritrograma", "Fosfatase Alcalina",
                "Giardia", "GLC", "Globulinas", "Hemoglobina", "Hemoglobina (HB)",
                "HTC", "IgG anti-HIV", "K", "L", "LCR patalógico", "LDH", "Leucocitos",
                "Leucograma", "Linfocios(g/dl)", "N", "Na", "Neutrofilos(l/mm)", "Outros",
                "Paracentese", "PCR", "Piócitos", "Plaquetas", "Plasmodium", "PLQ",
                "Proteínas Totais", "Radiografia", "RX TÓRAX", "Strongiloides", "Toracentese",
                "Trichuria", "Ureia", "VGM", "VS"
            };

            // Each exam code is linked on its own, so the rotation over seguimentos restarts at
            // the first visit for every exam.
            for (String exam : EXAMS) {

                linkWithResultadoLaboratorio(seguimentos, nid, exam);
            }

            linkWithTratamentoTb(seguimentos, nid);
        }
    }

    private void linkWithTratamentoTb(List<List<Object>> seguimentos, String nid) throws SystemException {

        Object data = null;

        try {

            // TB treatment dates for this patient, oldest first, so they line up with the
            // seguimentos list.
            List<List<Object>> tratamentostb = dao.executeQueryWithResults(
                    "SELECT " + TABLE_NAMES[1] + ".data "
                    + "FROM " + TABLE_NAMES[1] + " "
                    + "WHERE " + TABLE_NAMES[1] + ".nid = " + dao.cast(nid) + " "
                    + "ORDER BY " + TABLE_NAMES[1] + ".data");

            // The i-th treatment by date gets the i-th seguimento by date. With more treatments
            // than seguimentos, get(i) throws; for example, 3 treatments and 2 seguimentos stop on
            // the third, which is reported below and left unlinked with the rest of the patient's.
            for (int i = 0; i < tratamentostb.size(); i++) {

                data = tratamentostb.get(i).get(0);

                try {

                    // The WHERE matches on date and nid, so all rows sharing a date are set each
                    // time: two treatments on one date are both set to seguimento i, then both
                    // overwritten with seguimento i+1.
                    dao.executeQueryWithoutResults(
                            "UPDATE " + TABLE_NAMES[1] + " SET " + TABLE_NAMES[1] + "." + COLUMN_TO_ADD
                            + " = " + seguimentos.get(i).get(0)
                            + " WHERE " + TABLE_NAMES[1] + "." + "data"
                            + " = " + dao.cast(data) + " AND  " + TABLE_NAMES[1] + "."
                            + "nid = " + dao.cast(nid));

                } catch (SystemException ex) {

                    if (!ex.getMessage().equals("No ResultSet was produced")) {

                        throw new SystemException("Unable to update " + COLUMN_TO_ADD
                                + " for " + TABLE_NAMES[1] + " with nid = " + nid);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {

            // data holds the treatment date reached when the index ran past the seguimentos, and
            // the caller carries on with the next patient.
            System.err.println("An error accured while uppdating t_tratamentotb in record with nid = " + nid + " and data = " + data);
        }
    }

    private void linkWithResultadoLaboratorio(List<List<Object>> seguimentos, String nid, String exam) throws SystemException {

        Object data = null;

        try {

            // Result ids for one patient and exam code, oldest result first.
            List<List<Object>> resultados = dao.executeQueryWithResults(
                    "SELECT " + TABLE_NAMES[0] + ".idresultado "
                    + "FROM " + TABLE_NAMES[0] + " "
                    + "WHERE " + TABLE_NAMES[0] + ".nid = " + dao.cast(nid) + " "
                    + "AND " + TABLE_NAMES[0] + ".codexame = " + dao.cast(exam) + " "
                    + "ORDER BY " + TABLE_NAMES[0] + ".dataresultado");

            // Results are dealt out to seguimentos in rotation: with 5 results and 2 seguimentos,
            // the indexes go 0, 1, 0, 1, 0.
            int seguimentoIndex = 0;

            for (List<Object> resultado : resultados) {

                // With no seguimentos, size is 0, so the index resets to 0 and get(0) throws. That
                // is reported below, the exam's results stay unlinked and the run goes on.
                if (seguimentoIndex == seguimentos.size()) {

                    seguimentoIndex = 0;
                }

                data = resultado.get(0);

                try {

                    // Keyed by idresultado, so each UPDATE touches a single result row.
                    dao.executeQueryWithoutResults(
                            "UPDATE " + TABLE_NAMES[0] + " SET " + TABLE_NAMES[0] + "." + COLUMN_TO_ADD
                            + " = " + seguimentos.get(seguimentoIndex).get(0)
                            + " WHERE " + TABLE_NAMES[0] + "." + "idresultado"
                            + " = " + dao.cast(data));
                } catch (SystemException ex) {

                    if (!ex.getMessage().equals("No ResultSet was produced")) {

                        throw new SystemException("Unable to update " + COLUMN_TO_ADD
                                + " for " + TABLE_NAMES[0] + " with nid = " + nid);
                    }
                }

                seguimentoIndex++;
            }
        } catch (IndexOutOfBoundsException ex) {

            // data is the idresultado of the row being linked when the index failed; the caller
            // then moves on to the next exam code.
            System.err.println("An error accured while uppdating t_resultadoslaboratorio in record with nid = " + nid + ", codexame = " + exam + " and idresultado = " + data);
        }
    }
}
