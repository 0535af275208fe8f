package hr.selsano.optimacentrix.mish;

import static hr.selsano.optimacentrix.Support.await;
import static hr.selsano.optimacentrix.Support.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.optimacentrix.Support;

import java.math.BigDecimal;
import java.sql.Connection;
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

    static void dispatch(String calling, int seconds, double amount) {
        Date stop = new Date();
        dispatcher.dispatchMessageToQueue(new Vector<Object>(Arrays.asList("1", calling, "0981234567",
                new Date(stop.getTime() - 1000L * seconds), stop, seconds, amount)));
    }

    static void awaitLog(String message) throws Exception {
        await(message, () -> log.stream().anyMatch(m -> m.startsWith(message)));
    }

    @Test
    void callIsStoredUnderTheCallingNumberAfterTheSiteIdRule() throws Exception {
        // aoc-site-id 51 gives way to object-prefix 01.
        dispatch("512101", 65, 3.2);
        awaitLog("Razgovor je spremljen");
        assertEquals(new BigDecimal("3.20"), value(conn, "SELECT IZNOS FROM TTCO_RAZGOVORI WHERE POZIVATELJ='012101'"));
    }

    @Test
    void callsThatAreZeroOrFromAnUnknownNumberAreNotStored() throws Exception {
        dispatch("512102", 0, 0);
        awaitLog("Razgovor nije spremljen jer su mu i trajanje i iznos 0 (nula)");
        dispatch("519999", 30, 1.5);
        awaitLog("Nije uspjelo spremanje razgovora, greška: ");
        assertEquals(0L, value(conn, "SELECT COUNT(*) FROM TTCO_RAZGOVORI WHERE POZIVATELJ IN ('012102', '019999')"));
    }
}
