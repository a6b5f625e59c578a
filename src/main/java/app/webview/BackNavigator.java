package app.webview;

import app.bridge.NativeBridgeCallback;
import app.bridge.NativeCallbacks;
import com.mimelin.playarr.tv.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Back-key handling for the web shell.
 *
 * <p>When allowed, it goes back in WebView history unless the current path is the
 * root, {@code /tv} or {@code /login}. Otherwise the first press shows a hint toast
 * and a second press within 2.5 seconds exits.
 */
public final class BackNavigator {

    public final WebView webView;

    public final NativeCallbacks backHandler;
    public final NativeBridgeCallback onMenu;
    public final NativeBridgeCallback onExit;
    public final Handler handler;
    public long lastBackTime = 0;
    public boolean longPressHandled;

    public BackNavigator(WebView webView, NativeCallbacks backHandler,
                  NativeBridgeCallback onMenu, NativeBridgeCallback onExit) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        this.webView = webView;
        this.backHandler = backHandler;
        this.onMenu = onMenu;
        this.onExit = onExit;
        // Bound to the main looper so posted and removed callbacks, such as the Escape timeout,
        // run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * History is only used when allowHistory is true. Trailing slashes are stripped first, so "/"
     * becomes empty and counts as root, and "/tv/" matches "/tv".
     */
    public final void handleBack(boolean allowHistory) {
        final WebView wv = webView;
        if (allowHistory && wv.canGoBack()) {
            String url = wv.getUrl();
            String trimmed = "";
            if (url != null) {
                String rawPath = Uri.parse(url).getPath();
                String path = rawPath != null ? rawPath : "";
                trimmed = StringsKt.trimEnd(path, '/');
            }
            // Root, /tv and /login never go back in history, so back there always leads to the
            // exit path.
            if (trimmed.length() != 0 && !trimmed.equals("/tv") && !trimmed.equals("/login")) {
                wv.goBack();
                return;
            }
        }
        // elapsedRealtime is monotonic, so changing the wall clock cannot trigger or block an
        // exit.
        long now = SystemClock.elapsedRealtime();
        // The window is inclusive: presses 2500 ms apart still exit, and 2501 ms shows the hint
        // again.
        if (now - lastBackTime <= 2500) {
            onExit.invoke();
        } else {
            // Only the hint path stores the time; an exit leaves it unchanged.
            lastBackTime = now;
            Toast.makeText(wv.getContext(), R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }

    // Android media key codes mapped to the TV-browser DOM keyCodes the page listens for.
    public static final SparseIntArray keyCodeMap;

    static { keyCodeMap = new SparseIntArray(); keyCodeMap.put(85, 10252); keyCodeMap.put(126, 0x19f); keyCodeMap.put(127, 0x13); keyCodeMap.put(86, 0x19d); keyCodeMap.put(89, 0x19c); keyCodeMap.put(90, 0x1a1); keyCodeMap.put(87, 0x1a2); keyCodeMap.put(88, 0x1a3); }

    /** Dispatches an Escape keydown (keyCode 10009) to the window and the focused element; evaluates to 1 if the page consumed it. */
    public static final String escapeScript = """
        (function(){
          function ev(){
            var e=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',bubbles:true,cancelable:true});
            try{
              Object.defineProperty(e,'keyCode',{get:function(){return 10009;}});
              Object.defineProperty(e,'which',{get:function(){return 10009;}});
            }catch(err){}
            return e;
          }
          var consumed=!window.dispatchEvent(ev());
          if(!consumed){
            var t=document.activeElement;
            if(t&&t!==document.body&&t!==document.documentElement){
              consumed=!t.dispatchEvent(ev());
            }
          }
          return consumed?1:0;
        })()""";
}
