/*
 * Drives one Android VideoView from remote Play and Pause messages, choosing an MP4 URL that suits
 * the network quality and loading a new URI only when the video id changes. register stores the
 * view, installs the prepared and error listeners and subscribes both message receivers; it must
 * run before any message arrives because it creates the queue. Seek, start and pause actions go
 * through executeIfReady, so while the player is preparing they wait in the queue, and onPrepared
 * drains them in arrival order. The shared State keeps the current video id and pause flag so that
 * repeated messages for the same video reuse the loaded media.
 */
package com.ixdero.client.android.webmeeting.handlers;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.widget.VideoView;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.protocol.client.VideoDisplayClient.Pause;
import com.ixdero.protocol.client.VideoDisplayClient.Play;
import com.ixdero.protocol.shared.Video.VideoFile;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDisplayClientHandler {
	
    public enum NetworkType {
        WIFI,
        WWAN
    }
    
	private static class State {
		String videoId;
		boolean paused;
	}
    static Logger log = LoggerFactory.getLogger(VideoDisplayClientHandler.class);
	private static VideoView currentView;
	private static Play lastPlayMessage;
	private static Pause lastPauseMessage;
	private static final State state = new State();

	/**
	 * Holds actions deferred until the player is prepared; setVideoURI clears it, so actions
	 * queued for a previous video never run against the new one.
	 */
	private static Queue<Runnable> queue;
    /**
     * Volatile so that writes from the player callbacks are visible to whichever thread calls
     * executeIfReady.
     */
    private static volatile boolean isReady = false;
    
    private static NetworkType networkType = NetworkType.WIFI;
    
    /**
     * A file with no quality, or quality -1, suits both networks; otherwise quality 50 or more is
     * for WIFI only and below 50 is for WWAN only. For example, quality 50 gives true on WIFI and
     * false on WWAN.
     */
    private static boolean withinQualityRange(NetworkType networkType, VideoFile videoFile) {
    	boolean result = false;
    	if (!videoFile.hasQuality() || videoFile.getQuality() == -1) {
    		result = true;
    		log.info("This video was encoded before the quality setting.");
    	} else {
    		switch (networkType) {
				case WIFI:
					if (videoFile.getQuality() >= 50) {
						result = true;
						log.info("WIFI quality video found.");
					} 
					break;
				case WWAN:
					if (videoFile.getQuality() < 50) {
						result = true;
						log.info("WWAN quality video found.");
					}
					break;
			}
    	}
		return result;
	}
    /**
     * Returns the URL of the first MP4 in list order whose quality suits the current network type,
     * or null if none does, including for an empty list.
     */
    private static String pickURL(List<VideoFile> videoFiles) {
    	for (VideoFile file : videoFiles) {
    		if (VideoFile.Type.MP4.equals(file.getType())) {
    			if (withinQualityRange(networkType, file)) {
    				return file.getUrl();
    			}
    		}
    	}
    	return null;
    }

	/**
	 * Remote files are tried before local ones. For example, if the only remote MP4 has quality 30
	 * on WIFI, it yields null and the local list is searched; if that also yields null, the
	 * message handling fails with an exception.
	 */
	private static String pickURL(List<VideoFile> choices,
			List<VideoFile> remoteChoices) {
		String url = pickURL(remoteChoices);
		if (url == null) {
			url = pickURL(choices);
		}
		if (url == null) {
			throw new RuntimeException("unable to find suitable video download URL");
		}
		return url;
	}
	private static void play(final Play msg) {
		if (currentView != null) {
			String url = pickURL(msg.getLocalVideosList(),
					msg.getRemoteVideosList());

			log.info("got play " + url + " " + msg.getOffsetInMillis());
			
			// The same id skips the reload so the seek applies to the media already loaded;
			// state.videoId starts null and is reset to null by errors and dispose, so the first
			// message afterwards always loads its URI.
			if (!msg.getVideoId().equals(state.videoId)) { // new video
				setVideoURI(Uri.parse(url));
			}
			log.info("play from " + msg.getOffsetInMillis());
			// The offset is narrowed to int, and the seek is queued behind preparation if the URI
			// was just set.
			seekTo((int) msg.getOffsetInMillis());
			currentView.requestFocus();
			play();
			state.videoId = msg.getVideoId();
			state.paused = false;
			lastPlayMessage = msg;
		}
	}

	private static void pause(final Pause msg) {
		if (currentView != null) {
			String url = pickURL(msg.getLocalChoicesList(),
					msg.getRemoteChoicesList());

			log.info("got pause " + url + " " + msg.getOffsetInMillis());
			if (!msg.getVideoId().equals(state.videoId)) { // new video
				setVideoURI(Uri.parse(url));
			}
			// A pause on the same video keeps its position unless the offset is 0; a new video
			// (or the first one seen) is seeked to the offset.
			if (!msg.getVideoId().equals(state.videoId) || msg.getOffsetInMillis() == 0) { // new video or reset
				log.info("seek to " + msg.getOffsetInMillis());
				seekTo((int) msg.getOffsetInMillis());
			}
			pause();
			state.videoId = msg.getVideoId();
			state.paused = true;
			lastPauseMessage = msg;
		}
	}
	private static void pause() {
		executeIfReady(new Runnable() {
			
			@Override
			public void run() {
				currentView.pause();				
			}
		});
	}
	private static void play() {
		executeIfReady(new Runnable() {
			
			@Override
			public void run() {
				currentView.start();				
			}
		});
	}
	private static void seekTo(final int position) {
		executeIfReady(new Runnable() {
			
			@Override
			public void run() {
				// A position past the known duration is ignored rather than sought.
				if (currentView.getDuration() >= position) {
					currentView.seekTo(position);
				}
				
			}
		});
	}
	private static void executeIfReady(Runnable runnable) {
		if (isReady) {
			runnable.run();
		} else {
			queue.add(runnable);
		}
	}
	private static void setVideoURI(Uri uri) {
		log.debug("Setting video URI: " + uri);
		// Readiness drops before the new URI is set, so every following action waits for that
		// URI's onPrepared.
		isReady = false;
		queue.clear();
		currentView.stopPlayback();
		currentView.setVideoURI(uri);
	}
    public static void register(VideoView videoView, MessageHandler handler) {
    	queue = new ConcurrentLinkedQueue<Runnable>();
    	currentView = videoView;
    	
    	currentView.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				log.debug("Video prepared, running queue of size: " + queue.size());
				isReady = true;
				// Queued actions run in the order the messages arrived, for example a seek before
				// a start.
				while (!queue.isEmpty() && isReady) {
					Runnable runnable = queue.poll();
					runnable.run();
				}
			}
		});
    	currentView.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				log.error("MediaPlayer encountered video error: " + what);
				currentView.stopPlayback();
				// The stopped player must be loaded again, so the next play or pause reloads its URI.
				state.videoId = null;
				return true;
			}
		});
    	
		handler.register(new MessageReceiver<Play>() {

			@Override
			public void receiveMessage(Play msg) throws Exception {
				play(msg);
			}
		}, Play.class);
		
		handler.register(new MessageReceiver<Pause>() {

			@Override
			public void receiveMessage(Pause msg) throws Exception {
				pause(msg);
			}
		}, Pause.class);
	}
	
	public static void dispose() {
		// Clearing the id makes the next Play or Pause reload its URI even if it names the same
		// video.
		state.videoId = null;
		isReady = false;
	}
}
