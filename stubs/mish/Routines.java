// Stand-in for the misH database (an Oracle server): the two stored routines that the service
// calls, as H2 aliases created by mish.sql.
package mish;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class Routines {

    /** PRA_ZMP_ZAJ.VRIJEDNOST_PARAMETRA: the stored value of a parameter, null if there is none. */
    public static String vrijednostParametra(Connection conn, String sifra) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT VRIJEDNOST FROM SZMP_PARAMETRI WHERE SIFRA=?")) {
            stmt.setString(1, sifra);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * PRA_REC_TCO_IUD.UPISI_RAZGOVOR: records a call against the calling phone. H2 hands the OUT
     * parameters 7 to 11 back as the columns of the same index of the one row returned: call id,
     * amount, error code, error text and status (1 recorded, 0 not).
     */
    public static ResultSet upisiRazgovor(Connection conn, String pozivatelj, String pozvani, Timestamp pocetak,
            Timestamp kraj, Integer trajanje, Double iznos, Long outId, Double outIznos, String outSifraGreske,
            String outGreska, Integer outOznaka) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        String[] names = { "P1", "P2", "P3", "P4", "P5", "P6", "SIFRA_RAZGOVORA", "IZNOS", "SIFRA_GRESKE", "GRESKA", "OZNAKA" };
        int[] types = { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.INTEGER, Types.DOUBLE,
                Types.BIGINT, Types.DOUBLE, Types.VARCHAR, Types.VARCHAR, Types.INTEGER };
        for (int i = 0; i < names.length; i++) {
            result.addColumn(names[i], types[i], 20, 0);
        }
        // H2 calls the routine once with this URL when it prepares the call, to learn the columns.
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            return result;
        }
        Long telefon = null;
        try (PreparedStatement stmt = conn.prepareStatement("SELECT ID FROM MTCO_TELEFONI WHERE BROJ=?")) {
            stmt.setString(1, pozivatelj);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                telefon = rs.getLong(1);
            }
        }
        if (telefon == null) {
            result.addRow(pozivatelj, pozvani, pocetak, kraj, trajanje, iznos, null, null, "TEL-01",
                    "Nepoznati telefon " + pozivatelj, 0);
            return result;
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO TTCO_RAZGOVORI (TCOTEL_ID, POZIVATELJ, POZVANI, POCETAK, KRAJ, IZNOS) VALUES (?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, telefon);
            stmt.setString(2, pozivatelj);
            stmt.setString(3, pozvani);
            stmt.setTimestamp(4, pocetak);
            stmt.setTimestamp(5, kraj);
            stmt.setObject(6, iznos);
            stmt.executeUpdate();
            ResultSet keys = stmt.getGeneratedKeys();
            keys.next();
            result.addRow(pozivatelj, pozvani, pocetak, kraj, trajanje, iznos, keys.getLong(1), iznos, null, null, 1);
            return result;
        }
    }
}
