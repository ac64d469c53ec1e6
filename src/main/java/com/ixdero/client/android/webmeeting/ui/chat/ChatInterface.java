package com.ixdero.client.android.webmeeting.ui.chat;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.webmeeting.core.AndroidClient;
import com.ixdero.protocol.shared.Chat;
import com.google.common.base.Strings;

import java.util.ArrayList;

/**
 * Handle Chat functionality
 */
public class ChatInterface implements View.OnClickListener {

    // UI reference
    private final LinearLayout layout;
    // Client for communicating with server
    private final AndroidClient client;
    // User identifier
    private final String userId;
    // Chat interface
    protected final EditText chatPreview;
    protected final Button sendButton;
    protected final ChatAdapter adapter;
    private final ListView chatListView;
    // Data source for chat
    private final ArrayList<Chat.ChatMessage> chatList;
    // Caches a chat message if the user didn't send it
    protected String savedChatMessage = null;

    /**
     * Create chat interface which uses the custom chat adapter to show messages in
     * a scroll view.
     * @param layout
     * @param client
     * @param userId
     */
    public ChatInterface(LinearLayout layout, AndroidClient client, String userId) {
        this.layout = layout;
        this.client = client;
        this.userId = userId;

        chatList = new ArrayList<Chat.ChatMessage>();
        chatListView = (ListView) this.layout.findViewById(R.id.chatListView);
        // The adapter shares chatList with this class, so messages added here show up once the
        // adapter is notified.
        adapter = new ChatAdapter(layout.getContext(), android.R.layout.simple_list_item_1, chatList, userId);
        chatListView.setAdapter(adapter);

        chatPreview = (EditText) this.layout.findViewById(R.id.chatText);
        chatPreview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "done" action sends the message. Returning false still lets the
                // default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendChat(chatPreview.getText().toString());
                }
                return false;
            }
        });

        sendButton = (Button) this.layout.findViewById(R.id.chat_button);
        sendButton.setOnClickListener(this);
    }

    /**
     * Enable or disable chat input
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        chatPreview.setEnabled(enabled);
        sendButton.setEnabled(enabled);

        // If disabled, save a partially-completed chat message
        if (!enabled) {
            // Set hint text to let user know chat has been disabled
            chatPreview.setHint(R.string.chat_hint_disabled);

            // An empty draft does not overwrite an earlier saved message, so disabling twice in a
            // row keeps the first draft.
            String inProgressString = chatPreview.getText().toString();
            if (!Strings.isNullOrEmpty(inProgressString)) {
                // Save the current partial chat message
                savedChatMessage = inProgressString;
            }

            // The field is cleared while disabled so the disabled hint can be seen. The draft is
            // kept in savedChatMessage.
            chatPreview.setText(null);
        } else {
            // Restore hint
            chatPreview.setHint(R.string.chat_hint_enabled);
            // On enable, the saved draft is restored and then dropped, so it is restored only
            // once.
            if (savedChatMessage != null) {
                chatPreview.setText(savedChatMessage);
            }
            // Cursor at end of text box
            chatPreview.setSelection(chatPreview.getText().length());
            savedChatMessage = null;
        }
    }

    /**
     * Add a chat message to the chat box
     * @param message
     */
    public void addChatMessage(Chat.ChatMessage message) {
        // This runs for both sent and received messages; the list keeps growing with no cap.
        chatList.add(message);
        adapter.notifyDataSetChanged();
        scrollChatsToBottom();
    }

    /**
     * Scroll to bottom of chat messages
     */
    public void scrollChatsToBottom() {
        // Call post so the scroll is registered
        chatListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                chatListView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    private Context getContext() {
        return layout.getContext();
    }

    @Override
    public void onClick(View v) {
       sendChat(chatPreview.getText().toString());
    }

    /**
     * Sends a chat message if not null or empty and updates UI
     * @param rawChatMessage
     */
    protected void sendChat(String rawChatMessage) {
        // The message is trimmed first, so a message of only whitespace is not sent. A null
        // argument would throw here.
        String chatMessage = rawChatMessage.trim();
        if (!Strings.isNullOrEmpty(chatMessage)) {
            // Every outgoing chat goes to the co-presenters group, and the sender id is set so the
            // adapter shows it as outgoing.
            Chat.ChatMessage message = Chat.ChatMessage.newBuilder()
                    .setText(chatMessage)
                    .setTarget(Chat.ChatMessage.Target.CO_PRESENTERS)
                    .setSenderId(userId)
                    .addGroupId("CO_PRESENTERS")
                    .build();

            //Send the chat message
            client.messageSender().sendMessage(message);

            //Update UI
            chatPreview.setText("");
            addChatMessage(message);

            // This event is tracked only when a message is actually sent.
            AppTracker.sendEvent(getContext(),
                    "Action",
                    "Conference",
                    "ChatSent");
        }

        // Close the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden even when nothing was sent, for example when Done is pressed on
        // an empty field.
        imm.hideSoftInputFromWindow(chatPreview.getWindowToken(), 0);
    }
}
