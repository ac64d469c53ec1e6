package com.ixdero.client.android.webmeeting.ui;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

import com.ixdero.messaging.MessageSender;
import com.ixdero.nat.util.Callback;
import com.ixdero.nat.util.TaskScheduler;
import com.ixdero.protocol.client.PollClient;
import com.ixdero.protocol.shared.Chat;
import com.ixdero.protocol.shared.Poll;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public interface UserInterface extends TaskScheduler {

	public static class Image {
		
		public final int width;
		public final int height;
		/**
		 * The pixel layout in the byte array is set by whoever builds the image; nothing here
		 * checks its length against width and height.
		 */
		public final byte[] argbPixels;
		
		public Image(int width, int height, byte[] argbPixels) {
			this.width = width;
			this.height = height;
			this.argbPixels = argbPixels;
		}
		
	}
	
	public static interface CachingImageLoader {
		
		/**
		 * schedule a prefetch of the resource
		 * @param resourceId the resource to load
		 */
		public void preload(String resourceId);
		
		/**
		 * load the image
		 * @param resourceId the resource to load
		 * @param callback called with the image data
		 */
		public void load(String resourceId, Callback<ByteBuffer> callback);
		
	}
	
	public static interface ImageLoader {
		
		/**
		 * loads the image from the data buffer supplied
		 * @param image the encoded image data buffer
		 * @return the decoded Image
		 */
		public Image loadImage(ByteBuffer image);
		
	}
	
	/**
	 * Abstract UI Views
	 */
	public static interface UserInterfaceView {
		public View getView();
	}
	
	public static interface ShareView extends UserInterfaceView {
		
	}
	
	/**
	 * The show and hide methods display data last passed to update, so update must come before
	 * showResults.
	 */
	public static interface PollView extends UserInterfaceView {
		
	  	public void showResults();
      
	  	public void showPoll();
      
      	public void hideResults();
      
        public void update(Poll.AddOrUpdatePoll poll, PollClient.AggregateResponse results);
	
	}
	
    /**
     * Audio Playback Control interface
     */
    public static interface AudioPlayer {
            
            public boolean isAvailable();
            
            public void play(String url);
            
            public boolean isPlaying();
            
            public void dispose();
    }
	
	public static interface PointerListener {
		/**
		 * Maps a pointer id to its encoded image; the origin gives the image's reference point.
		 */
		public void definePointer(byte id, ByteBuffer image, int originX, int originY);
	}
	
	public Context getUIContext();
	
	public void finishActivity();
	
	public int getWidth();
	
	public int getHeight();
	
	public View getView();
	
	public void setView(View view);
	
	public ShareView makeShareView(CachingImageLoader cache);
	
	public VideoView makeVideoView();
	
	public AudioPlayer makeAudioPlayer();
	
	public void invalidate();
	
	public void addChatMessage(Chat.ChatMessage message);
	
	public void chatEnabledStateChanged(Chat.ChatEnabledState newState);
	
	/**
	 * Implementations here cast the share view to AndroidShareView.
	 */
	public PollView makePollView(Callable<String> user, MessageSender sender, ShareView shareview);
	
	/*
	 * handRaiseEnabled() reports whether hand raising is available,
	 * whereas toggleHandRaise() alters the hand raise state
	 */
	
	public void handRaiseEnabled(boolean isEnabled);
	
	/**
	 * Sets the hand raise state to the given value rather than flipping it, despite the name.
	 */
	public void toggleHandRaise(boolean isEnabled);
	
	public void updateAudioPlayerUI(boolean isAvailable);
	
    public void setBottomAlertBar(View view);
    
    public void updateView();
    
	public void connectionTimeout();
	
	public void networkStateChanged(boolean available);
	


}
