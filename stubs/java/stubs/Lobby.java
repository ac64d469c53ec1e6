// Stand-in for the conferencing service's lobby pages (guest_path /guest.jsp, lobby_path /lobby.jsp): issues meeting
// user ids for known accounts and links back to the app; served by WebServer for the tests and the start command.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Lobby {

    public static class User {
        public final String name;
        public final Accounts.Account account;

        User(String name, Accounts.Account account) {
            this.name = name;
            this.account = account;
        }
    }

    /** Meeting user ids (uid36) issued so far, with the user each was issued to. */
    public static final Map<String, User> USERS = new ConcurrentHashMap<String, User>();

    private static final SecureRandom RANDOM = new SecureRandom();

    static void guest(HttpExchange x) throws IOException {
        Map<String, String> query = WebServer.query(x);
        Accounts.Account account = Accounts.find(query.get("an"), query.get("ac"));
        String uid36 = null;
        if (account != null) {
            uid36 = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
            USERS.put(uid36, new User(query.containsKey("un") ? query.get("un") : "Guest", account));
        }
        page(x, uid36);
    }

    static void lobby(HttpExchange x) throws IOException {
        String uid36 = WebServer.query(x).get("uid36");
        page(x, uid36 != null && USERS.containsKey(uid36) ? uid36 : null);
    }

    private static void page(HttpExchange x, String uid36) throws IOException {
        String host = WebServer.host(x);
        String body = uid36 == null ? "<p>No conference has this access number and code.</p>"
                : "<a href=\"https://" + host + "/lobby.jsp?uid36=" + uid36 + "&shareserver=" + host
                        + "&shareServerPort=" + WebServer.MEETING_PORT + "\">Join the meeting</a>";
        WebServer.send(x, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }
}
