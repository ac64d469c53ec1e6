/*
 * Launches the app, picks the drawer's fourth entry and checks the version text. It then uses the
 * options menu to send logs and open the licence, checking the mail intent's type, recipient and
 * attached text files and the WebView's loaded asset.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.webkit.WebView;

import com.ixdero.client.android.library.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.ixdero.client.android.AppJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionMailsTheLogsAndShowsTheLicence() throws Exception {
        MainActivity main = launch().get();
        drawer(main, 3);
        assertEquals("Version: 1.0", text(main, R.id.version));

        Menu menu = shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.send_logs, 0);
        Intent mail = started(Intent.ACTION_SEND_MULTIPLE);
        assertEquals("text/plain", mail.getType());
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(logs.isEmpty());
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // Each attachment must be a .txt path under the public Downloads directory; each file is
        // waited for, not asserted, so it may appear after the intent.
        for (Uri log : logs) {
            assertTrue(log.toString(), log.getPath().startsWith(downloads) && log.getPath().endsWith(".txt"));
            waitFor(() -> new File(log.getPath()).isFile());
        }

        menu.performIdentifierAction(R.id.open_source_button, 0);
        // Idling the main looper lets the licence screen load before its WebView is looked up.
        ShadowLooper.idleMainLooper();
        WebView licence = (WebView) main.findViewById(R.id.license_text);
        assertEquals("file:///android_asset/license.html", shadowOf(licence).getLastLoadedUrl());
        // The URL check alone never reads the file, so this also checks that the asset is not
        // empty.
        assertTrue(main.getAssets().open("license.html").available() > 0);
    }
}
