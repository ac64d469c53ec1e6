// Stand-in for the audio dial-out web service (<picker server>/services/rest/AudioDialOut): each status poll moves a
// call's state on; no phone network behind it. Served by WebServer for the tests and the start command.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioDialOut {

    private static class Call {
        private final String[] states;
        private int polls;
        private boolean canceled;

        Call(String... states) {
            this.states = states;
        }

        synchronized String poll() {
            return canceled ? "CANCELED" : states[Math.min(polls++, states.length - 1)];
        }

        synchronized void cancel() {
            canceled = true;
        }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);
    private static final Map<String, Call> CALLS = new ConcurrentHashMap<String, Call>();

    /**
     * Dial chair: endpoint/an/ac/pin/name/phone; dial participant: endpoint/an/ac/name/phone; status/id; cancel/id.
     * Anything else, such as the status of an unknown call, is a 404 with no body.
     */
    static void handle(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getRawPath().replaceFirst("^/services/rest/AudioDialOut/", "")
                .replaceFirst("\\.json$", "").split("/");
        Call call = p.length == 2 ? CALLS.get(p[1]) : null;
        if (call != null && p[0].equals("status")) {
            WebServer.send(x, 200, "text/plain", call.poll());
        } else if (p.length == 2 && p[0].equals("cancel")) {
            if (call != null) {
                call.cancel();
            }
            WebServer.send(x, 200, "text/plain", String.valueOf(call != null));
        } else if (p.length == 5 || p.length == 6) {
            Accounts.Account account = Accounts.find(p[1], p[2]);
            String id = String.valueOf(NEXT_ID.getAndIncrement());
            CALLS.put(id, account == null || p.length == 6 && !account.passCode.equals(p[3])
                    ? new Call("AUTHENTICATING", "INVALID_LOGIN")
                    : new Call("AUTHENTICATING", "DIALING", WebServer.dialable(p[p.length - 1]) ? "IN_MENU" : "FAILED"));
            WebServer.send(x, 200, "text/plain", id);
        } else {
            WebServer.send(x, 404, "text/plain", "");
        }
    }
}
