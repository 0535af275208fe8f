/*
 * Puts call records straight on an OracleCdrDispatcher's queue with dispatchMessageToQueue and
 * checks, through the database and the captured log messages, what it stored. Each record is a
 * Vector in the order id, calling, called, start, stop, seconds and amount, the same as
 * AocServer's getCDRs rows. One dispatcher on the "cdr" database serves most tests, and one test
 * starts a second dispatcher on a "late" database that does not exist yet.
 */
package hr.selsano.optimacentrix.mish;

import static hr.selsano.optimacentrix.Support.await;
import static hr.selsano.optimacentrix.Support.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.optimacentrix.Support;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Storing a call through UPISI_RAZGOVOR, with the dispatcher built as Main builds it. */
class OracleCdrDispatcherTest {

    static final Logger logger = Logger.getLogger("OracleCdrDispatcherTest");
    static List<String> log;
    static Connection conn;
    static OracleCdrDispatcher dispatcher;

    @BeforeAll
    static void start() throws Exception {
        log = Support.capture(logger);
        Properties properties = Support.properties("cdr");
        conn = Support.mish(properties);
        dispatcher = new OracleCdrDispatcher(properties, logger);
        dispatcher.start();
    }

    @AfterAll
    static void stop() throws Exception {
        dispatcher.interrupt();
        conn.close();
    }

    static void dispatch(OracleCdrDispatcher dispatcher, String calling, int seconds, double amount) {
        // A fixed stop time, with start that many seconds earlier: with 65 s, 14:35:20 becomes
        // 14:34:15.
        Date stop = new Date(Timestamp.valueOf("2026-12-17 14:35:20").getTime());
        dispatcher.dispatchMessageToQueue(new Vector<Object>(Arrays.asList("1", calling, "0981234567",
                new Date(stop.getTime() - 1000L * seconds), stop, seconds, amount)));
    }

    static void awaitLog(String message) throws Exception {
        // Any message logged since start() counts, including ones from earlier tests.
        await(message, () -> log.stream().anyMatch(m -> m.startsWith(message)));
    }

    @Test
    void callIsStoredUnderTheCallingNumberAfterTheSiteIdRule() throws Exception {
        // aoc-site-id 51 gives way to object-prefix 01.
        dispatch(dispatcher, "512101", 65, 3.2);
        awaitLog("Razgovor je spremljen");
        // BigDecimal equality includes scale, so the stored amount must come back as 3.20 and not
        // as 3.2.
        assertEquals(new BigDecimal("3.20"), value(conn, "SELECT IZNOS FROM TTCO_RAZGOVORI WHERE POZIVATELJ='012101'"));
        assertEquals(Timestamp.valueOf("2026-12-17 14:34:15"), value(conn, "SELECT POCETAK FROM TTCO_RAZGOVORI WHERE POZIVATELJ='012101'"));
        assertEquals(Timestamp.valueOf("2026-12-17 14:35:20"), value(conn, "SELECT KRAJ FROM TTCO_RAZGOVORI WHERE POZIVATELJ='012101'"));
    }

    @Test
    void callTakenWhileTheDatabaseIsUnreachableIsStoredOnceItIsBack() throws Exception {
        Properties properties = Support.properties("late");
        Properties unreachable = (Properties) properties.clone();
        // IFEXISTS=TRUE makes the first connection fail, because the "late" database has not been
        // created yet.
        unreachable.setProperty("jdbc-url", "jdbc:mish:h2:mem:late;IFEXISTS=TRUE");
        OracleCdrDispatcher late = new OracleCdrDispatcher(unreachable, logger);
        late.start();
        dispatch(late, "512103", 30, 1.5);
        awaitLog("Nije uspjelo povezivanje s bazom: ");
        // Creating the database here lets the dispatcher's next attempt succeed.
        try (Connection lateConn = Support.mish(properties)) {
            // The dispatcher tries again 30 s after the failure.
            Thread.sleep(15000);
            await("the call in TTCO_RAZGOVORI", () -> value(lateConn, "SELECT IZNOS FROM TTCO_RAZGOVORI") != null);
        } finally {
            late.interrupt();
        }
    }

    @Test
    void callsThatAreZeroOrFromAnUnknownNumberAreNotStored() throws Exception {
        // Both duration and amount are 0, so the dispatcher skips the call.
        dispatch(dispatcher, "512102", 0, 0);
        awaitLog("Razgovor nije spremljen jer su mu i trajanje i iznos 0 (nula)");
        // 519999 becomes 019999, a number the database lacks, so storing it fails.
        dispatch(dispatcher, "519999", 30, 1.5);
        awaitLog("Nije uspjelo spremanje razgovora, greška: ");
        assertEquals(0L, value(conn, "SELECT COUNT(*) FROM TTCO_RAZGOVORI WHERE POZIVATELJ IN ('012102', '019999')"));
    }
}
