/*
 * Helpers shared by the tests: the shipped optimacentrix.properties read from the working
 * directory with its jdbc-url replaced, a misH database built from the schema script, single-value
 * queries and updates, polling with a deadline, and capture of a logger's messages. The database
 * name passed to properties() selects a separate in-memory database, and mish() then creates its
 * tables.
 */
package hr.selsano.optimacentrix;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

/** What the tests share: the shipped settings, a misH database made from the shipped script, polling. */
public final class Support {

    private Support() {
    }

    /** optimacentrix.properties as shipped, pointed at a new in-memory misH database of that name. */
    public static Properties properties(String database) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("optimacentrix.properties")) {
            properties.load(in);
        }
        // e.g. "jobs" gives jdbc:mish:h2:mem:jobs;DB_CLOSE_DELAY=-1. DB_CLOSE_DELAY=-1 keeps the
        // database for as long as the JVM runs, so later connections see the schema.
        properties.setProperty("jdbc-url", "jdbc:mish:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        return properties;
    }

    /** Creates the database of properties(database) from stubs/mish/mish.sql and connects to it. */
    public static Connection mish(Properties properties) throws Exception {
        Connection conn = DriverManager.getConnection(properties.getProperty("jdbc-url"),
                properties.getProperty("jdbc-username"), properties.getProperty("jdbc-password"));
        try (FileReader script = new FileReader("stubs/mish/mish.sql")) {
            // Runs the script on every call, on the database the URL names.
            RunScript.execute(conn, script);
        }
        return conn;
    }

    /** The first column of the first row. */
    public static Object value(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(conn, sql, params)) {
            ResultSet rs = stmt.executeQuery();
            // Both a query with no rows and a NULL first column give null, which the await
            // conditions rely on.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static int update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(conn, sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1.
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    /** Polls every 50 ms for at most 20 seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked at least once. An exception it throws ends the wait at once,
        // and the deadline is checked only after a false result.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Not seen in 20 s: " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A logger at FINE whose messages the test reads. */
    public static List<String> capture(Logger logger) {
        // Worker threads add while the test reads or streams the list, which CopyOnWriteArrayList
        // allows without locking.
        List<String> messages = new CopyOnWriteArrayList<>();
        // FINE lets the service's detail messages reach the handler. Records still go to the
        // parent handlers as well.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the raw message is kept, without its parameters filled in.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }
}
