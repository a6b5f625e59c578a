/*
 * Turns player callbacks into signals for the host: isPlaying changes go to the host's state
 * callback, and each callback sends one or more JSON events through NativePlayer's static senders.
 * The first time the ready state is reached, the host's started flag gates a one-off "started"
 * event. Errors are logged and reported with a readable name for their code. Events carry the
 * position in seconds, read from the player this listener was built with.
 */
package app.player;

import exoplayer.ExoPlayerImpl;

import android.util.Log;

import common.PlaybackException;
import common.PlayerEventListener;

import kotlin.Pair;

public final class PlayerListener implements PlayerEventListener {
    public final NativePlayer host;
    /**
     * Fixed at construction, so positions and states always come from this player, whichever
     * player is currently firing callbacks.
     */
    public final ExoPlayerImpl player;

    public PlayerListener(NativePlayer host, ExoPlayerImpl player) {
        this.host = host;
        this.player = player;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // The raw flag reaches the callback before the full state snapshot is sent as JSON.
        host.stateSink.dispatch(isPlaying);
        NativePlayer.emitState(host, player);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        if (state == 3) { // ready
            // started is only set here, so any later return to state 3 sends no further "started"
            // event for this host.
            if (!host.started) {
                host.started = true;
                NativePlayer.sendEvent("started",
                        new Pair<>("positionSec", player.getCurrentPosition() / 1000.0));
            }
        } else if (state == 4) { // ended
            // An explicit state event with fixed values and no atMs field is sent first. With
            // emitState below, an ended player therefore produces two "state" events.
            NativePlayer.sendEvent("state",
                    new Pair<>("playing", false),
                    new Pair<>("buffering", false),
                    new Pair<>("ended", true),
                    new Pair<>("positionSec", player.getCurrentPosition() / 1000.0));
        }
        // Runs for every state change, after any event above.
        NativePlayer.emitState(host, player);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Logged with the full throwable, because the event below carries only a name.
        Log.w("PlayarrNative", "native playback error", error);
        // Read before mapping, so the event reports the position at the time the callback ran.
        Pair<String, Double> position =
                new Pair<>("positionSec", player.getCurrentPosition() / 1000.0);
        int code = error.errorCode;
        String message;
        // Known codes map to their constant names; for example, 2004 yields
        // ERROR_CODE_IO_BAD_HTTP_STATUS. Values not listed, such as -101, -5, -1 or 3000, reach
        // the default.
        switch (code) {
            case -110:
                message = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                break;
            case -109:
                message = "ERROR_CODE_END_OF_PLAYLIST";
                break;
            case -108:
                message = "ERROR_CODE_SETUP_REQUIRED";
                break;
            case -107:
                message = "ERROR_CODE_SKIP_LIMIT_REACHED";
                break;
            case -106:
                message = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                break;
            case -105:
                message = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                break;
            case -104:
                message = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                break;
            case -103:
                message = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                break;
            case -102:
                message = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                break;
            case -100:
                message = "ERROR_CODE_DISCONNECTED";
                break;
            // The small negative codes listed are -6, -4, -3 and -2; -5 and -1 are absent.
            case -6:
                message = "ERROR_CODE_NOT_SUPPORTED";
                break;
            case -4:
                message = "ERROR_CODE_PERMISSION_DENIED";
                break;
            case -3:
                message = "ERROR_CODE_BAD_VALUE";
                break;
            case -2:
                message = "ERROR_CODE_INVALID_STATE";
                break;
            // From 1000 upward, each thousand shares a name prefix: general, IO, parsing,
            // decoding, audio track, DRM, then video frame processing.
            case 1000:
                message = "ERROR_CODE_UNSPECIFIED";
                break;
            case 1001:
                message = "ERROR_CODE_REMOTE_ERROR";
                break;
            case 1002:
                message = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                break;
            case 1003:
                message = "ERROR_CODE_TIMEOUT";
                break;
            case 1004:
                message = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                break;
            case 2000:
                message = "ERROR_CODE_IO_UNSPECIFIED";
                break;
            case 2001:
                message = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                break;
            case 2002:
                message = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                break;
            case 2003:
                message = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                break;
            case 2004:
                message = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                break;
            case 2005:
                message = "ERROR_CODE_IO_FILE_NOT_FOUND";
                break;
            case 2006:
                message = "ERROR_CODE_IO_NO_PERMISSION";
                break;
            case 2007:
                message = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                break;
            case 2008:
                message = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                break;
            // The parsing names start at 3001, and decoding starts at 4001, so 3000 and 4000 fall
            // to the default.
            case 3001:
                message = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                break;
            case 3002:
                message = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                break;
            case 3003:
                message = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                break;
            case 3004:
                message = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                break;
            case 4001:
                message = "ERROR_CODE_DECODER_INIT_FAILED";
                break;
            case 4002:
                message = "ERROR_CODE_DECODER_QUERY_FAILED";
                break;
            case 4003:
                message = "ERROR_CODE_DECODING_FAILED";
                break;
            case 4004:
                message = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                break;
            case 4005:
                message = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                break;
            case 4006:
                message = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                break;
            case 5001:
                message = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                break;
            case 5002:
                message = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                break;
            case 5003:
                message = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                break;
            case 5004:
                message = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                break;
            case 6000:
                message = "ERROR_CODE_DRM_UNSPECIFIED";
                break;
            case 6001:
                message = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                break;
            case 6002:
                message = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                break;
            case 6003:
                message = "ERROR_CODE_DRM_CONTENT_ERROR";
                break;
            case 6004:
                message = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                break;
            case 6005:
                message = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                break;
            case 6006:
                message = "ERROR_CODE_DRM_SYSTEM_ERROR";
                break;
            case 6007:
                message = "ERROR_CODE_DRM_DEVICE_REVOKED";
                break;
            case 6008:
                message = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                break;
            case 7000:
                message = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                break;
            case 7001:
                message = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                break;
            default:
                // An unlisted code of 1000000 or more is reported as custom, and anything lower as
                // invalid: 1000000 gives "custom error code", while 999999 or -1 gives "invalid
                // error code".
                message = code >= 1000000 ? "custom error code" : "invalid error code";
                break;
        }
        // Only the position and the name are sent, not the numeric code, so unlisted codes in the
        // same band look the same to the receiver.
        NativePlayer.sendEvent("error", position, new Pair<>("message", message));
    }
}
