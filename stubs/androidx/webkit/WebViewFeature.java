// Stand-in for androidx.webkit's WebViewFeature: asks the WebView APK's feature list whether a feature is there.
package androidx.webkit;

import androidx.webkit.internal.WebViewFeatureList;

public final class WebViewFeature {
    private WebViewFeature() {
    }

    /**
     * Only DOCUMENT_START_SCRIPT is known here; every other feature is reported as unsupported.
     */
    public static boolean isFeatureSupported(String feature) {
        if ("DOCUMENT_START_SCRIPT".equals(feature)) {
            return WebViewFeatureList.documentStartScript.isSupportedByWebView();
        }
        return false;
    }
}
