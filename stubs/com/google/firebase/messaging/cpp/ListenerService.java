// Stand-in for the listener of Firebase's C++/Unity SDK, which no registry serves.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class ListenerService extends FirebaseMessagingService {

    /** The messages handed on to the game, in order. */
    public static final List<RemoteMessage> messages = new ArrayList<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        messages.add(remoteMessage);
    }
}
