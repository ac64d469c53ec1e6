// Stand-in for the conferencing service's HTTPS hosts (API_AUTHORITY, API_CC_AUTHORITY, API_CORE_AUTHORITY and the
// lobby host): one server on 127.0.0.1:443 with stubs/localhost.p12, started by the tests and the start command,
// which also starts the meeting server (MeetingServer).
package stubs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {
    public static final int PORT = 443;
    /** The meeting server's TLS socket port, named by the lobby's hand-back link. */
    public static final int MEETING_PORT = 8443;
    public static final char[] PASSWORD = "changeit".toCharArray();
    /** Raw query strings of the usage pings received, oldest first. */
    public static final List<String> USAGE_PINGS = new CopyOnWriteArrayList<String>();

    private static final PhoneNumberUtil PHONES = PhoneNumberUtil.getInstance();
    private static HttpsServer server;

    public static synchronized HttpsServer start() throws Exception {
        if (server == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newCachedThreadPool());
            s.createContext("/api/1.3/svc/rs/accounts/", WebServer::account);
            s.createContext("/validatenumbers", WebServer::validate);
            s.createContext("/interface/audiopicker.jsp", WebServer::picker);
            s.createContext("/services/rest/AudioDialOut/", AudioDialOut::handle);
            s.createContext("/rt/mobile_apps/mobile_apps_access.php", WebServer::usage);
            s.createContext("/guest.jsp", Lobby::guest);
            s.createContext("/lobby.jsp", Lobby::lobby);
            s.createContext("/stream.mp3", WebServer::stream);
            s.createContext("/protobuf", MeetingServer::tunnel);
            s.createContext("/presenter/", MeetingServer::presenter);
            s.start();
            MeetingServer.listen(tls);
            server = s;
        }
        return server;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] body(HttpExchange x) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = x.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    static Map<String, String> query(HttpExchange x) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    /** The request's host name without a port. */
    static String host(HttpExchange x) {
        return x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    }

    /** A phone number valid in the US or, read with a leading +, internationally. */
    public static boolean dialable(String number) {
        return valid(number, "US") || valid("+" + number, "ZZ");
    }

    private static boolean valid(String number, String region) {
        try {
            return PHONES.isValidNumber(PHONES.parse(number, region));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private static void account(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Accounts.Account account = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] c = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 3);
            account = c.length == 3 ? Accounts.find(c[0], c[1]) : null;
            if (account != null && !account.passCode.equals(c[2])) {
                account = null;
            }
        }
        String path = x.getRequestURI().getPath();
        if (account == null) {
            send(x, 401, "text/plain", "Not Authorized");
        } else if (path.endsWith("/accounts/option/ACTIVE")) {
            send(x, 200, "text/plain", "ACTIVE");
        } else if (path.endsWith("/accounts/internationalNumbers.json")) {
            StringBuilder list = new StringBuilder();
            for (String number : account.internationalNumbers) {
                list.append(list.length() == 0 ? "" : ",").append("{\"number\":\"").append(number).append("\"}");
            }
            send(x, 200, "application/json",
                    "{\"listInternationalNumbersResult\":{\"internationalNumber\":[" + list + "]}}");
        } else {
            send(x, 404, "text/plain", "Not Found");
        }
    }

    private static void validate(HttpExchange x) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
        try {
            JSONArray numbers = new JSONObject(new String(body(x), StandardCharsets.UTF_8)).getJSONArray("phoneNumbers");
            for (int i = 0; i < numbers.length(); i++) {
                result.put(numbers.getString(i), dialable(numbers.getString(i)));
            }
            send(x, 200, "application/json", new JSONObject().put("phoneNumbers", new JSONObject(result)).toString());
        } catch (JSONException e) {
            send(x, 400, "text/plain", e.getMessage());
        }
    }

    private static void picker(HttpExchange x) throws IOException {
        send(x, 200, "application/json", "{\"server\":\"https://" + host(x) + "\"}");
    }

    private static void usage(HttpExchange x) throws IOException {
        USAGE_PINGS.add(x.getRequestURI().getRawQuery());
        send(x, 200, "text/plain", "");
    }

    private static void stream(HttpExchange x) throws IOException {
        send(x, 200, "audio/mpeg", Files.readAllBytes(Paths.get("stubs/stream.mp3")));
    }
}
