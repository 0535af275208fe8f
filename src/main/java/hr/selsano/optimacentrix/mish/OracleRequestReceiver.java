/*
 * Runs a background thread that repeatedly reads the first pending request row from an Oracle
 * table, passes it to the RequestDispatcher over an XML-RPC client, records answers for some
 * message codes, and deletes the row. dbOpen creates the connection and every prepared statement
 * the other methods share, so it must run before getRequest, saveWakeUpAnswer, saveWakeUpStatus or
 * deleteRequest; run calls it whenever the connection is null, closed or no longer valid. When no
 * request qualifies, run periodically asks the dispatcher for wake-up statuses and stores each
 * through saveWakeUpStatus.
 */
package hr.selsano.optimacentrix.mish;

import hr.selsano.optimacentrix.optima.RequestDispatcher;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleDriver;

import org.apache.xmlrpc.secure.SecureXmlRpcClient;

/**
 * Thread that polls the database for incoming requests until interrupted and
 * passes them on to the dispatcher.
 */
public class OracleRequestReceiver extends Thread {
  protected Vector packetQueue = new Vector();

  /*
   * MISH Baza podataka
   */
  Connection mishConn = null;
  RequestDispatcher reqDispatcher = null;
  /**
   * Added to phone numbers when looking them up and stripped from numbers read with requests; when
   * empty, numbers are used as stored and every request row qualifies.
   */
  private String dbPrefix = null;
  private String dbUrl = null;
  private String dbUser = null;
  private String dbPassword = null;
  private String aocSiteID = null;

  /*
   * Predpripremljeni upiti
   */
  private CallableStatement stmtGetZmpParam = null; // Vrijednost parametra
  /**
   * Each statement below stays null until dbOpen and is replaced on every reopen; parameters
   * persist between executions, so each method sets all of them before executing.
   */
  private PreparedStatement stmtGetTcoZah = null; // Zahtjevi
  private PreparedStatement stmtGetVtc = null; // ID iz STCO_VTC po sifri
  private PreparedStatement stmtDelTcoZah = null; // Brisanje obradjenog zahtjeva
  private PreparedStatement stmtGetTelefon = null; // Dohvat telefonskih brojeva
  private PreparedStatement stmtCheckTcoOdgovori = null; // Provjera postoji li odgovor
  private PreparedStatement stmtInsTcoOdgovori = null; // Upis odgovora
  private PreparedStatement stmtGetStcoVPor = null; // Dohvat vrste poruke po sifri
  private PreparedStatement stmtGetStcoVOdg = null; // Dohvat vrste odgovora
  private PreparedStatement stmtGetTcoIDs = null; // Dohvat podataka o telefonu po broju

  Logger logger = null;
  /**
   * Used only to format the wake-up date and time in log lines written from run.
   */
  SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy ");
  SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

  /**
   * Minutes between two fetches of wake-up statuses.
   */
  float statusWaitTime = 30;
  
  /**
   * Reads the database settings and registers the Oracle JDBC driver but opens no connection; run
   * opens it on its first pass. A missing object-prefix means no prefix, and a non-numeric
   * aoc-before-status-wait-minutes throws NumberFormatException here.
   */
  public OracleRequestReceiver(RequestDispatcher dispatcher, Properties properties, Logger parentLogger) throws SQLException   {
    reqDispatcher = dispatcher;
    logger = parentLogger;

    /*
     * Read configuration properties
     */
    dbPrefix = properties.getProperty("object-prefix", "");
    dbUrl = properties.getProperty("jdbc-url");
    dbUser = properties.getProperty("jdbc-username", "sustav");
    dbPassword = properties.getProperty("jdbc-password", "PASSWORD_PLACEHOLDER");

    // Fractions are allowed: 0.5 makes run fetch statuses once more than 30 seconds have passed
    // without a qualifying request.
    statusWaitTime =  Float.parseFloat (properties.getProperty("aoc-before-status-wait-minutes", "30"));

    logger.fine("Povezivanje s bazom");
    DriverManager.registerDriver(new OracleDriver());
  }

  /**
   * Opens a new connection in auto-commit mode, so each delete and insert is committed as it
   * executes, and prepares all statements on it.
   */
  protected void dbOpen() throws SQLException {
    mishConn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
    mishConn.setAutoCommit(true);
    // The result, registered as VARCHAR in position 1, is used by getRequest and saveWakeUpStatus
    // as the SIFRA to look up in STCO_VTC.
    stmtGetZmpParam = mishConn.prepareCall("{? = call PRA_ZMP_ZAJ.VRIJEDNOST_PARAMETRA(?)}");
    // The (+) markers are Oracle outer joins, so a request is returned even without a matching
    // message, phone or class row, with those columns null; the bound id limits class rows to one
    // STCO_VTC entry. Rows come by DATUM, then PRIORITET, then ID.
    stmtGetTcoZah = mishConn
        .prepareStatement("SELECT zah.ID,zah.PRIORITET,zah.TCOTEL_ID,tel.broj,zah.TCOKLA_ID,kla.SIFRA,zah.DAT_BUDJENJA,zah.SAT_BUDJENJA,zah.BR_POKUSAJA,zah.BR_ODGOVORA,por.SIFRA FROM TTCO_ZAHTJEVI zah,STCO_VPORUKA por,MTCO_TELEFONI tel,STCO_VTC_KLA kla WHERE por.id (+)= zah.TCOVPOR_ID AND tel.id (+)= zah.tcotel_id AND kla.TCOKLA_id (+)= zah.TCOKLA_ID AND kla.TCOVTC_ID (+) = ? ORDER BY zah.DATUM,zah.PRIORITET,zah.ID");
    stmtGetVtc = mishConn.prepareStatement("SELECT ID FROM STCO_VTC WHERE SIFRA=?");
    stmtGetTelefon = mishConn.prepareStatement("SELECT BROJ FROM MTCO_TELEFONI");
    stmtDelTcoZah = mishConn.prepareStatement("DELETE FROM TTCO_ZAHTJEVI WHERE ID=?");
    stmtGetStcoVPor = mishConn.prepareStatement("SELECT ID FROM STCO_VPORUKA WHERE SIFRA=?");
    stmtGetStcoVOdg = mishConn.prepareStatement("SELECT v.ID FROM STCO_VTC_VODG o,STCO_VODGOVORA v WHERE o.SIFRA=? AND o.TCOVTC_ID=? AND v.id = o.TCOVODG_ID");
    stmtGetTcoIDs = mishConn.prepareStatement("SELECT id,sj_id,tcopro_id,tcovtel_id FROM MTCO_TELEFONI WHERE BROJ=?");
    
    // Compares every column the insert writes except DATUM, so an equal answer stored on another
    // day still counts as present.
    stmtCheckTcoOdgovori =
        mishConn
            .prepareStatement("SELECT COUNT(*) FROM  TTCO_ODGOVORI WHERE TCOVPOR_ID=? AND TCOTEL_ID=? AND TCOVODG_ID=? AND DAT_BUDJENJA=? AND SAT_BUDJENJA=?");
    stmtInsTcoOdgovori =
        mishConn
            .prepareStatement("INSERT INTO TTCO_ODGOVORI (TCOVPOR_ID,TCOTEL_ID,TCOVODG_ID,DATUM,DAT_BUDJENJA,SAT_BUDJENJA)VALUES (?,?,?,?,?,?)");
  }

  /**
   * One request row as read by getRequest; id is the row run deletes after handling, and poruka
   * and klasa are codes that run compares as strings.
   */
  private class REQUEST {
    Long id;
    String poruka;
    String broj;
    String klasa;
    Date datumBudjenja;
    Date vrijemeBudjenja;
  }

  /**
   * Removes the handled row; with auto-commit the delete is permanent as soon as it executes.
   */
  protected void deleteRequest(Long id) throws SQLException {
    stmtDelTcoZah.setLong(1, id.longValue());
    stmtDelTcoZah.executeUpdate();
  }

  /**
   * Inserts an answer row for the phone with the given number and message code, leaving the
   * answer-kind column null and stamping the current date into DATUM. Returns without writing when
   * no phone row matches the prefixed number or the count query reports a match. run passes null
   * date and time for code 65, which are stored as nulls.
   */
  protected void saveWakeUpAnswer(String broj, String poruka, Date datum, Date vrijeme) throws SQLException {
    stmtGetStcoVPor.setString(1, poruka);
    ResultSet rsStcoVPor = stmtGetStcoVPor.executeQuery();
    rsStcoVPor.next();

    // getRequest strips dbPrefix, so it is added back here: with prefix "9" and number "1234" the
    // lookup uses "91234".
    stmtGetTcoIDs.setString(1, dbPrefix + broj);
    ResultSet rsTcoIDs = stmtGetTcoIDs.executeQuery();
    if (!rsTcoIDs.next())
      return;

    stmtCheckTcoOdgovori.setObject(1, rsStcoVPor.getObject(1));
    stmtCheckTcoOdgovori.setObject(2, rsTcoIDs.getObject(1));
    stmtCheckTcoOdgovori.setNull(3, Types.NUMERIC);
    if (datum == null)
      stmtCheckTcoOdgovori.setNull(4, Types.DATE);
    else
      stmtCheckTcoOdgovori.setDate(4, new java.sql.Date(datum.getTime()));
    if (vrijeme == null)
      stmtCheckTcoOdgovori.setNull(5, Types.DATE);
    else
      stmtCheckTcoOdgovori.setTime(5, new Time(vrijeme.getTime()));
    ResultSet rsCheckTcoOdgovori = stmtCheckTcoOdgovori.executeQuery();
    rsCheckTcoOdgovori.next();
    if (rsCheckTcoOdgovori.getInt(1) > 0)
      return;

    // DATUM records when the answer was written, separate from the wake-up date and time.
    Date today = new Date();

    stmtInsTcoOdgovori.setObject(1, rsStcoVPor.getObject(1));
    stmtInsTcoOdgovori.setObject(2, rsTcoIDs.getObject(1));
    stmtInsTcoOdgovori.setNull(3, Types.NUMERIC);
    stmtInsTcoOdgovori.setDate(4, new java.sql.Date(today.getTime()));
    if (datum == null)
      stmtInsTcoOdgovori.setNull(5, Types.DATE);
    else
      stmtInsTcoOdgovori.setDate(5, new java.sql.Date(datum.getTime()));
    if (vrijeme == null)
      stmtInsTcoOdgovori.setNull(6, Types.TIME);
    else
      stmtInsTcoOdgovori.setTime(6, new Time(vrijeme.getTime()));

    stmtInsTcoOdgovori.executeUpdate();
    return;
  }

  /**
   * Stores one status reported by the dispatcher as an answer row with message code 22. It
   * resolves in turn the STCO_VTC id from parameter 0007, the message id, the phone ids and the
   * answer-kind id for status within that STCO_VTC id, returning silently when any lookup finds no
   * row. vrijeme must be non-null because getTime is called on it.
   */
  protected void saveWakeUpStatus(String broj, String status, Date vrijeme) throws SQLException {
    // Vrijednost parametra 0007
    stmtGetZmpParam.setString(2, "0007");
    stmtGetZmpParam.registerOutParameter(1, Types.VARCHAR);
    stmtGetZmpParam.execute();

    // ID iz STCO_VTC za vrijednost parametra
    stmtGetVtc.setObject(1, stmtGetZmpParam.getObject(1));
    ResultSet rsVtc = stmtGetVtc.executeQuery();

    if (!rsVtc.next())
      return;

    stmtGetStcoVPor.setString(1, "22");

    ResultSet rsStcoVPor = stmtGetStcoVPor.executeQuery();

    if (!rsStcoVPor.next())
      return;

    stmtGetTcoIDs.setString(1, dbPrefix + broj);

    ResultSet rsTcoIDs = stmtGetTcoIDs.executeQuery();

    if (!rsTcoIDs.next())
      return;

    stmtGetStcoVOdg.setString(1, status); // Status
    stmtGetStcoVOdg.setObject(2, rsVtc.getObject(1));// VTC

    ResultSet rsStcoVOdg = stmtGetStcoVOdg.executeQuery();

    if (!rsStcoVOdg.next())
      return;

    stmtCheckTcoOdgovori.setObject(1, rsStcoVPor.getObject(1));
    stmtCheckTcoOdgovori.setObject(2, rsTcoIDs.getObject(1));
    stmtCheckTcoOdgovori.setObject(3, rsStcoVOdg.getObject(1));
    // Date and time columns come from the same timestamp: for 07:30:15 on some day, DAT_BUDJENJA
    // gets that day and SAT_BUDJENJA gets 07:30:15; the insert also uses it for DATUM.
    stmtCheckTcoOdgovori.setDate(4, new java.sql.Date(vrijeme.getTime()));
    stmtCheckTcoOdgovori.setTime(5, new Time(vrijeme.getTime()));
    ResultSet rsCheckTcoOdgovori = stmtCheckTcoOdgovori.executeQuery();
    rsCheckTcoOdgovori.next();
    if (rsCheckTcoOdgovori.getInt(1) > 0)
      return;

    stmtInsTcoOdgovori.setObject(1, rsStcoVPor.getObject(1));
    stmtInsTcoOdgovori.setObject(2, rsTcoIDs.getObject(1));
    stmtInsTcoOdgovori.setObject(3, rsStcoVOdg.getObject(1));
    stmtInsTcoOdgovori.setDate(4, new java.sql.Date(vrijeme.getTime()));
    stmtInsTcoOdgovori.setDate(5, new java.sql.Date(vrijeme.getTime()));
    stmtInsTcoOdgovori.setTime(6, new Time(vrijeme.getTime()));

    stmtInsTcoOdgovori.executeUpdate();
    return;
  }

  /**
   * Returns the first row in DATUM, PRIORITET, ID order whose phone number starts with dbPrefix,
   * with the prefix removed, or null when no row qualifies. With a prefix set, rows with other
   * prefixes or without a phone number are skipped and left in the table.
   */
  protected REQUEST getRequest() throws SQLException {
    REQUEST req = null;
    // Vrijednost parametra 0007
    stmtGetZmpParam.setString(2, "0007");
    stmtGetZmpParam.registerOutParameter(1, Types.VARCHAR);
    stmtGetZmpParam.execute();
    // ID iz STCO_VTC za vrijednost parametra
    stmtGetVtc.setObject(1, stmtGetZmpParam.getObject(1));
    ResultSet rsVtc = stmtGetVtc.executeQuery();
    rsVtc.next();
    stmtGetTcoZah.setObject(1, rsVtc.getObject(1));
    ResultSet rsTcoZah = stmtGetTcoZah.executeQuery();
    String broj;
    // First request whose number carries the prefix; none found means no request
    while (true) {
      if (!rsTcoZah.next()) {
        return req;
      }
      broj = rsTcoZah.getString(4);
      // With no prefix the first row is taken even when its number is null because the outer join
      // found no phone.
      if (dbPrefix.length() == 0) {
        break;
      } else if (broj != null && broj.startsWith(dbPrefix)) {
        // Prefix "9" turns "91234" into "1234".
        broj = broj.substring(dbPrefix.length());
        break;
      }
    }
    req = new REQUEST();
    req.id = rsTcoZah.getLong(1);
    req.poruka = String.valueOf(rsTcoZah.getString(11)); // "null" when the message row is missing
    req.broj = broj;
    req.klasa = String.valueOf(rsTcoZah.getString(6)); // "null" when the class row is missing
    // Both are null when the row has no wake-up date or time.
    req.datumBudjenja = rsTcoZah.getDate(7);
    req.vrijemeBudjenja = rsTcoZah.getTime(8);
    return req;
  }

  /**
   * Polls for requests and forwards them to the dispatcher until interrupted.
   */
  @Override
  public void run() {
    // Marks the step running when an SQLException arrives so the handler logs the matching
    // message: 0 reading, 1 read, 2 writing statuses, 3 dispatching, 99 deleting.
    int bState = 0;
    
    logger.fine("Request Receiver je pokrenut");

    SecureXmlRpcClient client = null;
    // Time of the last status fetch; together with bFirstTime the first idle pass fetches at once.
    long waitForInfo = System.currentTimeMillis();
    boolean bFirstTime = true;
    try {
      // Without a client the thread logs the error and ends before polling.
      client = reqDispatcher.init();
    } catch (Exception e) {
      logger.warning("Greška u radu progama: " + e.getLocalizedMessage());
      return;
    }

    while (!isInterrupted()) {
      try {
        // Pauses 10 ms per pass; an interrupt during this or either 30-second wait ends the loop.
        sleep(10);
      } catch (InterruptedException e) {
        break;
      }

      try {
        // A connection never opened or closed is opened before the query; one that broke without
        // closing fails the query and is reopened by the SQLException handler below.
        if (mishConn == null) {
          logger.fine("Povezivanje s bazom");
          dbOpen();
        } else if (mishConn.isClosed()) {
          logger.fine("Povezivanje s bazom");
          dbOpen();
        }
      } catch (SQLException e1) {
        logger.warning("Nije uspjelo povezivanje s bazom: " + e1.getLocalizedMessage());
        try {
          // After a failed connect, waits 30 seconds before the next attempt.
          sleep(30000);
        } catch (InterruptedException e2) {
          break;
        }
        continue;
      }

      try {
        bState = 0; // Dohvat zahtjeva
        REQUEST req = getRequest();
        bState = 1; // Zahtjev dohvaćen
        if (req == null) {
          // 1,800,000 ms idle gives 30.0 minutes; with the default of 30 the fetch needs a value
          // above 30, so it happens on the first idle pass after that.
          float elapsedTimeMin = (System.currentTimeMillis() - waitForInfo) / (60f * 1000f);
          if (bFirstTime || elapsedTimeMin > statusWaitTime) {
            // Reset before fetching, so a failed fetch is not retried until another full interval
            // passes.
            waitForInfo = System.currentTimeMillis();
            Vector statusList = reqDispatcher.getWakeUpInfo(client);
            bState = 2; // Upis statusa
            for (int i = 0; i < statusList.size(); i++) {
              // Each entry is read as a Vector holding number, status code and Date; any other
              // shape throws ClassCastException, which the general handler logs.
              Vector status = (Vector) statusList.get(i);
              saveWakeUpStatus((String) status.get(0), (String) status.get(1), (Date) status.get(2));
            }
          }
          // Only idle passes clear bFirstTime, so the first status fetch waits until no qualifying
          // request is pending.
          bFirstTime = false;
          continue;
        }
        bState = 3; // Slanje zahtjeva
        // Codes match exactly with case ignored; a missing message row gives "null", which falls
        // to the last branch.
        if (req.poruka.compareToIgnoreCase("64") == 0) {
          logger.fine("Pročitan je zahtjev za postavljanjem buđenja: tel:" + req.broj + ", datum: " + dateFormatter.format(req.datumBudjenja) + ", vrijeme: "
              + timeFormatter.format(req.vrijemeBudjenja));
          // The answer with code 14 is written only when addWakeUp returns true.
          if (reqDispatcher.addWakeUp(client, req.broj, req.datumBudjenja, req.vrijemeBudjenja, req.id)) {
            saveWakeUpAnswer(req.broj, "14", req.datumBudjenja, req.vrijemeBudjenja);
          }
        } else if (req.poruka.compareToIgnoreCase("65") == 0) {
          logger.fine("Pro\ufffditan je zahtjev za poni\ufffdtavanjem bu\ufffdenja: tel:" + req.broj);
          if (reqDispatcher.delWakeUp(client, req.broj)) {
            logger.finest("SaveWakeUpAnswer: tel:" + req.broj);
            saveWakeUpAnswer(req.broj, "15", null, null);
            logger.finest("WakeUpAnswer saved: tel:" + req.broj);
          } else {
            logger.fine("Zahtjev za poni\ufffdtavanjem bu\ufffdenja nije obra\ufffden: tel:" + req.broj);
          }
        } else if (req.poruka.compareToIgnoreCase("66") == 0) {
          logger.fine("Pro\ufffditan je zahtjev za dozvolom vanjske linije: tel:" + req.broj);
          reqDispatcher.checkIn(client, req.broj);
        } else if (req.poruka.compareToIgnoreCase("67") == 0) {
          logger.fine("Pro\ufffditan je zahtjev za zabranom vanjske linije: tel:" + req.broj);
          reqDispatcher.checkOut(client, req.broj);
        } else if (req.poruka.compareToIgnoreCase("63") == 0) {
          logger.fine("Pro\ufffditan je zahtjev za promjenom klase: tel:" + req.broj + ", klasa: " + req.klasa);
          // Class code 1 maps to checkIn; any other class, including "null" for a missing class
          // row, maps to checkOut.
          if (req.klasa.compareToIgnoreCase("1") == 0) {
            reqDispatcher.checkIn(client, req.broj);
          } else {
            reqDispatcher.checkOut(client, req.broj);
          }
        } else {
          logger.fine("Pro\ufffditan je zahtjev koji se ne obra\ufffduje: tel:" + req.broj + ", poruka:" + req.poruka);
        }
        bState = 99; // Zahtjev obrađen
        // Runs for every message code, handled or not; a non-SQL exception from the dispatcher
        // skips it, so the same row is read again on the next pass.
        deleteRequest(req.id);
      } catch (SQLException es) {
        try {
          if (bState == 0) {
            logger.warning("Sql gre\ufffdka pri \ufffditanju zahtjeva: " + es.getLocalizedMessage());
          } else if (bState == 2) {
            logger.warning("Sql gre\ufffdka pri upisu statusa bu\ufffdenja: " + es.getLocalizedMessage());
          } else if (bState == 99) {
            logger.warning("Sql gre\ufffdka pri a\ufffduriranju zahtjeva: " + es.getLocalizedMessage());
          } else {
            logger.warning("Sql gre\ufffdka pri slanju zahtjeva: " + es.getLocalizedMessage());
          }
          // The connection is reopened only when null or failing isValid within 5 seconds; a
          // healthy connection is kept and the same request is read again on the next pass.
          if (mishConn == null) {
            logger.fine("Ponovo povezivanje s bazom");
            dbOpen();
          } else if (!mishConn.isValid(5)) {
            logger.fine("Ponovo povezivanje s bazom");
            dbOpen();
          }
        } catch (SQLException e1) {
          logger.warning("Nije uspjelo ponovo povezivanje s bazom: " + e1.getLocalizedMessage());
          try {
            sleep(30000);
          } catch (InterruptedException e2) {
            break;
          }
        }
      } catch (Exception ee) {
        // Other exceptions are logged and the loop continues after its usual 10 ms pause, without
        // reconnecting.
        logger.warning("Gre\ufffdka u radu programa.: " + ee.getLocalizedMessage());
      }
    }
    logger.fine("Request Receiver je zaustavljen");
  }
}
