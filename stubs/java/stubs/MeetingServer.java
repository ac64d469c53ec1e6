// Stand-in for the conferencing service's meeting server: the web meeting's protobuf frames (message-ids.properties)
// over the HTTP tunnel at /protobuf on WebServer and over TLS on WebServer.MEETING_PORT. The presenter's side is
// played over HTTPS on WebServer: POST /presenter/slide?id=<slide id> with an image makes a slide, and
// POST /presenter/messages sends protobuf text-format messages, one a line, each naming its class first.
package stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.ixdero.protocol.client.LoginClient;
import com.ixdero.protocol.server.LoginServer;
import com.ixdero.protocol.server.SlideDisplayServer;
import com.ixdero.protocol.shared.Chat;
import com.ixdero.protocol.shared.FlowControl;
import com.ixdero.protocol.shared.Stream;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class MeetingServer {
    /** Participants' open connections, oldest first. */
    public static final List<Connection> CONNECTIONS = new CopyOnWriteArrayList<Connection>();

    private static final byte[] PREAMBLE = "SRVHD".getBytes(StandardCharsets.US_ASCII);
    private static final int PADDING = 32 * 1024;
    private static final int CHUNK = 16 * 1024;
    private static final Map<String, Integer> IDS = new HashMap<String, Integer>();
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
    /** The display a presenter message belongs to, by its outer class, as its Subscribe message names it. */
    private static final Map<String, String> DISPLAYS = new HashMap<String, String>();
    private static final Map<String, byte[]> SLIDES = new ConcurrentHashMap<String, byte[]>();
    private static final Map<Integer, Connection> SESSIONS = new ConcurrentHashMap<Integer, Connection>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();

    static {
        Properties ids = new Properties();
        try (InputStream in = MeetingServer.class.getResourceAsStream("/com/ixdero/protocol/message-ids.properties")) {
            ids.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String id : ids.stringPropertyNames()) {
            IDS.put(ids.getProperty(id), Integer.valueOf(id));
            NAMES.put(Integer.valueOf(id), ids.getProperty(id));
        }
        String[] displays = {"SlideDisplayClient", "SlideDisplay", "WhiteboardDisplay", "WhiteboardDisplay",
                "AppshareDisplay", "AppShareDisplay", "Display", "Display", "VideoDisplayClient", "VideoDisplay",
                "Poll", "Poll", "PollClient", "Poll", "Chat", "Chat"};
        for (int i = 0; i < displays.length; i += 2) {
            DISPLAYS.put(displays[i], displays[i + 1]);
        }
    }

    /** One participant's connection, over either transport. */
    public static class Connection {
        /** The server the participant connected to: the tunnel's host name with port 443, or 127.0.0.1:8443. */
        public final String server;
        /** The lobby's user id, once Hello has logged it in. */
        public volatile String user;
        /** The Subscribe and Unsubscribe messages received, by simple name, in order. */
        public final List<String> subscriptions = new CopyOnWriteArrayList<String>();
        private final OutputStream out;
        private final Closeable closer;
        private final ByteArrayOutputStream input = new ByteArrayOutputStream();
        private int skip = PREAMBLE.length;

        Connection(String server, OutputStream out, Closeable closer) {
            this.server = server;
            this.out = out;
            this.closer = closer;
            write(PREAMBLE);
            CONNECTIONS.add(this);
        }

        /** Drops the connection, as a lost network would. */
        public void cut() {
            CONNECTIONS.remove(this);
            try {
                closer.close();
            } catch (IOException e) {
                // already gone
            }
        }

        boolean subscribed(String display) {
            return subscriptions.lastIndexOf("SubscribeTo" + display) > subscriptions.lastIndexOf("UnsubscribeTo" + display);
        }

        private void write(byte[] bytes) {
            synchronized (out) {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    cut();
                }
                out.notifyAll();
            }
        }

        void send(String name, byte[] body) {
            write(ByteBuffer.allocate(4 + body.length).putShort(IDS.get(name).shortValue())
                    .putShort((short) body.length).put(body).array());
        }

        void send(Message message) {
            send(message.getClass().getName(), message.toByteArray());
        }

        /** Takes the next bytes of the participant's stream: its preamble, then frames. */
        synchronized void read(byte[] bytes, int length) throws IOException {
            input.write(bytes, 0, length);
            ByteBuffer in = ByteBuffer.wrap(input.toByteArray());
            in.position(Math.min(skip, in.limit()));
            skip -= in.position();
            while (in.remaining() >= 4 && in.remaining() >= 4 + (in.getShort(in.position() + 2) & 0xffff)) {
                String name = NAMES.get(in.getShort() & 0xffff);
                byte[] body = new byte[in.getShort() & 0xffff];
                in.get(body);
                receive(name, body);
            }
            input.reset();
            input.write(in.array(), in.position(), in.remaining());
        }

        private void receive(String name, byte[] body) throws IOException {
            String simple = name.substring(name.indexOf('$') + 1);
            if (simple.startsWith("SubscribeTo") || simple.startsWith("UnsubscribeTo")) {
                subscriptions.add(simple);
            } else if (name.equals(LoginServer.Hello.class.getName())) {
                String id = LoginServer.Hello.parseFrom(body).getUser();
                if (Lobby.USERS.containsKey(id)) {
                    user = id;
                    send(LoginClient.Success.newBuilder().setUserId(id).build());
                }
            } else if (name.equals(FlowControl.TestPing.class.getName())) {
                send(FlowControl.TestPong.getDefaultInstance());
            } else if (name.equals(FlowControl.Ping.class.getName())) {
                FlowControl.Ping ping = FlowControl.Ping.parseFrom(body);
                send(FlowControl.Pong.newBuilder().setUserId(ping.getUserId()).setAckSize(ping.getAckSize())
                        .setTimestamp(ping.getTimestamp()).build());
            } else if (name.equals(Chat.ChatMessage.class.getName())) {
                Chat.ChatMessage chat = Chat.ChatMessage.parseFrom(body).toBuilder()
                        .setSenderName(Lobby.USERS.get(user).name).build();
                for (Connection c : CONNECTIONS) {
                    if (c != this && c.subscribed("Chat")) {
                        c.send(chat);
                    }
                }
            } else if (name.equals(Chat.HandRaiseMessage.class.getName())) {
                send(Chat.HandRaiseMessage.parseFrom(body));
            } else if (name.equals(SlideDisplayServer.DownloadSlide.class.getName())) {
                SlideDisplayServer.DownloadSlide download = SlideDisplayServer.DownloadSlide.parseFrom(body);
                byte[] image = SLIDES.get(download.getId());
                String stream = download.getStreamId();
                send(Stream.Start.newBuilder().setStreamId(stream).setLength(image.length).build());
                for (int i = 0; i < image.length; i += CHUNK) {
                    send(Stream.Chunk.newBuilder().setStreamId(stream)
                            .setData(ByteString.copyFrom(image, i, Math.min(CHUNK, image.length - i))).build());
                }
                send(Stream.End.newBuilder().setStreamId(stream).build());
            }
        }
    }

    /** Serves the TLS socket transport. */
    static void listen(SSLContext tls) throws IOException {
        final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(WebServer.MEETING_PORT, 50, InetAddress.getLoopbackAddress());
        THREADS.execute(() -> {
            while (true) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    THREADS.execute(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void serve(SSLSocket socket) {
        Connection c = null;
        try {
            socket.startHandshake();
            c = new Connection(socket.getLocalAddress().getHostAddress() + ":" + WebServer.MEETING_PORT,
                    socket.getOutputStream(), socket);
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                c.read(buffer, n);
            }
        } catch (IOException e) {
            // the participant left
        } finally {
            if (c != null) {
                c.cut();
            } else {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /** The HTTP tunnel: POSTs carry the participant's stream, GETs take what is queued for it, after padding. */
    static void tunnel(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery();
        int session = query == null ? RANDOM.nextInt(Integer.MAX_VALUE) + 1
                : Integer.parseInt(query.substring(query.indexOf('=') + 1));
        if (query == null) {
            SESSIONS.put(session, new Connection(WebServer.host(x) + ":" + WebServer.PORT, new ByteArrayOutputStream(),
                    () -> SESSIONS.remove(session)));
        }
        Connection c = SESSIONS.get(session);
        if (c == null) {
            WebServer.send(x, 404, "text/plain", "No such session");
        } else if ("POST".equals(x.getRequestMethod())) {
            byte[] body = WebServer.body(x);
            c.read(body, body.length);
            WebServer.send(x, 200, "application/octet-stream", ByteBuffer.allocate(4).putInt(session).array());
        } else {
            ByteArrayOutputStream queue = (ByteArrayOutputStream) c.out;
            byte[] data;
            synchronized (queue) {
                try {
                    if (queue.size() == 0) {
                        queue.wait(1000);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                data = queue.toByteArray();
                queue.reset();
            }
            byte[] response = new byte[PADDING + data.length];
            System.arraycopy(data, 0, response, PADDING, data.length);
            WebServer.send(x, 200, "application/octet-stream", response);
        }
    }

    /** The presenter's side: slides, and messages for the participants subscribed to their display. */
    static void presenter(HttpExchange x) throws IOException {
        byte[] body = WebServer.body(x);
        try {
            if (x.getRequestURI().getPath().equals("/presenter/slide")) {
                SLIDES.put(WebServer.query(x).get("id"), body);
            } else {
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    String[] named = line.trim().split(" ", 2);
                    if (named[0].isEmpty()) {
                        continue;
                    }
                    String outer = named[0].substring(0, named[0].indexOf('$'));
                    DynamicMessage.Builder message = DynamicMessage.newBuilder(((FileDescriptor) Class.forName(outer)
                            .getMethod("getDescriptor").invoke(null)).findMessageTypeByName(named[0].substring(outer.length() + 1)));
                    TextFormat.merge(named.length > 1 ? named[1] : "", message);
                    byte[] bytes = message.build().toByteArray();
                    String display = DISPLAYS.get(outer.substring(outer.lastIndexOf('.') + 1));
                    for (Connection c : CONNECTIONS) {
                        if (c.user != null && (display == null || c.subscribed(display))) {
                            c.send(named[0], bytes);
                        }
                    }
                }
            }
            WebServer.send(x, 200, "text/plain", "");
        } catch (ReflectiveOperationException | TextFormat.ParseException e) {
            WebServer.send(x, 400, "text/plain", e.toString());
        }
    }
}
