/*
 * Checks the protocol definitions that a MetaProtocol reads from message-ids.properties. One test
 * compares every id in that file with the class the protocol loads for it. Another checks that
 * field types in separate descriptor files resolve to the shared message descriptors. The last
 * sends two messages through one Bridge into a buffer and reads them back through a second Bridge
 * with a receiver registered for each type.
 */
package com.ixdero.protocol;

import com.google.protobuf.GeneratedMessage;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.net.io.Connection;
import com.ixdero.protocol.client.VideoDisplayClient;
import com.ixdero.protocol.messaging.Bridge;
import com.ixdero.protocol.server.ChatServer;
import com.ixdero.protocol.server.LoginServer;
import com.ixdero.protocol.shared.AppshareDisplay;
import com.ixdero.protocol.shared.Chat;
import com.ixdero.protocol.shared.Video;
import com.ixdero.protocol.shared.WhiteboardDisplay;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProtocolTest {

    private static InputStream ids() {
        // Returns a fresh stream each call, because Properties.load and fromPropertiesFile each
        // read one to its end.
        return ProtocolTest.class.getResourceAsStream("/com/ixdero/protocol/message-ids.properties");
    }

    @Test
    public void everyIdNamesALoadedClass() throws Exception {
        Properties props = new Properties();
        props.load(ids());
        MetaProtocol protocol = MetaProtocol.fromPropertiesFile(ids());
        for (String id : props.stringPropertyNames()) {
            int n = Integer.parseInt(id);
            // Ids must lie in 1..65535, the range of the unsigned two-byte type field.
            assertTrue(id, n > 0 && n < 65536);
            Class<?> c = protocol.getClass(n);
            // A class that fails to load gives null, so the message shows which id's name differs.
            assertEquals(props.getProperty(id), c == null ? null : c.getName());
        }
    }

    @Test
    public void existingDescriptorsResolveSharedTypes() {
        // The field's message type must equal the descriptor of the shared Video file, not a
        // separate copy.
        assertEquals(Video.VideoFile.getDescriptor(), VideoDisplayClient.getDescriptor()
                .findMessageTypeByName("Play").findFieldByName("local_videos").getMessageType());
        assertEquals(Chat.ChatMessage.getDescriptor(), ChatServer.getDescriptor()
                .findMessageTypeByName("ChatMessageWrapper").findFieldByName("chat_message").getMessageType());
    }

    /** A client-to-server and a server-to-client message come out of a Bridge frame equal to what went in. */
    @Test
    public void messagesSurviveABridgeFrame() throws Exception {
        MetaProtocol protocol = MetaProtocol.fromPropertiesFile(ids());
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> null);
        Bridge sending = new Bridge(Runnable::run, null, protocol);
        Bridge receiving = new Bridge(Runnable::run, null, protocol);
        final List<GeneratedMessage> received = new ArrayList<GeneratedMessage>();
        MessageReceiver<GeneratedMessage> collect = new MessageReceiver<GeneratedMessage>() {
            public void receiveMessage(GeneratedMessage message) {
                received.add(message);
            }
        };
        // The raw Class cast lets one GeneratedMessage receiver register for each concrete type.
        receiving.handler().register(collect, (Class) LoginServer.Hello.class);
        receiving.handler().register(collect, (Class) WhiteboardDisplay.StartPath.class);

        LoginServer.Hello hello = LoginServer.Hello.newBuilder().setUser("u1")
                .setInfo(LoginServer.ClientInfo.newBuilder().setVersion(2)
                        .setType(LoginServer.ClientInfo.Type.IOS).setShouldRedirect(true)).build();
        WhiteboardDisplay.StartPath path = WhiteboardDisplay.StartPath.newBuilder().setPath("p").setDepth(3)
                .setColor(0xff8000).setRadius(2).setStart(AppshareDisplay.Point.newBuilder().setX(-5).setY(7)).build();
        ByteBuffer wire = ByteBuffer.allocate(256);
        // The sender gets an empty input and a 256-byte output, into which process writes the
        // queued messages.
        sending.connectionHandler().init(connection, ByteBuffer.allocate(0), wire);
        sending.sender().sendMessage(hello);
        sending.sender().sendMessage(path);
        sending.connectionHandler().process();
        // flip turns the bytes the sender wrote into the receiver's readable input.
        wire.flip();
        receiving.connectionHandler().init(connection, wire, ByteBuffer.allocate(16));
        receiving.connectionHandler().process();

        // Both messages arrive, hello before path, in the order they were sent.
        assertEquals(2, received.size());
        assertEquals(hello, received.get(0));
        assertEquals(path, received.get(1));
    }
}
