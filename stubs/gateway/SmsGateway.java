/*
 * Stand-in for the SMS gateway that the MIDlet talks to, which can't be had here.
 * It serves the gateway's requests on localhost from its own data file (stubs/gateway.properties):
 * the method list, the limits, the balance, and the send, which charges the account and writes
 * each SMS to its output. Start it with: java stubs/gateway/SmsGateway.java [data file]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class SmsGateway implements HttpHandler {
    private final Properties data;
    private final PrintStream out;
    private final List<String[]> methods = new ArrayList<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final Map<String, Integer> sentToday = new HashMap<>();
    private HttpServer server;

    public SmsGateway(Properties data, PrintStream out) {
        this.data = data;
        this.out = out;
        for (int i = 0; data.containsKey("method." + i); i++) {
            methods.add(data.getProperty("method." + i).split(";"));
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                balances.put(key.substring(8), new BigDecimal(data.getProperty(key).split(";")[1]));
            }
        }
    }

    public static SmsGateway load(String file, PrintStream out) throws IOException {
        Properties data = new Properties();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        return new SmsGateway(data, out);
    }

    public void start() throws IOException {
        int port = Integer.parseInt(data.getProperty("port"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(data.getProperty("path"), this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] reply = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    private synchronized String answer(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        String stamp = data.getProperty("stamp");
        if (action.equals("getmethods")) {
            StringBuilder sb = new StringBuilder("count=" + methods.size());
            for (int i = 0; i < methods.size(); i++) {
                sb.append('&').append(i).append('=').append(String.join(";", methods.get(i)));
            }
            return sb.append("&update=").append(stamp).toString();
        }
        if (action.equals("getlimits")) {
            StringBuilder sb = new StringBuilder("?\n");
            for (String[] m : methods) {
                sb.append(m[0]).append(": латиниця ").append(m[1]).append(", кирилиця ").append(m[2]).append('\n');
            }
            return sb.toString();
        }
        String id = q.getOrDefault("id", "");
        String account = data.getProperty("account." + id);
        boolean known = account != null && account.split(";")[0].equals(q.get("log"));
        if (action.equals("getmoney")) {
            return known ? "?\nmoney=" + balances.get(id) : "?\nres=Невірний логін або пароль";
        }
        if (!action.equals("send")) {
            return "?\nres=Невідомий запит";
        }
        if (!stamp.equals(q.get("lu"))) {
            return "?\nsent=0&update=" + stamp;
        }
        if (!known) {
            return "?\nsent=0&res=Невірний логін або пароль";
        }
        int met;
        try {
            met = Integer.parseInt(q.getOrDefault("met", ""));
        } catch (NumberFormatException e) {
            met = -1;
        }
        if (met < 0 || met >= methods.size()) {
            return "?\nsent=0&res=Невідомий метод";
        }
        BigDecimal price = new BigDecimal(data.getProperty("price"));
        if (balances.get(id).compareTo(price) < 0) {
            return "?\nsent=0&res=Недостатньо коштів";
        }
        balances.put(id, balances.get(id).subtract(price));
        String day = id + " " + LocalDate.now();
        sentToday.merge(day, 1, Integer::sum);
        out.println("SMS " + q.get("number") + " " + methods.get(met)[0] + ": " + q.get("msg").replace("\n", "\\n"));
        return "?\nsent=1&res=Прийнято&money=" + balances.get(id) + "&tsent=" + sentToday.get(day);
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = load(args.length > 0 ? args[0] : "stubs/gateway.properties", System.out);
        gateway.start();
        System.out.println("SMS gateway stand-in on http://localhost:" + gateway.data.getProperty("port")
                + gateway.data.getProperty("path"));
    }
}
