/*
 * Serves as several callbacks for MainActivity, with kind choosing the behaviour of each invoke
 * overload. The string overload either forwards a value to the page as a playarr-native DOM event
 * or saves it as base_url and reloads the entry page. The no-argument overload either returns a
 * value (shared preferences, a capability report as JSON, a new NativePlayer, player info, or
 * whether the error overlay is showing) or starts an explicit update check.
 */
package app.bridge

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import app.player.NativePlayer
import app.update.UpdateChecker
import com.mimelin.playarr.tv.MainActivity
import org.json.JSONObject
import helpers.AppUtils

/**
 * Callbacks built around [MainActivity]; [kind] picks which value is provided or which action runs.
 */
class NativeCallbacks(
    @JvmField val activity: MainActivity,
    @JvmField val kind: Int,
) : () -> Any?, (String) -> Any?, functions.OptionAction, EventSink {
    /**
     * Events from the EventSink interface take the same path as the string invoke, so only kind 4
     * turns them into page events.
     */
    override fun success(event: String) { invoke(event) }
    override fun invoke(value: String): Any? {
        when (kind) {
            // Value is spliced in unquoted as the event detail, so it must already be a JavaScript
            // expression such as a JSON object; the try/catch keeps a throwing expression from
            // escaping into the page.
            4 -> activity.webView.evaluateJavascript(
                "try{window.dispatchEvent(new CustomEvent('playarr-native',{detail:$value}))}catch(e){}",
                null,
            )
            else -> {
                (activity.preferencesHolder.value as android.content.SharedPreferences).edit().putString("base_url", value).apply()
                // Runs after apply() has updated the in-memory preferences, so the reload can read
                // the new base_url.
                activity.reloadEntry()
            }
        }
        // Unit, not null, is returned for both string kinds.
        return Unit
    }

    override fun invoke(): Any? = when (kind) {
        0 -> activity.getSharedPreferences("playarr_tv_shell", Context.MODE_PRIVATE)
        1 -> {
            // If the display, its HDR capabilities or the lookup fails, this is empty, so all
            // three hdr flags become false rather than the report failing.
            val supportedHdrTypes: IntArray = try {
                val displayManager = activity.getSystemService("display") as DisplayManager
                displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.hdrCapabilities?.supportedHdrTypes
                    ?: IntArray(0)
            } catch (e: Exception) {
                IntArray(0)
            }
            val audio = JSONObject().put("ac3", AppUtils.isCodecSupported("audio/ac3"))
                .put("eac3", AppUtils.isCodecSupported("audio/eac3"))
                .put("truehd", AppUtils.isCodecSupported("audio/true-hd"))
            val video = JSONObject().put("hevc", AppUtils.isCodecSupported("video/hevc"))
            val hdr = JSONObject()
                .put("hdr10", supportedHdrTypes.contains(Display.HdrCapabilities.HDR_TYPE_HDR10))
                .put("dolbyVision", supportedHdrTypes.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION))
                .put("hlg", supportedHdrTypes.contains(Display.HdrCapabilities.HDR_TYPE_HLG))
            // For example, a device with only HEVC and HDR10 gives video.hevc true, hdr.hdr10
            // true, and the other flags false; available is true in every report.
            JSONObject().put("available", true).put("audio", audio).put("video", video)
                .put("hdr", hdr).toString()
        }
        // Each call builds a new player; the bridge callback carries the setVideoPlaying name and
        // signature.
        2 -> NativePlayer(activity, "PlayarrTV-Native/${AppUtils.getVersionName(activity)}", NativeBridgeCallback(1, activity, "setVideoPlaying", "setVideoPlaying(Z)V", 0))
        3 -> activity.playerInfoHolder.value as String
        5 -> activity.errorOverlay.visibility == View.VISIBLE
        else -> UpdateChecker.startCheck(activity, explicit = true)
    }
}
