// Stand-in for the AOC server, the hotel's telephone exchange: a plain XML-RPC server over HTTPS
// that answers the service's calls from its own state. It has the phone numbers given at start;
// finished calls and how a number's wake-up call ends are typed on its console.
// Start it with the JVM's javax.net.ssl.keyStore and keyStorePassword set (see README.md).
package aoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

public class AocServer extends WebServer implements XmlRpcHandler {

    static final String SUCCESS = "CALL SUCESS";
    private static final Pattern DTSTART = Pattern.compile("DTSTART[^:\\n]*:(\\d{8}T\\d{6})");
    private static final Pattern UID = Pattern.compile("UID:(\\S+)");

    /** A wake-up task; its status is fixed when its time has come and it is first reported. */
    public static class Task {
        String uid;
        Date time;
        String status;
    }

    /** Number: outside line allowed. */
    public final Map<String, Boolean> phones = new LinkedHashMap<>();
    public final Map<String, List<Task>> tasks = new HashMap<>();
    /** Number: the status word its next wake-up call ends with. */
    public final Map<String, String> outcomes = new HashMap<>();
    /** Finished calls not yet fetched, as getCDRs hands them out. */
    final List<Vector<Object>> calls = new ArrayList<>();
    private int lastCallId = 0;

    public AocServer(int port, Collection<String> numbers) {
        super(port, InetAddress.getLoopbackAddress());
        for (String number : numbers) {
            phones.put(number, false);
        }
        addHandler("aoc.data", this);
        addHandler("ot.hospitality.check", this);
        addHandler("ot.hospitality.wakeup", this);
    }

    @Override
    protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws Exception {
        return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
    }

    /** A finished call: it ends now and started the given seconds before. */
    public synchronized void addCall(String calling, String called, int seconds, double amount) {
        Date stop = new Date();
        calls.add(new Vector<Object>(Arrays.asList(Integer.toString(++lastCallId), calling, called,
                new Date(stop.getTime() - 1000L * seconds), stop, seconds, amount)));
    }

    @Override
    public synchronized Object execute(String method, Vector params) throws Exception {
        // The first three arguments are the site user, password and name.
        switch (method) {
        case "aoc.data.getCDRs":
            return getCdrs(params);
        case "ot.hospitality.check.checkIn":
            return setOutsideLine((Vector) params.get(3), true);
        case "ot.hospitality.check.checkOut":
            return setOutsideLine((Vector) params.get(3), false);
        case "ot.hospitality.wakeup.addTask":
            return addTask((Vector) params.get(3), (String) params.get(4));
        case "ot.hospitality.wakeup.deleteTask":
            return deleteTask((Vector) params.get(3));
        case "ot.hospitality.wakeup.getSiteTaskInfo":
            return getSiteTaskInfo((String) params.get(2));
        default:
            throw new NoSuchMethodException(method);
        }
    }

    private Vector<Object> getCdrs(Vector params) {
        Vector<Object> result = new Vector<>();
        result.add(new Vector<Object>(Arrays.asList("id", "calling", "called", "start", "stop", "duration", "amount")));
        for (Iterator<Vector<Object>> it = calls.iterator(); it.hasNext();) {
            Vector<Object> call = it.next();
            Date start = (Date) call.get(3);
            if (params.size() >= 5 && (start.before((Date) params.get(3)) || start.after((Date) params.get(4)))) {
                continue;
            }
            result.add(call);
            it.remove();
        }
        return result;
    }

    private static Vector<Object> reply(String method, Vector<Object> codes) {
        return new Vector<Object>(Arrays.asList(method, codes));
    }

    private Vector<Object> setOutsideLine(Vector numbers, boolean allowed) {
        Vector<Object> codes = new Vector<>();
        for (Object number : numbers) {
            if (phones.containsKey(number)) {
                phones.put((String) number, allowed);
                System.out.println(number + ": vanjska linija " + (allowed ? "dozvoljena" : "zabranjena"));
                codes.add("OK");
            } else {
                codes.add("UNKNOWN");
            }
        }
        return reply(allowed ? "checkIn" : "checkOut", codes);
    }

    private Vector<Object> addTask(Vector numbers, String calendar) throws Exception {
        Matcher start = DTSTART.matcher(calendar);
        Matcher uid = UID.matcher(calendar);
        Vector<Object> codes = new Vector<>();
        for (Object number : numbers) {
            if (!phones.containsKey(number)) {
                codes.add("UNKNOWN");
            } else if (!start.find(0) || !uid.find(0)) {
                codes.add("ERROR");
            } else {
                Task task = new Task();
                task.uid = uid.group(1);
                task.time = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(start.group(1));
                tasks.computeIfAbsent((String) number, k -> new ArrayList<>()).add(task);
                System.out.println(number + ": budjenje " + task.time + " (" + task.uid + ")");
                codes.add("OK");
            }
        }
        return reply("addTask", codes);
    }

    private Vector<Object> deleteTask(Vector numbers) {
        Vector<Object> codes = new Vector<>();
        for (Object number : numbers) {
            if (tasks.remove(number) == null) {
                codes.add("NOTASK");
            } else {
                System.out.println(number + ": budjenje ponisteno");
                codes.add("OK");
            }
        }
        return reply("deleteTask", codes);
    }

    private Vector<Object> getSiteTaskInfo(String site) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        Date now = new Date();
        Vector<Object> done = new Vector<>();
        for (Map.Entry<String, List<Task>> entry : tasks.entrySet()) {
            for (Task task : entry.getValue()) {
                if (task.time.after(now)) {
                    continue;
                }
                if (task.status == null) {
                    task.status = outcomes.getOrDefault(entry.getKey(), SUCCESS);
                }
                // A failed call is reported as INFO with the failure in the info text.
                boolean failed = task.status.startsWith("CALL FAIL");
                done.add(new Vector<Object>(Arrays.asList(task.uid, failed ? task.status : "Wake-up " + task.status,
                        failed ? "INFO" : task.status, format.format(task.time), entry.getKey())));
            }
        }
        return new Vector<Object>(Arrays.asList(site, new Vector<Object>(Arrays.asList("OK")), done.size(), done));
    }

    /**
     * Arguments: port, then the exchange's phone numbers. Console lines: "call CALLING CALLED
     * SECONDS AMOUNT", "wakeup NUMBER STATUS" (CALL SUCESS, USER BUSY, NO ANSWER, ERROR or CALL
     * FAIL) and "quit".
     */
    public static void main(String[] args) {
        AocServer server = new AocServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        server.start();
        System.out.println("AOC stand-in na portu " + args[0] + ", telefoni " + server.phones.keySet());
        try {
            server.console(new BufferedReader(new InputStreamReader(System.in)));
        } catch (IOException e) {
            System.out.println(e);
        }
        server.shutdown();
    }

    private void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("quit");) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (words[0].equalsIgnoreCase("call")) {
                    String[] rest = words[2].split("\\s+");
                    addCall(words[1], rest[0], Integer.parseInt(rest[1]), Double.parseDouble(rest[2]));
                    System.out.println("Razgovor dodan");
                } else if (words[0].equalsIgnoreCase("wakeup")) {
                    synchronized (this) {
                        outcomes.put(words[1], words[2].toUpperCase());
                    }
                    System.out.println(words[1] + ": budjenje ce zavrsiti s " + words[2].toUpperCase());
                } else if (!line.isBlank()) {
                    throw new IllegalArgumentException(line);
                }
            } catch (RuntimeException e) {
                System.out.println("call CALLING CALLED SECONDS AMOUNT | wakeup NUMBER STATUS | quit");
            }
        }
    }
}
