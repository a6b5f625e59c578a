// Stand-in for androidx.webkit's internal feature table: one entry per feature, matched against the WebView APK's list.
package androidx.webkit.internal;

public final class WebViewFeatureList {
    public static final WebViewFeatureList documentStartScript = new WebViewFeatureList("DOCUMENT_START_SCRIPT:1");

    /**
     * The name the WebView APK uses for the feature in getWebViewFeatures().
     */
    private final String webViewName;

    private WebViewFeatureList(String webViewName) {
        this.webViewName = webViewName;
    }

    public boolean isSupportedByWebView() {
        for (String feature : WebViewFactory.provider.getWebViewFeatures()) {
            if (webViewName.equals(feature)) {
                return true;
            }
        }
        return false;
    }
}
