/*
 * Stand-in for the AppIron inspection server, which can't be had here. JDK only; start it from the
 * project's root with: java stubs/server/AppIronServer.java [port]   (default 8090)
 * It listens on 127.0.0.1 under the context /appiron and reads its registry from
 * stubs/server/appiron.properties:
 *   app.<appId>=<version>[,<version>...]   apps that /authApp accepts
 *   authkey.<nonce>=<yyyyMMdd>             keys that /registDevice accepts, with their last valid day
 * Registered devices are kept in memory while it runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppIronServer {

    private static final Properties registry = new Properties();
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        try (InputStream in = new FileInputStream("stubs/server/appiron.properties")) {
            registry.load(in);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appiron/authApp", exchange -> reply(exchange, authApp(form(exchange))));
        server.createContext("/appiron/registDevice", exchange -> reply(exchange, registDevice(form(exchange))));
        server.start();
        System.out.println("AppIron server stand-in at http://127.0.0.1:" + port + "/appiron");
    }

    /** "0000", a fresh session id and token for a registered app and version, else "9001" */
    private static String authApp(Map<String, String> form) {
        String versions = registry.getProperty("app." + form.get("appId"));
        if (versions == null || !Arrays.asList(versions.split(",")).contains(form.get("appVer"))) {
            return "9001\n";
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        String sessionId = String.format("%032x", new BigInteger(128, random));
        return "0000\n" + sessionId + "\n" + Base64.getEncoder().encodeToString(token) + "\n";
    }

    /** "90003" unknown key, "90001" key past its day, "90002" device already registered, else "0000" */
    private static String registDevice(Map<String, String> form) {
        String lastDay = registry.getProperty("authkey." + form.get("nonce"));
        if (lastDay == null) {
            return "90003\n";
        }
        if (LocalDate.now().isAfter(LocalDate.parse(lastDay.trim(), DateTimeFormatter.BASIC_ISO_DATE))) {
            return "90001\n";
        }
        if (!devices.add(form.get("deviceId"))) {
            return "90002\n";
        }
        return "0000\n";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
