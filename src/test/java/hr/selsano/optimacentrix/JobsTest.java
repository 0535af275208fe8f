/*
 * Runs the service's workers together, as the service wires them, against an AocServer on a free
 * loopback port and an in-memory misH database named "jobs". The CDR receiver hands calls to the
 * CDR dispatcher, and the request receiver passes requests to a RequestDispatcher. Each test
 * drives a job by adding rows to TTCO_ZAHTJEVI or calls to the exchange, then polls with
 * Support.await, because the workers act on their own threads. All tests share the one connection,
 * exchange and set of workers from start(), and rows are not reset between tests, so the tests
 * keep to separate phones.
 */
package hr.selsano.optimacentrix;

import static hr.selsano.optimacentrix.Support.await;
import static hr.selsano.optimacentrix.Support.update;
import static hr.selsano.optimacentrix.Support.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import aoc.AocServer;
import hr.selsano.optimacentrix.mish.OracleCdrDispatcher;
import hr.selsano.optimacentrix.mish.OracleRequestReceiver;
import hr.selsano.optimacentrix.optima.CdrReceiver;
import hr.selsano.optimacentrix.optima.RequestDispatcher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every job end to end: the service's workers wired as Main wires them, against both stand-ins on 127.0.0.1. */
class JobsTest {

    static final Logger logger = Logger.getLogger("JobsTest");
    /**
     * A logger of its own for the request side, so reqLog holds only request messages and a test
     * can count the exchange polls among them.
     */
    static final Logger loggerReq = Logger.getLogger("JobsTest Req");
    /**
     * Filled by Support.capture from the workers' threads and read by the test thread while they
     * run.
     */
    static List<String> reqLog;
    static AocServer aoc;
    static Connection conn;
    static OracleCdrDispatcher dispatcher;
    static CdrReceiver receiver;
    static OracleRequestReceiver reqReceiver;

    @BeforeAll
    static void start() throws Exception {
        Properties properties = Support.properties("jobs");
        properties.setProperty("aoc-server-address", "127.0.0.1");
        // Short waits, so that each request and wake-up result is handled well inside await's 20
        // s: 0.01 minutes is 0.6 s.
        properties.setProperty("aoc-before-request-wait-seconds", "1");
        properties.setProperty("aoc-before-status-wait-minutes", "0.01");
        properties.setProperty("cdr-log-file", "target/cdr.log");
        // Stand-in and service share the JVM's one default SSL context: set it up before either uses it.
        for (String store : new String[] { "keyStore", "trustStore" }) {
            // Key store and trust store name the same file, so the service's HTTPS client trusts
            // the certificate that the exchange's server socket presents from it.
            System.setProperty("javax.net.ssl." + store, properties.getProperty("keystore-file"));
            System.setProperty("javax.net.ssl." + store + "Password", properties.getProperty("keystore-password"));
        }
        // Port 0 asks the OS for any free loopback port. The socket closes at the end of the try,
        // which leaves that port free for AocServer to bind.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            properties.setProperty("aoc-server-port", Integer.toString(free.getLocalPort()));
        }
        // The constructor registers each of these numbers with its outside line barred (false).
        aoc = new AocServer(Integer.parseInt(properties.getProperty("aoc-server-port")),
                Arrays.asList("2101", "2102", "2103", "2104"));
        aoc.start();
        // The schema exists before any worker is built. DB_CLOSE_DELAY=-1 in the URL keeps the
        // in-memory database alive for the workers' own connections, which open it by the same
        // URL.
        conn = Support.mish(properties);
        // Both loggers are captured before the workers start, so no early message is missed.
        reqLog = Support.capture(loggerReq);
        Support.capture(logger);

        dispatcher = new OracleCdrDispatcher(properties, logger);
        receiver = new CdrReceiver(properties, dispatcher, logger);
        reqReceiver = new OracleRequestReceiver(new RequestDispatcher(properties, loggerReq), properties, loggerReq);
        dispatcher.start();
        receiver.start();
        reqReceiver.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // interrupt() only signals the worker threads and does not wait for them. The exchange and
        // the connection then close under them.
        reqReceiver.interrupt();
        receiver.interrupt();
        dispatcher.interrupt();
        aoc.shutdown();
        conn.close();
    }

    /** A request row for the phone, with the message of that code; returns its id. */
    static long request(long phone, String message, Date date, Time time) throws Exception {
        // The id comes back from the insert itself: the service may have served and deleted the row already.
        return (Long) value(conn, "SELECT ID FROM FINAL TABLE (INSERT INTO TTCO_ZAHTJEVI (TCOTEL_ID, TCOVPOR_ID, TCOKLA_ID, "
                + "DAT_BUDJENJA, SAT_BUDJENJA) VALUES (?, (SELECT ID FROM STCO_VPORUKA WHERE SIFRA=?), 1, ?, ?))",
                phone, message, date, time);
    }

    /**
     * The service deletes a request once it has handled it, so an absent row is the only sign of
     * completion here; await fails after 20 s.
     */
    static void awaitDone(long request) throws Exception {
        await("request " + request + " deleted",
                () -> value(conn, "SELECT ID FROM TTCO_ZAHTJEVI WHERE ID=?", request) == null);
    }

    /** The answers to the phone under the message of that code. */
    static long answers(long phone, String message) throws Exception {
        // COUNT(*) comes back as a Long from H2; e.g. one wake-up confirmation for phone 3 under
        // code "14" gives 1.
        return (Long) value(conn, "SELECT COUNT(*) FROM TTCO_ODGOVORI o JOIN STCO_VPORUKA p ON p.ID=o.TCOVPOR_ID "
                + "WHERE o.TCOTEL_ID=? AND p.SIFRA=?", phone, message);
    }

    /**
     * Only answers under message code '22' are read, with STCO_VTC_VODG turning the answer's
     * TCOVODG_ID into its code. It gives null until such an answer exists, and only the first row
     * if there are several.
     */
    static Object resultCode(long phone) throws Exception {
        return value(conn, "SELECT v.SIFRA FROM TTCO_ODGOVORI o JOIN STCO_VPORUKA p ON p.ID=o.TCOVPOR_ID "
                + "JOIN STCO_VTC_VODG v ON v.TCOVODG_ID=o.TCOVODG_ID WHERE o.TCOTEL_ID=? AND p.SIFRA='22'", phone);
    }

    static long phone(String number) throws Exception {
        // Inserts the number and reads back its generated id by BROJ. The tests give each number
        // only once.
        update(conn, "INSERT INTO MTCO_TELEFONI (BROJ) VALUES (?)", number);
        return (Long) value(conn, "SELECT ID FROM MTCO_TELEFONI WHERE BROJ=?", number);
    }

    /** A wake-up request whose time came a minute ago. */
    static long dueRequest(long phone) throws Exception {
        // Date and time come from one moment, so the pair stays consistent across midnight: at
        // 00:00:30 it gives yesterday's date with 23:59:30.
        LocalDateTime due = LocalDateTime.now().minusMinutes(1).withNano(0);
        return request(phone, "64", Date.valueOf(due.toLocalDate()), Time.valueOf(due.toLocalTime()));
    }

    @Test
    void callRecordIsStored() throws Exception {
        // Exchange caller 512102 is stored as 012102, because site id 51 gives way to object
        // prefix 01 (see OracleCdrDispatcherTest).
        aoc.addCall("512102", "0981234567", 40, 2.5);
        await("the call in TTCO_RAZGOVORI",
                () -> value(conn, "SELECT IZNOS FROM TTCO_RAZGOVORI WHERE POZIVATELJ='012102'") != null);
    }

    @Test
    void wakeUpIsSetAndCancelled() throws Exception {
        // A time tomorrow is not yet due, so getSiteTaskInfo does not report the task while this
        // test runs. Phone 3 is exchange number 2103.
        awaitDone(request(3, "64", Date.valueOf(LocalDate.now().plusDays(1)), Time.valueOf("07:00:00")));
        // A set wake-up (64) is answered under code 14, and a cancel (65) under code 15.
        assertEquals(1, answers(3, "14"));
        assertEquals(1, aoc.tasks.get("2103").size());
        awaitDone(request(3, "65", null, null));
        assertEquals(1, answers(3, "15"));
        // deleteTask removes the number's whole task list, so the key is gone rather than empty.
        assertNull(aoc.tasks.get("2103"));
    }

    @Test
    void outsideLineIsAllowedAndBarredAndOtherRequestsAreDropped() throws Exception {
        // Codes 66 and 63 send checkIn (line allowed) and 67 sends checkOut (line barred).
        awaitDone(request(1, "66", null, null));
        assertEquals(true, aoc.phones.get("2101"));
        awaitDone(request(1, "67", null, null));
        assertEquals(false, aoc.phones.get("2101"));
        awaitDone(request(1, "63", null, null));
        assertEquals(true, aoc.phones.get("2101"));
        // Class 2 bars the outside line; a class or message that misH lacks holds up no later request.
        update(conn, "INSERT INTO TTCO_ZAHTJEVI (TCOTEL_ID, TCOVPOR_ID, TCOKLA_ID) VALUES (1, 4, 2), (1, 4, 9)");
        // Awaiting a later request shows that the two rows inserted above were taken and removed
        // first. The class 2 row is what left the line barred again.
        awaitDone(request(1, "none", null, null));
        assertEquals(false, aoc.phones.get("2101"));
        // Only the deletion of this request is checked.
        awaitDone(request(1, "22", null, null));
    }

    @Test
    void wakeUpResultIsStoredOnce() throws Exception {
        // Locks the exchange, because its execute method is synchronized and reads these HashMaps
        // on the server's threads.
        synchronized (aoc) {
            aoc.outcomes.put("2102", "NO ANSWER");
        }
        awaitDone(dueRequest(2));
        await("the result", () -> resultCode(2) != null);
        // The NO ANSWER status is stored as code 23.
        assertEquals("23", resultCode(2));
        // The exchange reports a due task in every getSiteTaskInfo reply. After two more polls,
        // the single answer shows that a repeated report is not stored again.
        int fetches = reqLog.size();
        await("two more fetches", () -> reqLog.subList(fetches, reqLog.size()).stream()
                .filter(m -> m.startsWith("ot.hospitality.wakeup.getSiteTaskInfo")).count() >= 2);
        assertEquals(1, answers(2, "22"));
    }

    @Test
    void wakeUpStatusWordsMapToTheirCodes() throws Exception {
        // Numbers 4101 to 4103 are not among the exchange's starting numbers, so they are added
        // below for addTask to accept them.
        long busy = phone("014101"), failed = phone("014102"), error = phone("014103");
        synchronized (aoc) {
            aoc.phones.put("4101", false);
            aoc.phones.put("4102", false);
            aoc.phones.put("4103", false);
            aoc.outcomes.put("4101", "USER BUSY");
            aoc.outcomes.put("4102", "CALL FAIL: line down");
            aoc.outcomes.put("4103", "ERROR");
        }
        for (long phone : new long[] { busy, failed, error }) {
            // These requests are not awaited on their own; the results below come only after they
            // are handled.
            dueRequest(phone);
        }
        await("three results", () -> resultCode(busy) != null && resultCode(failed) != null && resultCode(error) != null);
        // USER BUSY gives 22. Both a CALL FAIL, which the exchange reports as INFO with the
        // failure in the text, and ERROR give 24.
        assertEquals("22", resultCode(busy));
        assertEquals("24", resultCode(failed));
        assertEquals("24", resultCode(error));
    }

    @Test
    void nonOkReplyLeavesNoAnswer() throws Exception {
        // The exchange does not know 9999, so addTask answers UNKNOWN. The request is still
        // deleted, but no confirmation is written.
        long unknown = phone("019999");
        awaitDone(request(unknown, "64", Date.valueOf(LocalDate.now().plusDays(1)), Time.valueOf("07:00:00")));
        assertEquals(0, answers(unknown, "14"));
    }

    @Test
    void numberWithoutThePrefixIsPassedOver() throws Exception {
        // 9104 does not start with the object prefix 01, "0" is shorter than it, and phone id 999
        // has no row.
        long other = request(phone("9104"), "66", null, null);
        // Also a number shorter than the prefix, and a phone that misH lacks.
        request(phone("0"), "66", null, null);
        request(999, "66", null, null);
        // Awaiting this valid request shows that the three before it were passed over, not merely
        // not yet reached.
        awaitDone(request(phone("012104"), "66", null, null));
        // Ids grow, so the rows from "other" onward are exactly the three that were passed over
        // and left in place.
        assertEquals(3L, value(conn, "SELECT COUNT(*) FROM TTCO_ZAHTJEVI WHERE ID>=?", other));
        // Removes the leftovers so that later tests do not see them.
        update(conn, "DELETE FROM TTCO_ZAHTJEVI WHERE ID>=?", other);
    }
}
