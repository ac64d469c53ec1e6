/*
 * Shows the app version and a clickable website link, and adds an options menu whose items all
 * report to onMenuItemClick. The send-logs item builds an email intent carrying a preset address,
 * subject, body and log file attachments. Any other item replaces the content frame with
 * OpenSourceFragment. The versionName field is filled in onCreateView and later read into the
 * email body, so a send-logs click before the view is created would report the initial literal.
 */
package com.ixdero.client.android;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.logging.LogbackConfiguration;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutFragment extends AnimatorFragment implements MenuItem.OnMenuItemClickListener {
    Logger log = LoggerFactory.getLogger(AboutFragment.class);
    /**
     * Shared between onCreateView and onMenuItemClick: it holds this literal until a view is
     * created, then the localized unknown string, then the package version if the lookup succeeds.
     */
    String versionName = "Unknown";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        Context context = view.getContext();
        TextView link = (TextView) view.findViewById(R.id.aboutWebsite);
        // LinkMovementMethod makes the links in this text view respond to taps; without it the
        // website link is displayed but cannot be opened.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        versionName = context.getString(R.string.unknown);
        TextView versionView = (TextView) view.findViewById(R.id.version);
        try {
            // Flags 0 asks only for basic package info; on NameNotFoundException the localized
            // unknown string stays in place and the error is logged.
            versionName = context.getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Unable to load version", e);
        }
        versionView.setText(context.getString(R.string.version) + ": " + versionName);

        // Without this the framework never calls onCreateOptionsMenu, so the about menu would not
        // appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_menu, menu);

        MenuItem openSource = menu.findItem(R.id.open_source_button);
        // Both items share this fragment as listener; onMenuItemClick tells them apart by item id.
        openSource.setOnMenuItemClickListener(this);

        MenuItem sendLogs = menu.findItem(R.id.send_logs);
        sendLogs.setOnMenuItemClickListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only send_logs takes this branch; every other id, open_source_button included, falls to
        // the else branch.
        if (R.id.send_logs == menuItem.getItemId()) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.aboutSupportEmail)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help! I've encountered a nasty bug on Android");
            CharSequence extraText = "Please describe your problem here:\n\n\n" +
                    "Android version: " + versionName;
            emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);

            ArrayList<Uri> uris = new ArrayList<Uri>();

            // The mail app cannot read the app's own log files, so they are copied to Downloads/logs
            // first and the copies are attached.
            LogbackConfiguration.copyLogsToExternal();
            File copies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "logs");

            // Each log that exists and is readable adds a URI naming the file under Downloads/logs
            // with the same name; the check is made on the original, not on the copy.
            for (File file : LogbackConfiguration.getLogs())
                if (file.exists() && file.canRead()) {
                    Uri u = Uri.fromFile(new File(copies, file.getName()));
                    uris.add(u);
                }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(emailIntent);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.right_to_left, android.R.animator.fade_out);
            // commitAllowingStateLoss lets the replacement go ahead even after the activity has
            // saved its state, at the cost of losing it if that state is restored.
            fragmentTransaction.replace(R.id.content_frame, new OpenSourceFragment()).commitAllowingStateLoss();
        }
        // Returning false leaves the click unconsumed, so normal menu item handling still runs
        // after this listener.
        return false;
    }
}
