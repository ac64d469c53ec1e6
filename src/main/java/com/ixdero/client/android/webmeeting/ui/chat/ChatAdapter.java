/*
 * Renders chat messages as list rows, using an outgoing layout when the sender id equals the local
 * user id and otherwise an incoming layout that also shows the sender's name. Counts and items are
 * read straight from the list given to the constructor, so adding to that list and notifying the
 * adapter shows new rows.
 */
package com.ixdero.client.android.webmeeting.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.protocol.shared.Chat;

import java.util.List;

/**
 * Chat adapter to display incoming and outgoing messages
 */
public class ChatAdapter extends ArrayAdapter<Chat.ChatMessage> {

    private Context context;
    /**
     * Holds the caller's list reference, which getCount and getItem read instead of the
     * superclass.
     */
    private List<Chat.ChatMessage> objects;
    private final String userId;

    /**
     * Constructor
     */
    public ChatAdapter(Context context, int textViewResourceId, List<Chat.ChatMessage> objects, String userId) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Chat.ChatMessage getItem(int position) {
        return objects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row rather than reusing convertView, so the row always has this
        // message's layout.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Get the view corresponding to the type of message to display
        View rowView;
        Chat.ChatMessage message = getItem(position);

        // Exact, case-sensitive comparison: only messages sent under this user id use the outgoing
        // layout.
        if (message.getSenderId().equals(userId)) {
            rowView = inflater.inflate(R.layout.chat_outgoing_message, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.chat_incoming_message, parent, false);
            // Only the incoming layout sets a sender name.
            TextView senderView = (TextView) rowView.findViewById(R.id.sender_name);
            senderView.setText(message.getSenderName());
        }
        TextView messageView = (TextView) rowView.findViewById(R.id.chat_message);
        messageView.setText(message.getText());
        return rowView;
    }
}
