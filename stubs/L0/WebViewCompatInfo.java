// Stand-in for androidx.webkit's compat version holder: a version number the caller reads and does not use.
package L0;

public final class WebViewCompatInfo {
    public static int version;

    private WebViewCompatInfo() {
    }
}
