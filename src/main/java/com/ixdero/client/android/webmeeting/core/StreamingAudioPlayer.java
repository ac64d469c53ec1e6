/*
 * Streams an MP3 over HTTP, decodes it frame by frame with JLayer and plays the PCM through an
 * AudioTrack on the AsyncTask background thread. play() starts the task, and dispose() sets the
 * volatile done and retry flags from any thread, which ends both the decode loop and the outer
 * loop. The track and the HTTP connection are released in finally after each attempt.
 */
package com.ixdero.client.android.webmeeting.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.google.common.base.Throwables;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingAudioPlayer extends AsyncTask<String, Void, Void> implements UserInterface.AudioPlayer {

    static Logger log = LoggerFactory.getLogger(StreamingAudioPlayer.class);

    AudioTrack audioTrack;
    private HttpClient client;

    /**
     * Set only by dispose() and read by the decode loop on the background thread, hence volatile.
     */
    volatile boolean done = false;
    volatile boolean retry = true;
    /**
     * Set when doInBackground begins, which makes isAvailable() return false.
     */
    volatile boolean started = false;

    @Override
    protected Void doInBackground(String... url) {
        started = true;

        // Each pass builds a new decoder, track and request, and passes repeat until dispose()
        // clears retry.
        while(retry) {
            try {
                // mono 8kHz PCM
                int rate = 8000;
                try {
                    // rawBufferSize is in bytes: 2 bytes per 16-bit sample times the decoder's
                    // output block size in samples.
                    int shortByteCount = 2;

                    Decoder decoder = new Decoder();
                    int rawBufferSize = shortByteCount * decoder.getOutputBlockSize();
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, rawBufferSize, AudioTrack.MODE_STREAM);
                    audioTrack.play();

                    client = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    request.setURI(new URI(url[0]));
                    HttpResponse response = client.execute(request);
                    HttpEntity entity = response.getEntity();

                    // transformations for the mp3 audio stream
                    int maxbuffer = 8 * decoder.getOutputBlockSize();
                    // The HTTP input is buffered to 8 decoder output blocks.
                    InputStream stream = new BufferedInputStream(entity.getContent(), maxbuffer);
                    Bitstream mp3stream = new Bitstream(stream);
                    while(!done) {
                        try {
                            Header frameHeader = mp3stream.readFrame();
                            SampleBuffer decoded = (SampleBuffer)decoder.decodeFrame(frameHeader, mp3stream);

                            short[] pcm = decoded.getBuffer();
                            audioTrack.write(pcm, 0, decoded.getBufferLength());

                            mp3stream.closeFrame();
                        } catch(ArrayIndexOutOfBoundsException e) {
                            log.debug("Index out of bounds: "+e.getMessage());
                            mp3stream.closeFrame();
                        }
                    }
                    client.getConnectionManager().shutdown();
                }
                catch (Exception e) {
                    log.error("Error streaming audio", e);
                    // An error calls dispose(), so the outer loop ends instead of starting another
                    // pass.
                    this.dispose();
                }
            } finally {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }
        return null;
    }

    @Override
    public void play(String url) {
        try {
            // An AsyncTask runs only once, so a second play() throws IllegalStateException, which
            // is rethrown unchecked.
            execute(url);
        } catch (IllegalStateException e) {
            log.error("Illegal state trying to stream audio", e);
            throw Throwables.propagate(e);
        }
    }

    @Override
    public boolean isPlaying() {
        // Playing means not disposed, a track has been created and the task has not been
        // cancelled.
        return !done && audioTrack != null && !isCancelled();
    }

    @Override
    public boolean isAvailable() {
        // started is set on the background thread, so this stays true briefly after play() until
        // doInBackground begins.
        return !started;
    }

    @Override
    public void dispose() {
        log.debug("AudioPlayer dispose");
        done = true;
        retry = false;
    }
}
