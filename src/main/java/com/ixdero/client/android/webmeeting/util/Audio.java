package com.ixdero.client.android.webmeeting.util;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.protocol.client.LoginClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio support for the broadcast portion of the meeting.
 */
public class Audio {

    static Logger log = LoggerFactory.getLogger(Audio.class);
    volatile UserInterface.AudioPlayer player;
    private UserInterface ui;
    volatile boolean alive = true;
    private List<String> urls;

    public Audio(UserInterface userInterface) {
        // The user interface that is displaying the audio playback status
        this.ui = userInterface;
    }

    /**
     * Dispose the audio player
     */
    public void dispose() {
        log.debug("dispose");
        alive = false;
        updateAudioState(false);
        ui.updateAudioPlayerUI(false);
    }

    /**
     * Plays audio
     *
     * @param play: whether or not to play audio
     */
    public void updateAudioState(boolean play) {
        log.debug("updateAudioState, play: " + play);
        if (alive && play) {
            play(urls);
        } else {
            if (player != null) {
                player.dispose();
            }
        }
    }

    /**
     * Begin audio playback
     *
     * @param urls - the list of audio urls to play
     */
    void play(List<String> urls) {
        log.debug("play: " + urls);
        if (player == null) {
            // A player is created lazily, and replaced when the current one is no longer
            // available.
            player = ui.makeAudioPlayer();
        } else if (!player.isAvailable()) {
            player.dispose();
            player = ui.makeAudioPlayer();
        }
        // Only the first url is played. A player that is already playing is left alone, so calling
        // this again does not restart the audio.
        if (urls != null && urls.size() > 0 && !player.isPlaying()) {
            player.play(urls.get(0));
            ui.updateAudioPlayerUI(true);
        }
    }

    /**
     * Attempt to register the audio object to handle incoming messages
     * from the Messagehandler
     *
     * @param handler
     */
    public void register(MessageHandler handler) {
        handler.register(new MessageReceiver<LoginClient.AudioStream>() {
            @Override
            public void receiveMessage(LoginClient.AudioStream message) {
                log.warn("got audio stream: " +
                        message.getUrlsList());
                // An empty url list is ignored, so the last known urls stay in use.
                if (message.getUrlsCount() > 0) {
                    // Shuffle the list so that different clients tend to select different urls
                    List<String> list = new ArrayList<String>(message.getUrlsList());
                    Collections.shuffle(list);
                    // urls is only ever set here, so a play request made before any stream message
                    // passes null and plays nothing.
                    urls = list;
                    updateAudioState(urls.size() > 0);
                }
            }
        }, LoginClient.AudioStream.class);
    }
}
