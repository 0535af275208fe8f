/*
 * A worker thread that writes call records to an Oracle database through a stored procedure.
 * Producers call dispatchMessageToQueue, which appends a Vector record and notifies the waiting
 * thread. run takes records from the head via getNextPacketFromQueue and passes each to SaveCDR.
 * The constructor only reads properties and registers the driver. The connection and the prepared
 * call are created lazily by dbOpen inside run, on the first record or when the connection is
 * found closed.
 */
package hr.selsano.optimacentrix.mish;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleDriver;

public class OracleCdrDispatcher extends Thread {

    /**
     * A FIFO of records, each a Vector. It is guarded by this object's monitor in the two
     * synchronized methods. run also reinserts records at index 0 directly, relying on Vector's
     * own per-call locking.
     */
    protected Vector packetQueue = new Vector();

    Connection mishConn = null;
    private String dbUrl = null;
    private String dbUser = null;
    private String dbPassword = null;
    
    /**
     * Recreated by every dbOpen and tied to the current mishConn.
     */
    private CallableStatement stmtUpisiRazgovor = null;

    private String dbPrefix = null;
    private String aocSiteID = null;
 
    Logger logger = null;
    
    /**
     * A single instance reused for every record; only the run thread touches it.
     */
    CDR cdr = new CDR(); 
    
    private boolean debug = false;
    SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss dd.MM.yyyy ");

    //Konstruktor
    public OracleCdrDispatcher(Properties properties, Logger parentLogger) throws SQLException {
        logger = parentLogger;

        // Any value other than TRUE, ignoring case, turns this off; an absent property counts as
        // TRUE.
        debug = (properties.getProperty("cdr-jdbc-debug", "TRUE").compareToIgnoreCase("TRUE") == 0);

        dbUrl = properties.getProperty("jdbc-url");
        dbUser = properties.getProperty("jdbc-username", "sustav");
        dbPassword = properties.getProperty("jdbc-password", "PASSWORD_PLACEHOLDER");
        aocSiteID =  properties.getProperty("aoc-site-id", "");
        dbPrefix =  properties.getProperty("object-prefix", "");
        logger.fine("Povezivanje s bazom");
        
        // An SQLException here escapes the constructor, and Main then exits.
        DriverManager.registerDriver(new OracleDriver());
    }

    //Uzimanje rijeke za spremenje iz reda
    private synchronized Vector getNextPacketFromQueue() {
        try {
            if (packetQueue.size() == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            this.interrupt();
            return null;
        }
        if (packetQueue.size() > 0) {
            Vector message = (Vector) packetQueue.get(0);
            packetQueue.removeElementAt(0);
            return message;
        } else {
            return null;
        }
    }
    
    //Slanje rijeke za spremenje u red
    public synchronized void dispatchMessageToQueue(Vector message) {
        packetQueue.add(message);
        notify();
    }
    
    /**
     * Auto-commit makes each procedure call commit on its own. The 11 placeholders match the
     * indices bound in SaveCDR.
     */
    protected void dbOpen() throws SQLException {
        mishConn = DriverManager.getConnection(this.dbUrl, this.dbUser,this.dbPassword);
        mishConn.setAutoCommit(true);
        stmtUpisiRazgovor = mishConn.prepareCall("{call PRA_REC_TCO_IUD.UPISI_RAZGOVOR(?,?,?,?,?,?,?,?,?,?,?)}");
    }

    private class CDR {
        String callId;
        String calling;
        String called;
        Date callStart;
        Date callStop;
        Integer duration;
        Double amount;
    }
    
    /**
     * Expects index 1 calling, 2 called, 3 start Date, 4 stop Date, 5 Integer duration and 6
     * Double amount; index 0 is not read. An 8-element record first loses element 2, so its index
     * 3 becomes called. The removal changes the caller's Vector. A re-queued record therefore has
     * 7 elements on retry and is not shortened twice.
     */
    private void SaveCDR(Vector cdrRecord) throws SQLException {
        if (cdrRecord.size() > 7) {
                cdrRecord.remove(2);                    
        }
        cdr.calling = (String) cdrRecord.get(1);
        cdr.called = (String) cdrRecord.get(2);
        cdr.callStart = (Date)cdrRecord.get(3);
        cdr.callStop = (Date)cdrRecord.get(4);
        cdr.duration = (Integer)cdrRecord.get(5);
        cdr.amount = (Double) cdrRecord.get(6);
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(cdr.callStart);
        cal.add(Calendar.SECOND, cdr.duration);
        
        // Ovim omogućavame da se ne spremaju razgovori koji traju 0 (nula)
        
        if ((cdr.amount == 0) && (cdr.duration == 0))
        {
            logger.fine("Razgovor nije spremljen jer su mu i trajanje i iznos 0 (nula)");
            return;
        }
        // The first aocSiteID.length() characters of the calling number are replaced by dbPrefix.
        // For example, site ID "9", calling "9101" and prefix "P" give "P101". The calling number
        // must be at least as long as the site ID.
        stmtUpisiRazgovor.setString(1, this.dbPrefix + cdr.calling.substring(this.aocSiteID.length())); 
        stmtUpisiRazgovor.setString(2, cdr.called);
        stmtUpisiRazgovor.setTimestamp(3, new java.sql.Timestamp(cdr.callStart.getTime()));
        stmtUpisiRazgovor.setTimestamp(4, new java.sql.Timestamp(cdr.callStop.getTime()));
        // Parameter 5 is bound to the constant 0; duration is used only in the zero check above.
        stmtUpisiRazgovor.setInt(5, 0);
        stmtUpisiRazgovor.setDouble(6, cdr.amount);
        // Parameters 7 and 8 are registered but never read; only 9 to 11 are.
        stmtUpisiRazgovor.registerOutParameter(7,Types.NUMERIC);
        stmtUpisiRazgovor.registerOutParameter(8,Types.FLOAT);
        stmtUpisiRazgovor.registerOutParameter(9,Types.VARCHAR);
        stmtUpisiRazgovor.registerOutParameter(10,Types.VARCHAR);
        stmtUpisiRazgovor.registerOutParameter(11,Types.NUMERIC);
	
        stmtUpisiRazgovor.executeUpdate();
         	
        String sifraGreske = stmtUpisiRazgovor.getString(9);
        String greska = stmtUpisiRazgovor.getString(10);
        // JDBC getInt returns 0 for SQL NULL, so a NULL status is reported through the failure
        // branch.
        Integer oznaka = stmtUpisiRazgovor.getInt(11);
        
        // oznaka – ovisno koja se vrijednost vrati mogu se koristitit sljedeće poruke:
        // 1 – "Razgovor je spremljen"
        // 0 – "Nije uspjelo spremanje razgovora, greška: " + sifra_greske + " " + greska
        // 2 – "Razgovor je spremljen, ali nije uspjelo spremanje troška razgovora, greška: " + sifra_greske + " " + greska
        // 3 – "Razgovor je spremljen i proknjižen na račun gosta"

        if (oznaka == 0L) {
            logger.severe("Nije uspjelo spremanje razgovora, greška: " + sifraGreske + " " + greska); 
        } else if (oznaka == 2L) {
            logger.severe("Razgovor je spremljen, ali nije uspjelo spremanje troška razgovora, greška: " + sifraGreske + " " + greska); 
        } else if (oznaka == 1L) {
            logger.info("Razgovor je spremljen");
        } else if (oznaka == 3L) {
            logger.info("Razgovor je spremljen i proknjižen na račun gosta"); 
        } else {
            logger.severe("Nepoznati status spremanja razgovora: " + oznaka.toString() + ", greška: " + sifraGreske + " " + greska );
        }
    }
    
    @Override
    public void run() {
        logger.fine("CDR Dispatcher je pokrenut"); 
        
        Vector cdrRecord;
        while (!this.isInterrupted())
        {
            // The 10 ms pause between records also gives an interrupt a point to end the loop.
            try { sleep(10); } catch (InterruptedException e) {
                break;
            }
            cdrRecord = getNextPacketFromQueue();
            if (cdrRecord == null) {
                continue;
            }
            
            try {
                if (mishConn == null) {                    
                    logger.fine("Povezivanje s bazom");
                    dbOpen();
                } else if (mishConn.isClosed()) {
                    logger.fine("Povezivanje s bazom");
                    dbOpen();
                }
            } catch (SQLException e1) {
                // The record just taken goes back to the head of the queue and is taken again after
                // the 30 s wait.
                logger.warning("Nije uspjelo povezivanje s bazom: " + e1.getLocalizedMessage());
                packetQueue.add(0, cdrRecord);
                try { sleep(30000); } catch (InterruptedException e2) {
                            break;
                }
                continue;
            }

            try {
                logger.fine("Spremanje razgovora: " + cdrRecord.toString());
                SaveCDR(cdrRecord);

            } catch (SQLException e) {
                // After an SQL error the failed record is retried only when the connection no longer
                // works: it goes back to the head of the queue and the connection is reopened.
                try {
                    logger.warning("Sql greška pri spremanju razgovora: " + e.getLocalizedMessage());
                    if (mishConn == null) {
                        logger.fine("Ponovo povezivanje s bazom");
                        dbOpen();
                    } else if (!mishConn.isValid(5)) {
                        logger.fine("Ponovo povezivanje s bazom");
                        packetQueue.add(0, cdrRecord);
                        dbOpen();
                    }
                } catch (SQLException e1) {
                    logger.warning("Nije uspjelo ponovo povezivanje s bazom: " + e1.getLocalizedMessage());
                    // After a failed reconnect, the thread pauses 30 seconds before taking the
                    // next record.
                    try { sleep(30000); } catch (InterruptedException e2) {
                            break;
                    }
                }
             }
        }
        // Records still in packetQueue when the loop ends are not saved.
        logger.fine("CDR Dispatcher je zaustavljen");
    }
}
