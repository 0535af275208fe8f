/*
 * Polls a remote XML-RPC service over SSL for call records and passes each record to an
 * OracleCdrDispatcher. The constructor reads connection, credential and timing settings from
 * Properties and sets JVM-wide network properties. It also opens a rotating file log for the raw
 * records and builds one argument vector that every request reuses. run() calls init() once to set
 * up the key and trust stores and create the client. It then loops until the thread is
 * interrupted: sleep, call aoc.data.getCDRs, skip empty or error replies, write each record to the
 * record log and dispatch it.
 */
package hr.selsano.optimacentrix.optima;

import hr.selsano.optimacentrix.mish.OracleCdrDispatcher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.secure.SecureXmlRpcClient;
import org.apache.xmlrpc.secure.SecurityTool;

/**
 * Thread for retrieving call records from the AOC server
 */
public class CdrReceiver extends Thread {

    /*
     * ***************************************************** 
     * INNER CLASSES FOR MESSAGE FORMATTING 
     * *****************************************************
     */
    private class CdrFormatter extends Formatter {
	// // /////////////////////////////////////////////////
	// Methods
	public String format(LogRecord record) {
	    Date date;
	    // The empty message that run() logs before each batch becomes a timestamp line in
	    // dd.MM.yyyy HH:mm:ss form, framed by CRLFs. Any other message is written as-is with a
	    // trailing CRLF, so the file reads as a header followed by one line per record.
	    if (record.getMessage() != "")
		return record.getMessage() + "\r\n";
	    SimpleDateFormat formatter;
	    formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    // The timestamp is the moment the record was logged, not a time taken from the call data.
	    date = new Date(record.getMillis());
	    String strDate = formatter.format(date);

	    return "\r\n" + strDate + "\r\n";
	}
    }

    // // /////////////////////////////////////////////////
    // Global objects
    private String aocServerAddress = null; // Optima
    /**
     * The constructor overwrites this from aoc-server-port, which also defaults to 9091.
     */
    private int aocServerPort = 9091;
    private String truststoreFile = null; // JavaKeyStore for SSL certificates
					  // of XMLRPC aoc-server
    private String truststorePassword = null; // JavaKeyStore password
    private String keystoreFile = null; // JavaKeyStore for SSL certificates of
					// XMLRPC aoc-client
    private String keystorePassword = null; // JavaKeyStore password

    /**
     * Receives every record Vector from a reply, in reply order.
     */
    OracleCdrDispatcher dispatcher = null;
    /**
     * Built once in the constructor and sent unchanged on every poll: username, password, site
     * name, and two Date bounds only in debug mode.
     */
    Vector xmlRpcArg = null;
    /**
     * Milliseconds slept before each request. The constructor sets it from
     * aoc-before-request-wait-seconds times 1000, so 10 becomes 10000.
     */
    int requestWaitTime = 10000;
    Logger logger = null;
    Logger cdrLogger = null;

    // //////////////////////////////////////////////////
    // Constructor
    public CdrReceiver(Properties properties, OracleCdrDispatcher cdrDisp, Logger parentLogger)
	    throws Exception {
	super();
	/*
	 * AOC LOGGER
	 */
	cdrLogger = Logger.getLogger("CDR Logger");
	FileHandler handler;
	// Rotates over up to 1000 files of about 1,024,000 bytes each and appends to files that
	// already exist. The path pattern comes from cdr-log-file, default cdr.log.
	handler = new FileHandler(properties.getProperty("cdr-log-file",
		"cdr.log"), 1024000, 1000, true);
	handler.setFormatter(new CdrFormatter());

	cdrLogger.addHandler(handler);
	// FINE lets the cdrLogger.fine calls in run() reach the handler.
	cdrLogger.setLevel(Level.FINE);

	logger = parentLogger;
	aocServerAddress = properties.getProperty("aoc-server-address");
	aocServerPort = Integer.parseInt(properties.getProperty(
		"aoc-server-port", "9091"));
	requestWaitTime = 1000 * Integer.parseInt(properties.getProperty(
	"aoc-before-request-wait-seconds", "10"));
	
	truststoreFile = properties.getProperty("truststore-file");
	truststorePassword = properties.getProperty("truststore-password");
	keystoreFile = properties.getProperty("keystore-file");
	keystorePassword = properties.getProperty("keystore-password");
	
	String siteName = properties.getProperty("site-name");
	String siteUsername = properties.getProperty("site-username");
	String sitePassword = properties.getProperty("site-passsword");
	
	dispatcher = cdrDisp;
	
	// These System properties apply to the whole JVM, not just this client. The connect timeout is
	// fixed at 5000 ms; the read timeout comes from tcp-timeout, default 60000 ms.
	System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
	System.setProperty("java.net.useSystemProxies", "true");
	System.setProperty("sun.net.client.defaultConnectTimeout","5000");
	System.setProperty("sun.net.client.defaultReadTimeout",properties.getProperty("tcp-timeout","60000"));
	
	SimpleDateFormat formatter;
	formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	Date dateFrom = null;
	Date dateTo = null;

	// The order is positional for the server: username first, then password, then site name.
	xmlRpcArg = new Vector();
	xmlRpcArg.addElement(siteUsername);
	xmlRpcArg.addElement(sitePassword);
	xmlRpcArg.addElement(siteName);

	// cdr-debug defaults to TRUE, so the fixed date range is added unless the property is set to
	// something else. Otherwise only the three credential arguments are sent.
	if (properties.getProperty("cdr-debug", "TRUE").compareToIgnoreCase("TRUE") == 0) {
	    dateFrom = formatter.parse("01.01.2006 00:00:00");
	    dateTo = formatter.parse("01.01.2010 23:59:59");
	    xmlRpcArg.addElement(dateFrom);
	    xmlRpcArg.addElement(dateTo);
	}
    }

    // /////////////////////////////////////////////////////////
    // FUNCTION init - XmpRpc SSL client initialization
    public SecureXmlRpcClient init() throws Exception {

	// Replaces the process-wide default verifier for HttpsURLConnection, including one set by any
	// other class.
	HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

	    @Override
	    public boolean verify(String urlHostname, SSLSession session) {
		// Asked only when the server's certificate does not name the host: refused
		return false;
	    }
	});
	// SecurityTool holds static settings, so setup() must follow all four setters to pick up these
	// stores.
	SecurityTool.setTrustStore(truststoreFile);
	SecurityTool.setTrustStorePassword(truststorePassword);
	SecurityTool.setKeyStore(keystoreFile);
	SecurityTool.setKeyStorePassword(keystorePassword);
	SecurityTool.setup();

	SecureXmlRpcClient client;
	client = new SecureXmlRpcClient(aocServerAddress, aocServerPort);
	// Keep-alive is a static XmlRpc setting and affects every client in the process.
	XmlRpc.setKeepAlive(true);
	return client;
    }

    // /////////////////////////////////////////////////////////
    // MAIN THREAD of CdrReceiver
    public void run() {
	logger.fine("CDR Receiver je pokrenut");
	
	SecureXmlRpcClient client;
	try {
	    // If setup fails, the thread logs a warning and ends without polling once.
	    client = init();
	} catch (Exception e) {
	    logger.warning("CDR Recevier gre\u010f\u017c\u02ddka: " + e.getLocalizedMessage());
	    return;
	}
	
	while (!isInterrupted()) {
	    Object object = null;
	    Vector results = null;
	    try {
		try {
		    // The sleep comes before the request, so the first poll happens only after a full
		    // wait. An interrupt during the sleep leaves the loop.
		    sleep(requestWaitTime);
		} catch (InterruptedException e) {
		    break;
		}
		
		// username and password (first two arguments) are kept out of the log
		logger.fine("aoc.data.getCDrs" + xmlRpcArg.subList(2, xmlRpcArg.size()).toString());
		object = client.execute("aoc.data.getCDRs", xmlRpcArg);
		if (object == null) {
		    logger.fine("Returned: null");
		    continue;
		} else {
		    logger.fine("getCDrs returned object of class: "
			    + object.getClass().getName());
		}
		
		// Matched by exact class name, so a reply object of this class is logged and the loop
		// waits for the next poll.
		if (object.getClass().getName()
			.compareToIgnoreCase("org.apache.xmlrpc.XmlRpcException") == 0) {
		    XmlRpcException excpt = (XmlRpcException) object;
		    logger.warning("AOC server je vratio gre\u0139\u02c7ku: " + excpt.getLocalizedMessage());
		    continue;
		}
		
		// Any other non-null reply is cast to Vector. Element 0 is a header and records start at
		// index 1, so the count logged leaves the header out.
		results = (Vector) object;
		logger.fine(
			"Returned:" + (results.size() - 1));
		
		// A size of 0 or 1 means no records; the reply is logged at FINEST only.
		if (results.size() < 2) {
		    logger.finest(object.toString());
		    continue;
		}
		
		cdrLogger.fine("");
		logger.finest(results.get(0).toString());
		
		for (int n = 1; n < results.size(); n++) {
		    logger.finest(results.get(n).toString());
		    cdrLogger.fine(results.get(n).toString());

		    logger.finest("Dispatch CDR - object of class"
				+ results.get(n).getClass().getName()
				+ " with size of "
				+ ((Vector) results.get(n)).size());

		    // Each record is itself a Vector and is handed over in order.
		    dispatcher.dispatchMessageToQueue((Vector) results.get(n));
		}
		
	    } catch (XmlRpcException e) {
		// Only these two exception types are caught and the loop goes on. Any other exception,
		// such as a failed cast, ends the thread.
		logger.warning("CDR Recevier XmpRpc greška: "  + e.getLocalizedMessage());
		
	    } catch (IOException e) {
		logger.warning("CDR Recevier I/O greška: "  + e.getLocalizedMessage());
	    }
	    

	}
	logger.fine("CDR Receiver je zaustavljen");
	
    }
}
