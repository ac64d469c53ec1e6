/*
 * Shows the license page bundled with the app in a WebView, loaded from the assets folder when the
 * fragment's view is created.
 */
package com.ixdero.client.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSourceFragment extends AnimatorFragment {
	static Logger log = LoggerFactory.getLogger(OpenSourceFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.open_source, container, false);
		WebView webView = (WebView) view.findViewById(R.id.license_text);
		webView.loadUrl("file:///android_asset/license.html");
		return view;
	}
}
