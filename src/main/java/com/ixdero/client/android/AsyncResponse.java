/*
 * Callback for async work: result delivery plus dialog show/dismiss hooks.
 */
package com.ixdero.client.android;

public interface AsyncResponse {
    public void onProcessFinish(String output);

    public void showDialog(String message);

    public void dismissDialog();
}
