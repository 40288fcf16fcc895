// Stand-in for the operator's servers: the backend (HTTP on 127.0.0.1:8080, POST /login and /reset) and the
// VPN gateway (TCP ports 9001-9002 for du; TLS ports 9443-9444 for Etisalat, which print the SNI they get).
// Run: java stubs/Backend.java stubs/accounts.txt (lines "username password yyyy-MM-dd").
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class Backend {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Map<String, String[]> accounts = new HashMap<>();
    static final Map<String, Set<Socket>> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3) accounts.put(account[0], account);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 8080), 0);
        http.createContext("/login", exchange -> answer(exchange, login(form(exchange))));
        http.createContext("/reset", exchange -> answer(exchange, reset(form(exchange))));
        http.start();
        File keystore = File.createTempFile("gateway", ".p12");
        keystore.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=gateway", "-keystore", keystore.getPath(), "-storepass", "gateway").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, "gateway".toCharArray()), "gateway".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (int port : new int[]{9001, 9002}) listen(new ServerSocket(port, 50, LOOPBACK));
        for (int port : new int[]{9443, 9444}) listen(ssl.getServerSocketFactory().createServerSocket(port, 50, LOOPBACK));
        System.out.println("Backend on http://127.0.0.1:8080/, gateway on 9001-9002 (TCP) and 9443-9444 (TLS)");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
        }
        return form;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String[] account(String username, String password) {
        String[] account = accounts.get(username);
        return account != null && account[1].equals(password) ? account : null;
    }

    static boolean valid(String[] account) {
        return account != null && !LocalDate.parse(account[2]).isBefore(LocalDate.now());
    }

    static String login(Map<String, String> form) {
        String[] account = account(form.get("username"), form.get("password"));
        if (account == null) return "{\"status\":false,\"message\":\"Wrong username or password\"}";
        if (!valid(account)) return "{\"status\":false,\"message\":\"Your account expired on " + account[2] + "\"}";
        return "{\"status\":true,\"validity\":\"" + account[2] + "\",\"remaining_days\":\"" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[2]))
                + "\",\"etisalat_servers\":\"127.0.0.1:9443,127.0.0.1:9444\",\"du_servers\":\"127.0.0.1:9001,127.0.0.1:9002\",\"sni\":\"sni.example.com\""
                + ",\"enc_server\":\"127.0.0.1\",\"reset_url\":\"http://127.0.0.1:8080/reset\"}";
    }

    static String reset(Map<String, String> form) throws IOException {
        String[] account = account(form.get("username"), form.get("password"));
        if (account == null) return "";
        Set<Socket> live = sessions.getOrDefault(account[0], Collections.emptySet());
        int closed = live.size();
        for (Socket socket : live) socket.close();
        return "Reset done: " + closed + " VPN session(s) closed";
    }

    static void listen(ServerSocket server) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> session(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    static void session(Socket socket) {
        String[] login = {""};
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).startHandshake();
                System.out.println("SNI: " + ((ExtendedSSLSession) ((SSLSocket) s).getSession()).getRequestedServerNames());
            }
            Writer out = new OutputStreamWriter(s.getOutputStream());
            login = String.valueOf(in.readLine()).split(" ");
            boolean ok = valid(account(login[0], login.length > 1 ? login[1] : ""));
            out.write(ok ? "OK\n" : "FAIL\n");
            out.flush();
            if (!ok) return;
            sessions.computeIfAbsent(login[0], user -> ConcurrentHashMap.newKeySet()).add(s);
            for (String line; (line = in.readLine()) != null; out.flush()) out.write(line + "\n");
        } catch (IOException e) {
            // the client or a reset closed the session
        } finally {
            sessions.getOrDefault(login[0], new HashSet<>()).remove(socket);
        }
    }
}
