/*
 * Starts the service. It reads optimacentrix.properties from the working directory, opens two
 * rotating file loggers, and optionally sends the main log to a socket. It then builds the four
 * workers in dependency order: OracleCdrDispatcher before the CdrReceiver that is handed it, and
 * RequestDispatcher before the OracleRequestReceiver that is handed it. Run starts three of them
 * as threads and polls every 10 ms until "quit" arrives on standard input, then interrupts them.
 * Any failure during construction ends the process with exit code -1.
 */
package hr.selsano.optimacentrix;

import hr.selsano.optimacentrix.logger.LogFormatter;
import hr.selsano.optimacentrix.mish.OracleCdrDispatcher;
import hr.selsano.optimacentrix.mish.OracleRequestReceiver;
import hr.selsano.optimacentrix.optima.CdrReceiver;
import hr.selsano.optimacentrix.optima.RequestDispatcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

public class Main {

    OracleRequestReceiver reqReceiver = null;
    RequestDispatcher reqDispatcher = null;
    CdrReceiver receiver = null;
    OracleCdrDispatcher dispatcher = null;
    /**
     * logger serves the CDR path and every startup error, including request-side ones. loggerReq
     * serves only the request path.
     */
    Logger logger = null;
    Logger loggerReq = null;
    
    Properties properties = null;
    
    public Main()
    {
        // The JVM-wide default locale is replaced before any other object is created, so every
        // later locale-sensitive formatting call in the process sees Croatian settings.
        Locale locale = new Locale("hr", "HR");
        Locale.setDefault(locale);
        
        FileInputStream fIn = null;
        // No logger exists yet at this point, so a missing file can only be reported on stderr
        // before exiting.
        try { fIn = new FileInputStream("optimacentrix.properties"); } catch (FileNotFoundException e) {
            System.err.println("Neuspjelo učitavanje parametara programa");
            System.err.println(e.getLocalizedMessage());
            System.exit(-1);
        }
        properties = new Properties();
        try { properties.load(fIn); fIn.close(); } catch(IOException e) {
            System.err.println("Neuspjelo učitavanje parametara programa");
            System.err.println(e.getLocalizedMessage());
            System.exit(-1);
        }

        //Pokretanje logger rotine za zapisivanje događaja programa
        logger = Logger.getLogger("OptimaCentrix TcServer Log");
        FileHandler fileHandler = null;
        // The handler rotates over 15 files of up to 1024000 bytes each and appends to existing
        // ones. If the configured path cannot be opened, it falls back to the fixed name tcr.log
        // with a 65535-byte limit and 1000 files.
        try { fileHandler = new FileHandler(properties.getProperty("log-file",
                "tc.log"), 1024000, 15, true); } catch (IOException e) {
            try { fileHandler = new FileHandler("tcr.log", 65535, 1000,
                    true); } catch (IOException e1) {
                System.err.println("Neuspjelo kreiranje log datoteke");
                System.err.println(e.getLocalizedMessage());
                System.exit(-1);
            }
        }
        fileHandler.setFormatter(new LogFormatter());
        logger.addHandler(fileHandler);
        
        loggerReq = Logger.getLogger("OptimaCentrix TcServer Req Log");
        FileHandler fileHandlerReq = null;
        // Uses the same rotation scheme as the main log, with its own property and its own
        // fallback name.
        try { fileHandlerReq = new FileHandler(properties.getProperty("req-log-file",
                "tc-req.log"), 1024000, 15, true); } catch (IOException e) {
            try { fileHandlerReq = new FileHandler("tc-req.log", 65535, 1000,
                    true); } catch (IOException e1) {
                System.err.println("Neuspjelo kreiranje req-log datoteke");
                System.err.println(e.getLocalizedMessage());
                System.exit(-1);
            }
        }
        fileHandlerReq.setFormatter(new LogFormatter());
        loggerReq.addHandler(fileHandlerReq);
        
        
        // The socket handler is attached only to the main logger and only when logger-host is set;
        // the port defaults to 888. A connection failure here only logs a warning and startup
        // continues.
        if (!properties.getProperty("logger-host","NONE").equals("NONE")) {
            SocketHandler socketHandler = null;
            try {
                socketHandler = new SocketHandler(properties.getProperty("logger-host"),
                        Integer.parseInt(properties.getProperty("logger-socket-port",
                        "888")));
                socketHandler.setFormatter(new LogFormatter());
                logger.addHandler(socketHandler);
            } catch (IOException e) {
                logger.warning("Neuspjelo pokretanje slanja log-ova na drugo računalo");
                logger.fine(e.getLocalizedMessage());
            }
        }

        logger.info("I3 TcServer za Optima Centrix");
        // The banner above is written before the level is applied. Both loggers read the same
        // log-level property.
        logger.setLevel(Level.parse(properties.getProperty("log-level", "INFO")));

        loggerReq.info("I3 TcServer Request Dispatcher za Optima Centrix");
        loggerReq.setLevel(Level.parse(properties.getProperty("log-level", "INFO")));

        // The dispatcher must exist before CdrReceiver, which receives it. Exception details go
        // out at fine level, so they reach the log only when log-level is fine or lower.
        try {
            dispatcher = new OracleCdrDispatcher(properties, logger);
        } catch (SQLException e) {
            logger.severe("Neuspjelo pokretanje procedure spremanja CDR-ova na misH server");
            logger.fine(e.getLocalizedMessage());
            System.exit(-1);
        }
        try {
            //Prikupljanje razgvora sa AOC servera
            receiver = new CdrReceiver(properties, dispatcher, logger);
        } catch (Exception e) {
            logger.severe("Neuspjelo pokretanje procedure prikupljanja CDR-ova sa AOC servera");
            logger.fine(e.getLocalizedMessage());
            System.exit(-1);
        }
        try {
            // Request-side failures are still reported through the main logger, not loggerReq.
            reqDispatcher = new RequestDispatcher(properties, loggerReq);
        } catch (Exception e) {
            logger.severe("Neuspjelo pokretanje procedure slanja zahtjeva AOC serveru");
            logger.fine(e.getLocalizedMessage());
            System.exit(-1);
        }
        try {
            reqReceiver = new OracleRequestReceiver(reqDispatcher, properties, loggerReq);
        } catch (SQLException e) {
            logger.severe("Neuspjelo pokretanje procedure pripkupljanja zahjteva za AOC server");
            logger.fine(e.getLocalizedMessage());
            System.exit(-1);
        }
    }
    public void Run() throws IOException {
        logger.info("Pokretanje programa");
        dispatcher.start();
        loggerReq.info("Pokretanje programa");
        
        receiver.start();
        reqReceiver.start();

        // ready() lets the loop check for input without blocking. Only a line equal to "quit",
        // ignoring case, ends the loop; any other line is read and dropped. An interrupt of the
        // main thread also ends the loop.
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        while(true)
        {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                break;
            }
            if (receiver.isInterrupted()) {
                receiver.start();
            }
            if (dispatcher.isInterrupted()) {
                dispatcher.start();
            }
            if (reqReceiver.isInterrupted()) {
                reqReceiver.start();
            }
            if (stdin.ready()) {
                if (stdin.readLine().compareToIgnoreCase("quit")==0) {
                    break;
                }
            }
        }
        logger.info("Zaustavljanje programa");
        loggerReq.info("Zaustavljanje programa");
        
        // The threads are interrupted but not joined, so Run returns while they may still be
        // finishing their current step.
        reqReceiver.interrupt();
        receiver.interrupt();
        dispatcher.interrupt();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        Main main = new Main();
        main.Run();
    }

}
