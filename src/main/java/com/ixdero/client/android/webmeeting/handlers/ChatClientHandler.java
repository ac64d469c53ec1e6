/*
 * Routes three chat message types to UserInterface callbacks by registering one receiver per type
 * on the MessageHandler. Two receivers pass the whole message on, and the hand-raise receiver
 * passes only its raised flag.
 */
package com.ixdero.client.android.webmeeting.handlers;

import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSender;
import com.ixdero.protocol.shared.Chat;

/**
 * Chat Messages processing.  Send in the messageHandler and messageSender objects, and some functions will be registered for you.
 */

public class ChatClientHandler {

    public static void register(final UserInterface conferencing, MessageHandler messageHandler, MessageSender messageSender) {
        messageHandler.register(new MessageReceiver<Chat.ChatMessage>() {
            @Override
            public void receiveMessage(Chat.ChatMessage message) throws Exception {
                // The full ChatMessage object goes to the UI, which must read the fields it needs
                // from it.
                conferencing.addChatMessage(message);
            }
        }, Chat.ChatMessage.class);
        messageHandler.register(new MessageReceiver<Chat.HandRaiseMessage>() {
            @Override
            public void receiveMessage(Chat.HandRaiseMessage message) throws Exception {
                // Only the boolean handRaised value reaches the UI, not the message itself.
                conferencing.toggleHandRaise(message.getHandRaised());
            }
        }, Chat.HandRaiseMessage.class);
        messageHandler.register(new MessageReceiver<Chat.ChatEnabledState>() {
            @Override
            public void receiveMessage(Chat.ChatEnabledState chatEnabledState) throws Exception {
                conferencing.chatEnabledStateChanged(chatEnabledState);
            }
        }, Chat.ChatEnabledState.class);
    }

}
