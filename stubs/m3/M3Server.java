/*
 * Stand-in for the M3 data server, for tests and local runs; it is not the real server.
 * MQL over the Redis protocol on 127.0.0.1:11001: the statement forms that the program sends, answered from
 * the JSON data loaded at start ({"<class>": [rows]}), inserts kept in memory.
 * Web API on 127.0.0.1:18080: a plain stand-in of sign-in (POST /api/login) and of the server's script
 * engine, which knows the one script /klb/crontabSystem.js (the names of the /matrix/entity/bpc_report rows).
 * Start: java -cp target/matrix-report.jar:target/test-classes m3.M3Server stubs/sample.json
 */
package m3;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

public class M3Server {
    public static final int MQL_PORT = 11001;
    public static final int WEB_PORT = 18080;
    static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|!=|>=|<=|[(),=?]|[^\\s(),=?'\"!<>]+)");
    static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<Map<String, Object>>> classes = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private ServerSocket mql;
    private Thread acceptor;
    private HttpServer web;
    private final AtomicInteger clients = new AtomicInteger();

    public M3Server(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String name : data.keySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : data.getJSONArray(name)) {
                rows.add((JSONObject) row);
            }
            classes.put(name, rows);
        }
    }

    public static void main(String[] args) throws IOException {
        M3Server server = new M3Server(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        server.startMql();
        server.startWeb();
        System.out.println("M3 stand-in: MQL on 127.0.0.1:" + MQL_PORT + ", web API on http://127.0.0.1:" + WEB_PORT);
    }

    public void startMql() throws IOException {
        mql = new ServerSocket();
        mql.setReuseAddress(true);
        mql.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), MQL_PORT));
        acceptor = new Thread(() -> {
            while (!mql.isClosed()) {
                try {
                    Socket socket = mql.accept();
                    clients.incrementAndGet();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.start();
    }

    public void startWeb() throws IOException {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEB_PORT), 0);
        web.createContext("/api/login", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("POST".equals(exchange.getRequestMethod()) && !form.getOrDefault("username", "").isEmpty()
                    && !form.getOrDefault("password", "").isEmpty()) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                reply(exchange, 200, session);
            } else {
                reply(exchange, 403, "login refused");
            }
        });
        web.createContext("/script/exec/js", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (!"/klb/crontabSystem.js".equals(query.get("filepath"))) {
                reply(exchange, 404, "script not found");
            } else if (!sessions.contains(query.get("sessionid"))) {
                reply(exchange, 401, "session not valid");
            } else {
                reply(exchange, 200, systemNames());
            }
        });
        web.start();
    }

    public void stop() throws IOException, InterruptedException {
        if (web != null) {
            web.stop(0);
        }
        if (mql != null) {
            mql.close();
            acceptor.join(); // the port is free once the accepting thread has let go of it
        }
    }

    public int clients() {
        return clients.get();
    }

    private synchronized List<Object> systemNames() {
        Set<Object> names = new LinkedHashSet<>();
        for (Map<String, Object> row : classes.getOrDefault("/matrix/entity/bpc_report", Collections.emptyList())) {
            if (row.get("name") != null) {
                names.add(row.get("name"));
            }
        }
        return new ArrayList<>(names);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, Object message) throws IOException {
        byte[] body = JSON.toJSONString(Collections.singletonMap("message", message)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // one connection: commands are arrays of bulk strings: MQL, statement[, options[, packed parameters]]
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[][] args = new byte[Integer.parseInt(line(in).substring(1))][];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readNBytes(Integer.parseInt(line(in).substring(1)));
                    line(in);
                }
                try {
                    if (args.length < 2 || !"MQL".equalsIgnoreCase(new String(args[0], StandardCharsets.UTF_8))) {
                        throw new IllegalArgumentException("unknown command");
                    }
                    List<Object> params = args.length > 3 ? unpack(args[3]) : Collections.emptyList();
                    byte[] body = execute(new String(args[1], StandardCharsets.UTF_8), params).getBytes(StandardCharsets.UTF_8);
                    out.write(("$" + body.length + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    out.write(("-ERR " + String.valueOf(e.getMessage()).replaceAll("[\r\n]", " ") + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        } finally {
            clients.decrementAndGet();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    private static List<Object> unpack(byte[] packed) throws IOException {
        List<Object> values = new ArrayList<>();
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packed);
        for (Value v : unpacker.unpackValue().asArrayValue()) {
            values.add(v.isNilValue() ? null : v.isIntegerValue() ? (Object) v.asIntegerValue().toLong()
                    : v.isStringValue() ? v.asStringValue().asString() : v.toString());
        }
        if (unpacker.hasNext()) {
            throw new IllegalArgumentException("parameters: more than one MessagePack array");
        }
        return values;
    }

    synchronized String execute(String statement, List<Object> params) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(statement);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!statement.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("syntax error near: " + statement.substring(end));
        }
        Mql mql = new Mql(tokens, params.iterator());
        List<Map<String, Object>> data = mql.accept("insert") ? insert(mql) : mql.accept("select") ? select(mql) : null;
        if (data == null || mql.pos < tokens.size()) {
            throw new IllegalArgumentException("unsupported statement: " + statement);
        }
        return JSON.toJSONString(Collections.singletonMap("message", Collections.singletonMap("data", data)));
    }

    private List<Map<String, Object>> insert(Mql mql) {
        mql.expect("into");
        String name = mql.next();
        List<String> columns = new ArrayList<>();
        mql.expect("(");
        do {
            columns.add(mql.next());
        } while (mql.accept(","));
        mql.expect(")");
        mql.expect("values");
        mql.expect("(");
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                mql.expect(",");
            }
            row.put(columns.get(i), mql.value());
        }
        mql.expect(")");
        classes.computeIfAbsent(name, k -> new ArrayList<>()).add(row);
        return Collections.emptyList();
    }

    // select [distinct] item, ... from class [where column op value and ...] [limit value] [with version]
    // item: column [as alias] | count(column) [as alias] | column.time(start, end)
    private List<Map<String, Object>> select(Mql mql) {
        boolean distinct = mql.accept("distinct");
        List<String[]> items = new ArrayList<>();
        do {
            String column = mql.next();
            String kind = "column";
            if (column.endsWith(".time")) {
                column = column.substring(0, column.length() - 5);
                mql.expect("(");
                Object start = mql.value();
                mql.expect(",");
                Object stop = mql.value();
                mql.expect(")");
                items.add(new String[] {"time", column, column, String.valueOf(start), String.valueOf(stop)});
                continue;
            }
            if (mql.accept("(")) {
                if (!column.equalsIgnoreCase("count")) {
                    throw new IllegalArgumentException("unsupported function: " + column);
                }
                kind = "count";
                column = mql.next();
                mql.expect(")");
            }
            items.add(new String[] {kind, column, mql.accept("as") ? mql.next() : column});
        } while (mql.accept(","));
        mql.expect("from");
        String name = mql.next();
        List<Object[]> conditions = new ArrayList<>();
        if (mql.accept("where")) {
            do {
                conditions.add(new Object[] {mql.next(), mql.next(), mql.value()});
            } while (mql.accept("and"));
        }
        long limit = mql.accept("limit") ? Long.parseLong(String.valueOf(mql.value())) : -1;
        boolean versions = mql.accept("with") && mql.expect("version");

        // each stored row of an id is a version of it: without "with version" only the newest counts
        Map<Object, Map<String, Object>> current = new LinkedHashMap<>();
        for (Map<String, Object> row : classes.getOrDefault(name, Collections.emptyList())) {
            current.put(versions || row.get("id") == null ? new Object() : row.get("id"), row);
        }
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> row : current.values()) {
            if (conditions.stream().allMatch(c -> matches(row.get((String) c[0]), (String) c[1], c[2]))) {
                matching.add(row);
            }
        }
        Set<Map<String, Object>> result = distinct ? new LinkedHashSet<>() : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        if (items.stream().anyMatch(item -> item[0].equals("count"))) {
            rows.add(Collections.singletonMap(items.get(0)[2], (Object) matching.size()));
            return rows;
        }
        for (Map<String, Object> row : matching) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String[] item : items) {
                Object value = row.get(item[1]);
                if (value != null && item[0].equals("time")) {
                    List<Object> points = new ArrayList<>();
                    for (Object point : (List<?>) value) {
                        Object time = ((List<?>) point).get(0);
                        if (compare(time, item[3]) >= 0 && compare(time, item[4]) <= 0) {
                            points.add(point);
                        }
                    }
                    value = points;
                }
                if (value != null) {
                    out.put(item[2], value);
                }
            }
            if (result == null || result.add(out)) {
                rows.add(out);
            }
        }
        return limit < 0 || limit >= rows.size() ? rows : rows.subList(0, (int) limit);
    }

    private static boolean matches(Object value, String op, Object expected) {
        if (value == null || expected == null) {
            return false;
        }
        int c = compare(value, expected);
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unsupported operator: " + op);
        }
    }

    // two date-times compare as instants, two numbers as numbers, anything else as text
    static int compare(Object a, Object b) {
        Long ta = instant(a.toString());
        Long tb = instant(b.toString());
        if (ta != null && tb != null) {
            return ta.compareTo(tb);
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static Long instant(String text) {
        try {
            if (text.endsWith("Z")) {
                return Instant.parse(text).toEpochMilli();
            }
            return LocalDateTime.parse(text, LOCAL_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // the tokens of one statement, and its parameters bound to the ? marks in order
    static class Mql {
        final List<String> tokens;
        final Iterator<Object> params;
        int pos;

        Mql(List<String> tokens, Iterator<Object> params) {
            this.tokens = tokens;
            this.params = params;
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("unexpected end of statement");
            }
            return tokens.get(pos++);
        }

        boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected " + word + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
            }
            return true;
        }

        Object value() {
            String token = next();
            if (token.equals("?")) {
                if (!params.hasNext()) {
                    throw new IllegalArgumentException("no parameter for ?");
                }
                return params.next();
            }
            if (token.startsWith("'") || token.startsWith("\"")) {
                return token.substring(1, token.length() - 1);
            }
            return new BigDecimal(token);
        }
    }
}
