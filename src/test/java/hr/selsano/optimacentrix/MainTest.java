/*
 * Starts the built program as a separate JVM in a fresh temporary folder, with a settings file
 * written there, and checks its exit code, log files and socket logging. The classpath joins
 * target/classes, target/test-classes and the list read from target/classpath, so the build must
 * have written that file first. Standard output and error go to out.txt and err.txt in the folder.
 * Each run ends by writing QUIT to the process's standard input. The settings point the database
 * and the exchange at places that do not answer, so the program runs without reaching either.
 */
package hr.selsano.optimacentrix;

import static hr.selsano.optimacentrix.Support.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built program, started as the README starts it, in a folder of its own. */
class MainTest {

    /**
     * Each test gets a new folder, and relative paths in the program (the settings file, the logs,
     * ./none) resolve there because it is the process's working directory.
     */
    @TempDir
    Path dir;

    Process start(Properties settings) throws Exception {
        // With null no settings file is written, which the exit-code test relies on.
        if (settings != null) {
            try (OutputStream out = new FileOutputStream(dir.resolve("optimacentrix.properties").toFile())) {
                settings.store(out, null);
            }
        }
        String classpath = String.join(File.pathSeparator, new File("target/classes").getAbsolutePath(),
                new File("target/test-classes").getAbsolutePath(),
                Files.readString(Path.of("target/classpath")).trim());
        // --add-exports opens the JDK's internal sun.security.ssl package to code on the
        // classpath, which the module system otherwise blocks.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsecurity.provider=sun.security.ssl.SunJSSE", "--add-exports",
                "java.base/sun.security.ssl=ALL-UNNAMED", "-cp", classpath, "hr.selsano.optimacentrix.Main")
                .directory(dir.toFile()).redirectOutput(dir.resolve("out.txt").toFile())
                .redirectError(dir.resolve("err.txt").toFile()).start();
    }

    /** The shipped settings with both servers out of reach. */
    static Properties settings() throws Exception {
        Properties settings = Support.properties("none");
        // IFEXISTS=TRUE stops H2 from creating ./none in the empty folder, so the database
        // connection fails.
        settings.setProperty("jdbc-url", "jdbc:h2:./none;IFEXISTS=TRUE");
        // The port is closed again when the try ends, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings.setProperty("aoc-server-port", Integer.toString(closed.getLocalPort()));
        }
        return settings;
    }

    String log(String name) throws Exception {
        Path file = dir.resolve(name + ".0");
        // Gives "" while the file does not exist yet, so await can poll before the program has
        // created it. ISO-8859-1 maps every byte to a character.
        return Files.exists(file) ? Files.readString(file, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
    }

    int quit(Process process) throws Exception {
        process.getOutputStream().write("QUIT\n".getBytes());
        process.getOutputStream().flush();
        // Fails the test if the process is still running after 20 s. exitValue is only read once
        // it has ended.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "stopped on quit");
        return process.exitValue();
    }

    @Test
    void startsLogsAndStopsOnQuit() throws Exception {
        Process process = start(settings());
        await("start in tc-req.log", () -> log("tc-req.log").contains("Pokretanje programa"));
        // tc-req.log is awaited first; tc.log is then checked once, for the title line first and
        // CRLF line endings.
        assertTrue(log("tc.log").matches("(?s)\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d: I3 TcServer za Optima Centrix\r\n.*"
                + ": Pokretanje programa\r\n.*"));
        assertEquals(0, quit(process));
        assertTrue(log("tc.log").contains(": Zaustavljanje programa\r\n"));
    }

    @Test
    void withoutSettingsItExitsWithMinusOne() throws Exception {
        Process process = start(null);
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // An exit status of -1 reads as 255 where only the low 8 bits of the status are kept.
        assertEquals(255, process.exitValue());
        assertTrue(Files.readString(dir.resolve("err.txt"), java.nio.charset.StandardCharsets.ISO_8859_1)
                .startsWith("Neuspjelo u"));
    }

    @Test
    void logsGoToTheLoggerHostToo() throws Exception {
        Properties settings = settings();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings.setProperty("logger-host", "127.0.0.1");
            settings.setProperty("logger-socket-port", Integer.toString(listener.getLocalPort()));
            Process process = start(settings);
            // accept() blocks until the program connects, and the first line sent must be the
            // title line.
            try (Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                assertTrue(in.readLine().endsWith(": I3 TcServer za Optima Centrix"));
            }
            quit(process);
        }
        // A host that refuses: file logging goes on, with a warning.
        settings.setProperty("logger-socket-port", settings.getProperty("aoc-server-port"));
        Process process = start(settings);
        await("the warning in tc.log", () -> log("tc.log").contains(": Neuspjelo pokretanje slanja log-ova na drugo ra"));
        // The refused log host still lets the program stop normally with 0.
        assertEquals(0, quit(process));
    }
}
