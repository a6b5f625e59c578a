// Stand-in for androidx.webkit's WebView glue factory: the bridge to the WebView APK's support-library glue, which is absent here.
package androidx.webkit.internal;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

/**
 * The framework WebView (and Robolectric) ships no support-library glue, so this provider lists no
 * features and every glue call throws. Callers check a feature before they reach the glue.
 */
public final class WebViewFactory {
    public static final WebViewFactory provider = new WebViewFactory(new String[0]);

    private final String[] features;

    private WebViewFactory(String[] features) {
        this.features = features;
    }

    public String[] getWebViewFeatures() {
        return features.clone();
    }

    public WebViewFactory createWebView(WebView webView) {
        throw new UnsupportedOperationException("no WebView support-library glue");
    }

    public InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules) {
        throw new UnsupportedOperationException("no WebView support-library glue");
    }
}
