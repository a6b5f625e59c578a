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
    public final void onReceiveValue(String str) {
        String a0;
        StringBuilder sb = new StringBuilder("viewport: ");
        if (str != null) {
            // evaluateJavascript delivers a JSON string, so surrounding quotes are stripped; a
            // null result logs "viewport: null".
            a0 = StringsKt.trim(str, '\"');
        } else {
            a0 = null;
        }
        sb.append(a0);
        Log.i("PlayarrTV", sb.toString());
    }
}
