// Stand-in for the misH database (an Oracle server): a JDBC driver for URLs "jdbc:mish:" followed
// by an H2 URL without "jdbc:". It opens that H2 connection and hands it back unchanged but for
// one thing: SQL carrying Oracle's outer-join mark (+), which H2 does not take, is rewritten into
// LEFT OUTER JOINs before H2 prepares it.
package mish;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MishDriver implements Driver {

    static final String PREFIX = "jdbc:mish:";

    private static final Pattern SELECT = Pattern.compile(
            "(?is)(.*?\\bFROM\\s+)(.*?)\\s+WHERE\\s+(.*?)(\\s+(?:GROUP|ORDER)\\s+BY\\s+.*)?");
    private static final Pattern MARKED = Pattern.compile("(\\w+)\\.\\w+\\s*\\(\\+\\)");

    static {
        try {
            DriverManager.registerDriver(new MishDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * Each table whose columns carry (+) leaves the comma list for "LEFT OUTER JOIN table alias
     * ON" all of its (+) conditions, marks removed; the other conditions stay in WHERE. The joins
     * come before WHERE, so the parameters keep their order where the (+) conditions are written
     * first and table by table, as the service writes them.
     */
    static String rewrite(String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!sql.contains("(+)") || !select.matches()) {
            return sql;
        }
        Map<String, List<String>> joins = new LinkedHashMap<>();
        List<String> where = new ArrayList<>();
        for (String condition : select.group(3).split("(?i)\\s+AND\\s+")) {
            Matcher marked = MARKED.matcher(condition);
            if (marked.find()) {
                joins.computeIfAbsent(marked.group(1).toLowerCase(), k -> new ArrayList<>())
                        .add(condition.replaceAll("\\s*\\(\\+\\)\\s*", " ").trim());
            } else {
                where.add(condition);
            }
        }
        List<String> tables = new ArrayList<>();
        StringBuilder joined = new StringBuilder();
        for (String table : select.group(2).split(",")) {
            String[] words = table.trim().split("\\s+");
            List<String> on = joins.get(words[words.length - 1].toLowerCase());
            if (on == null) {
                tables.add(table.trim());
            } else {
                joined.append(" LEFT OUTER JOIN ").append(table.trim()).append(" ON ").append(String.join(" AND ", on));
            }
        }
        return select.group(1) + String.join(",", tables) + joined
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + (select.group(4) == null ? "" : select.group(4));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
