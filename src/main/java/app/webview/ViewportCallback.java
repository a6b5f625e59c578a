/*
 * Logs the viewport string returned by the page's measurement script, removing the double quotes
 * evaluateJavascript puts around a JavaScript string result.
 */
package app.webview;

import android.util.Log;
import android.webkit.ValueCallback;

import kotlin.text.StringsKt;

/**
 * Logs the viewport size and devicePixelRatio reported by the page.
 */
public final class ViewportCallback implements ValueCallback<String> {
    public ViewportCallback() {
    }

    @Override
    public final void onReceiveValue(String value) {
        String viewport;
        StringBuilder message = new StringBuilder("viewport: ");
        if (value != null) {
            viewport = StringsKt.trim(value, '\"');
        } else {
            // A null value is appended as the text null.
            viewport = null;
        }
        message.append(viewport);
        Log.i("PlayarrTV", message.toString());
    }
}
