package com.ixdero.client.android.webmeeting.util;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.StreamReceiver;
import com.ixdero.nat.util.Callback;
import com.ixdero.protocol.server.SlideDisplayServer;
import com.google.common.base.Throwables;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * This class encapsulates slide download functionality
 */
public class AndroidCachingImageLoader implements UserInterface.CachingImageLoader {
    private final static Logger log = Logger.getLogger("CachingImageLoader");
    /**
     * The lists are unsynchronised, so every call and every stream callback must run on the same
     * thread.
     */
    private final LinkedList<Entry> cache = new LinkedList<Entry>();
    /**
     * These are entries with a download in flight. Listeners added here are served when the stream
     * ends.
     */
    private final LinkedList<Entry> streams = new LinkedList<Entry>();
    /**
     * These are names waiting to be preloaded, oldest first, with at most 3.
     */
    private final LinkedList<String> preloads = new LinkedList<String>();
    private final Callable<String> user;
    private final MessageSender sender;
    private final StreamReceiver receiver;

    public AndroidCachingImageLoader(Callable<String> user,
            MessageSender sender, StreamReceiver receiver) {
        this.user = user;
        this.sender = sender;
        this.receiver = receiver;
    }

    private static Entry find(List<Entry> list, String name) {
        for (Entry e : list) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * This method downloads and caches the slides on the local device
     * @param name : the slide name
     * @param cb : the callback to be invoked
     */
    @Override
    public void load(String name, Callback<ByteBuffer> cb) {
        Entry e;
        e = find(cache, name);
        // A cache hit delivers at once to the new callback, together with any other listeners
        // still waiting.
        if (e != null) {
            log.info("use cache for "+e.name);
            e.listeners.add(cb);
            deliver(e);
            return;
        }
        e = find(streams, name);
        // A request for a slide already downloading only adds a listener, so the slide is never
        // fetched twice.
        if (e != null) {
        	log.info("add listener for "+e.name);
            e.listeners.add(cb);
            return;
        }
        // Remove this from the preload list
        preloads.remove(name); 
        e = new Entry(name);
        e.listeners.add(cb);
        download(e);
    }

    @Override
    public void preload(String name) {
        Entry e;
        e = find(cache, name);
        if (e != null) {
            log.info("ignore preload "+name);
            return;
        }
        e = find(streams, name);
        if (e != null) {
            log.info("ignore preload "+name);
            return;
        }
        if (preloads.contains(name)) {
            log.info("ignore preload "+name);
            return;
        }
        // A preload starts at once only when nothing is downloading; otherwise it waits for the
        // current stream to finish.
        if (streams.isEmpty()) {
            log.info("preload " + name);
            download(new Entry(name));
            return;
        }
        log.info("queue preload "+name);
        preloads.add(name);
        
        // Only keep the 3 most recently queued preloads
        if (preloads.size() > 3) {
            String removed = preloads.removeFirst();
            log.info("remove "+removed+" from preload queue");
        }
    }

    private void download(Entry e) {
        log.info("download "+e.name);
        try {
            // The entry is added to streams before the request is sent, so a later load for the
            // same name joins it instead of starting another download.
            streams.add(e);
            sender.sendMessage(SlideDisplayServer.DownloadSlide.newBuilder()
                    .setId(e.name)
                    .setSenderId(user.call())
                    .setStreamId(receiver.receive(getStreamReceiverConsumer(e), Integer.MAX_VALUE))
                    .build());
        } catch (Exception ex) {
            // Any failure, such as an error from user.call() or the sender, is rethrown unchecked,
            // and the entry leaves streams, so a later load or preload starts it again.
            streams.remove(e);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Get the stream receiver consumer capable of handling incoming IO streams
     *
     * @param e
     * @return
     */
    private StreamReceiver.Consumer getStreamReceiverConsumer(final Entry e) {
        return new StreamReceiver.Consumer() {
            ByteBuffer buffer;

            @Override
            public void handleStreamStart(int length) {
                // The buffer is sized from the announced length; the chunks received must not go
                // past it.
                buffer = ByteBuffer.allocate(length);
            }

            @Override
            public void handleStreamChunk(ByteBuffer bytes) {
                buffer.put(bytes);
            }

            @Override
            public void handleStreamEnd() {
                // flip prepares the buffer for reading from position 0 up to the bytes written.
                buffer.flip();
                e.buffer = buffer;
                log.info("download finished for "+e.name);
                cache.add(e);

                // Only keep 8 most recent slides
                if (cache.size() > 8) {
                    Entry entry = cache.removeFirst();
                    log.info("remove "+entry.name+" from cache");
                }
                // Slide download has completed. Stop tracking the stream entry
                streams.remove(e);
                // Initiate preload if there is a queued preload slide
                if (streams.isEmpty() && !preloads.isEmpty()) {
                    download(new Entry(preloads.removeFirst()));
                }
                deliver(e);
            }

            @Override
            public void handleCancel() {
                streams.remove(e);
                // A cancelled stream is started again with the same entry, so its listeners are
                // kept.
                download(e);
            }

            @Override
            public void handleStreamTimeout() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Deliver the bytebuffer to the listeners
     *
     * @param e
     */
    private void deliver(Entry e) {
        for (Callback<ByteBuffer> cb : e.listeners) {
            // Each listener gets its own slice, so its position and limit do not disturb the
            // cached buffer or other listeners.
            cb.handleResult(e.buffer.slice());
        }
        e.listeners.clear();
    }

    /**
     * Cache entry - keeps track of slide data and listeners
     */
    private static class Entry {
        // List of pending 'callback' objects associated with a slide
        private final List<Callback<ByteBuffer>> listeners = new ArrayList<Callback<ByteBuffer>>();
        private final String name;
        private ByteBuffer buffer;

        public Entry(String name) {
            this.name = name;
        }
    }
}
