/* Stand-in for the app's server (http://api-server.example), which can't be had here: a small HTTP server
 * on this machine that keeps accounts and answers the three paths that Registration posts to, by the rules
 * that Registration reads. Switched to maintenance, it answers 503 to every request. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static class Account {
        public String password;
        public boolean banned;
        public int coins;
        // the rows that coins2.6.php added: every field that was posted with them
        public final List<Map<String, String>> coinRows = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public volatile boolean maintenance;
    // paths whose script fails: they answer 500
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Account add(String email, String password, boolean banned, int coins) {
        Account account = new Account();
        account.password = password;
        account.banned = banned;
        account.coins = coins;
        accounts.put(email, account);
        return account;
    }

    /** Lines of "email password banned coins"; a line that starts with # is a comment. */
    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) {
                add(f[0], f[1], Boolean.parseBoolean(f[2]), Integer.parseInt(f[3]));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        int status = 200;
        String answer;
        Account account = accounts.get(String.valueOf(fields.get("user_id")));
        if (maintenance) {
            status = 503;
            answer = "<html><body><h1>503 Service Unavailable</h1></body></html>";
        } else if (failing.contains(path)) {
            status = 500;
            answer = "Internal Server Error";
        } else if (!path.equals("/user/autenticazione.php") && !path.equals("/user/banned.php")
                && !path.equals("/addtodatabase/coins2.6.php")) {
            status = 404;
            answer = "Not Found";
        } else if (account == null) {
            answer = "No records matching your query were found.";
        } else if (path.equals("/user/autenticazione.php")) {
            answer = account.password.equals(fields.get("password"))
                    ? "<html><body><h1>Area riservata</h1></body></html>"
                    : "I dati indicati non sono corretti.";
        } else if (path.equals("/user/banned.php")) {
            answer = account.banned ? "1" : "0";
        } else {
            account.coins += Integer.parseInt(fields.get("coins"));
            account.coinRows.add(fields);
            answer = "Coins: " + account.coins;
        }
        System.out.println("server: " + path + " " + fields + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
