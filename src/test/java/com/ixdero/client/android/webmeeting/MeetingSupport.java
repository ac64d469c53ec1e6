package com.ixdero.client.android.webmeeting;

import android.content.Intent;
import android.webkit.WebView;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;

import stubs.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the web meeting tests share: the browser's part in the lobby, and the presenter's posts. */
final class MeetingSupport {

    /**
     * Sends post as a UTF-8 request body when it is non-null; otherwise a plain GET. Returns the
     * whole response body.
     */
    static String fetch(String url, String post) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        // "\A" matches only at the start of input, so the one token is the entire body. An empty
        // body has no token, hence "".
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** The link on a lobby page. */
    static String link(String page) throws IOException {
        // Takes the first href on the page. The assertion fails the test when the page has none.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(page, null));
        assertTrue(link.find());
        return link.group(1);
    }

    /** Fetches the page the lobby loads and hands its link to the lobby, as its WebView would; returns what started. */
    static Intent handOver(LobbyActivity lobby) throws IOException {
        WebView web = (WebView) lobby.findViewById(R.id.webview);
        // The client must return true, meaning the lobby handled the link itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(shadowOf(web).getLastLoadedUrl())));
        return shadowOf(lobby).getNextStartedActivity();
    }

    /** Joins account 1's meeting through the lobby under the profile name set. */
    static WebMeetingActivity join() throws IOException {
        Intent codes = new Intent().putExtra("accessNumber", "18005550100").putExtra("accessCode", "1234567");
        Intent meeting = handOver(Robolectric.buildActivity(LobbyActivity.class, codes).setup().get());
        return Robolectric.buildActivity(WebMeetingActivity.class, meeting).setup().get();
    }

    /** Waits for the server to see the user logged in and subscribed to the displays, at that server. */
    static MeetingServer.Connection loggedIn(String user, String server) throws InterruptedException {
        // One-slot array so the lambda can hand the match out.
        MeetingServer.Connection[] found = new MeetingServer.Connection[1];
        AppJobs.waitFor(() -> {
            for (MeetingServer.Connection c : MeetingServer.CONNECTIONS) {
                // A connection counts only once all seven display subscriptions are in. If several
                // match, the last one in CONNECTIONS wins.
                if (user.equals(c.user) && c.subscriptions.size() == 7) {
                    found[0] = c;
                }
            }
            return found[0] != null;
        });
        assertEquals(server, found[0].server);
        return found[0];
    }

    /** Closes the meeting a test left running. */
    static void leave() {
        // Null when no meeting is running, e.g. after a test finished it itself.
        if (WebMeetingActivity.runningActivity != null) {
            WebMeetingActivity.runningActivity.finishActivity();
        }
    }

    /**
     * Each line of messages is one message the server pushes to the clients.
     */
    static void present(String messages) throws IOException {
        fetch("https://localhost/presenter/messages", messages);
    }
}
