package com.mimelin.playarr.tv.player;

import A.B_2;
import A.o;

import B0.I_2;

import C.J_2;
import C.N_2;
import C.Q_2;
import C.e_2;
import C.j0_2;
import C.l0_2;
import C.q0;
import C.u_2;

import E0.F_2;

import tasks.HideRunnable;

import M.i0_2;
import M.r_2;

import playback.PlaybackBridge;
import playback.PlaybackPayload;
import playback.PlayerListener;
import playback.SubtitleTrack;
import playback.TrackChoiceListener;
import playback.TrackOption;

import P.j_2;

import Q.g_2;

import state.ForegroundState;

import T0.W_2;

import U.q_2;

import Y0.a_2;

import Z0.d_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import v.A_2;
import v.D_2;
import v.G_2;
import v.c0_2;
import v.t_2;
import v.v_2;
import v.w_2;
import v.x_2;
import v.z_2;

import y.s_2;

public final class NativePlayerActivity extends Activity {
    public static final int INITIAL_VALUE;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public PlaybackPayload payload;
    public F_2 playerView;
    public J_2 player;
    public AlertDialog trackDialog;
    public boolean startReported;
    public boolean endedReported;
    public double positionSec;

    /** TV back button: short press hides the controller or exits, long press opens the track dialog. */
    public boolean backLongPressed;

    public final HideRunnable hideOverlayTask = new HideRunnable(3, this);

    static {
        INITIAL_VALUE = 0;
    }

    /** Posts an event as JSON through the bridge's main-thread handler. */
    public static void sendEvent(String kind, a_2... data) {
        try {
            JSONObject json = new JSONObject().put("kind", kind);
            // Each a_2 adds f as the key and g as the value, and a later field with the same key
            // overwrites an earlier one.
            for (a_2 field : data) json.put((String) field.f, field.g);
            String message = json.toString();
            PlaybackBridge.handler.post(new C.a_2(11, message));
        } catch (Throwable th) {
            // JSONObject.put throws the checked JSONException, for example on a NaN or infinite
            // positionSec, and it is rethrown unchecked.
            throw sneakyThrow(th);
        }
    }

    /** Reports the ended event exactly once for this activity. */
    public final void reportEnded(boolean completed) {
        if (endedReported) return;
        // The flag is set before sending. onCreate sets it directly on its error path, so the
        // later onDestroy call sends nothing.
        endedReported = true;
        sendEvent(
            "ended",
            new a_2("positionSec", positionSec),
            new a_2("completed", completed)
        );
    }

    /** Shows the track choice dialog. */
    public final void showTrackDialog() {
        PlaybackPayload p = payload;
        if (p == null) return;
        Dialog existing = trackDialog;
        // Only one track dialog is kept, so the old one is dismissed before trackDialog is
        // replaced.
        if (existing != null) existing.dismiss();

        List<TrackOption> tracks = (List<TrackOption>) p.trackOptions;
        ArrayList<String> labels = new ArrayList<>(d_2.V(tracks));
        Iterator it = tracks.iterator();
        while (it.hasNext()) labels.add(((TrackOption) it.next()).label);
        String offLabel = getString(2131492940);
        // The off entry is always last, at index tracks.size(). For example, 3 tracks give labels
        // 0 to 2 plus off at 3.
        labels.add(offLabel);

        Iterator any = tracks.iterator();
        // With -1 no item is checked when no track is selected, and that includes the off entry.
        // Only the first selected track is marked.
        int selected = -1;
        int i = 0;
        while (any.hasNext()) {
            if (((TrackOption) any.next()).selected) {
                selected = i;
                break;
            }
            i++;
        }

        trackDialog = new AlertDialog.Builder(this)
            .setTitle(2131492937)
            .setSingleChoiceItems(
                labels.toArray(new String[0]),
                selected,
                new TrackChoiceListener(this, tracks)
            )
            .create();
        trackDialog.show();
    }

    /** Loads a payload, creating the player on first use. */
    public final void startPlayback(PlaybackPayload p) {
        payload = p;
        Dialog dialog = trackDialog;
        if (dialog != null) dialog.dismiss();

        J_2 existing = player;
        // The player is built once per activity and reused for later payloads from onNewIntent.
        // Its listener is attached only here.
        if (existing == null) {
            o factory = new o(0);
            factory.j = "PlayarrTV-Native/".concat(w.c_2.X(this));
            factory.h = true;
            B_2 dataSourceFactory = new B_2(factory);
            u_2 builder = new u_2(this);
            U.k_2 extractors = new U.k_2();
            r_2 mediaSourceFactory = new r_2(dataSourceFactory, extractors);
            y.a_2.i(!builder.t);
            builder.d = new e_2(1, mediaSourceFactory);
            y.a_2.i(!builder.t);
            // t is set only after both y.a_2.i checks and just before the J_2 is built from this
            // builder.
            builder.t = true;
            J_2 created = new J_2(builder);
            created.m.a(new PlayerListener(this, created));
            player = created;
            playerView.setPlayer(created);
            existing = created;
        }

        List<SubtitleTrack> tracks = (List<SubtitleTrack>) p.subtitles;
        ArrayList<SubtitleTrack> subtitles = new ArrayList<>();
        Iterator<SubtitleTrack> it = tracks.iterator();
        while (it.hasNext()) {
            SubtitleTrack element = it.next();
            // Only subtitles with a non-empty url are attached, each with type text/vtt.
            if (element.url.length() > 0) subtitles.add(element);
        }
        ArrayList<z_2> entries = new ArrayList<>(d_2.V(subtitles));
        Iterator<SubtitleTrack> sub = subtitles.iterator();
        while (sub.hasNext()) {
            SubtitleTrack s = sub.next();
            Uri uri = Uri.parse(s.url);
            I_2 config = new I_2();
            config.g = uri;
            config.h = G_2.m("text/vtt");
            // An empty language becomes null. An empty label falls back to the language, which may
            // itself be empty.
            config.i = s.language.length() == 0 ? null : s.language;
            config.j = s.label.length() == 0 ? s.language : s.label;
            if (s.isDefault) config.f = 1;
            entries.add(new z_2(config));
        }

        v.u_2 metadata = new v.u_2();
        q_2 video = new q_2();
        new c0_2();
        T0.G_2 none = T0.G_2.i(entries);
        String url = p.url;
        w_2 main = null;
        if (url != null) {
            // The url is always declared as HLS, whatever its extension. A null url leaves main
            // null.
            main = new w_2(
                Uri.parse(url),
                "application/x-mpegURL",
                null,
                Collections.EMPTY_LIST,
                none,
                -9223372036854775807L
            );
        }
        A_2 item = new A_2(
            "",
            new t_2(video),
            main,
            new v_2(metadata),
            D_2.B,
            x_2.a
        );

        j_2 parameters = new j_2(existing.z());
        // Subtitles start off unless some entry of the unfiltered p.subtitles is default. A
        // default entry with an empty url still turns them on even though it was never attached.
        boolean subtitlesOff = true;
        if (tracks != null) {
            Collection<?> c = tracks;
            if (c.isEmpty()) {
                subtitlesOff = true;
            } else {
                Iterator<?> scan = tracks.iterator();
                while (true) {
                    if (!scan.hasNext()) {
                        subtitlesOff = true;
                        break;
                    }
                    if (((SubtitleTrack) scan.next()).isDefault) {
                        subtitlesOff = false;
                        break;
                    }
                }
            }
        }
        parameters.d(3, subtitlesOff);
        existing.L(new P.k_2(parameters));

        // Seconds become whole milliseconds, truncated, with negatives clamped to 0. For example,
        // 12.3456 s gives 12345 ms and -2.0 gives 0.
        long seekMs = (long) (p.startPositionSec * 1000);
        if (seekMs < 0) seekMs = 0;

        // Replace the player's playlist with the single item, starting at seekMs.
        W_2 items = T0.G_2.m(item);
        existing.R();
        ArrayList<Object> sources = new ArrayList<>();
        for (int i = 0; i < items.i; i++) {
            A_2 mediaItem = (A_2) items.get(i);
            sources.add(existing.r.d(mediaItem));
        }
        existing.R();
        existing.v(existing.g0);
        existing.r();
        existing.I++;
        ArrayList holders = existing.p;
        if (!holders.isEmpty()) {
            int size = holders.size();
            // Removing from the tail clears every holder without shifting the later entries.
            for (int i = size - 1; i >= 0; i--) {
                holders.remove(i);
            }
            i0_2 shuffle = existing.M_3;
            int[] order = shuffle.b;
            int[] remaining = new int[order.length - size];
            int removed = 0;
            // Entries below size pointed at removed holders and are dropped. The rest shift down
            // by size, and negative ones are kept. For example, size 3 and order {2,0,5,1,4,3}
            // give {2,1,0}.
            for (int i = 0; i < order.length; i++) {
                int index = order[i];
                if (index >= 0 && index < size) {
                    removed++;
                } else {
                    int target = i - removed;
                    if (index >= 0) {
                        index -= size;
                    }
                    remaining[target] = index;
                }
            }
            // The new Random is seeded from the old one, so the sequence of shuffle orders follows
            // from the first seed.
            long seed = shuffle.a.nextLong();
            Random random = new Random(seed);
            existing.M_3 = new i0_2(remaining, random);
        }
        ArrayList<j0_2> added = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            M.a_2 source = (M.a_2) sources.get(i);
            j0_2 holder = new j0_2(source, existing.q);
            added.add(holder);
            // New holders are inserted from index 0 in source order.
            holders.add(i, new C.I_2(holder.b, holder.a));
        }
        existing.M_3 = existing.M_3.a(added.size());
        q0 timeline = new q0(holders, existing.M_3);
        boolean empty = timeline.p();
        int windowCount = timeline.d;
        // A non-empty timeline with no windows is rejected by throwing v.q_2.
        if (!empty && windowCount <= 0) {
            throw new v.q_2();
        }
        l0_2 info = existing.C(existing.g0, timeline, existing.D(timeline, 0, seekMs));
        int state = info.e;
        // State 1 is kept. Any other state becomes 2 when the timeline has windows, else 4.
        if (state != 1) {
            if (!timeline.p() && windowCount > 0) {
                state = 2;
            } else {
                state = 4;
            }
        }
        l0_2 updated = J_2.B(info, state);
        long startUs = y.w_2.L(seekMs);
        i0_2 shuffleOrder = existing.M_3;
        existing.l.m.a(17, new N_2(added, shuffleOrder, 0, startUs)).b();
        existing.P(updated, 0, !existing.g0.b.a.equals(updated.b.a) && !existing.g0.a.p(), 4, existing.s(updated), -1, false);
        existing.F();
        existing.R();
        existing.O(1, true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 128 is FLAG_KEEP_SCREEN_ON, held while this window is shown.
        getWindow().addFlags(128);

        F_2 view = new F_2(this);
        view.setBackgroundColor(getColor(2130903062));
        view.setShowSubtitleButton(true);
        view.setControllerShowTimeoutMs(4000);
        view.setControllerHideOnTouch(true);
        playerView = view;
        setContentView(view);

        PlaybackPayload parsed = null;
        Intent intent = getIntent();
        if (intent != null) {
            String raw = intent.getStringExtra("payload");
            if (raw != null) {
                try {
                    parsed = new PlaybackPayload(raw);
                } catch (Exception e) {
                    Log.w("PlayarrNative", "unparseable payload", e);
                }
            }
        }
        PlaybackPayload p = parsed;
        if (p == null) {
            // The activity is marked ended first, so the error is the only report. finish() leads
            // to onDestroy, whose reportEnded(false) then does nothing.
            endedReported = true;
            sendEvent(
                "error",
                new a_2("positionSec", 0.0),
                new a_2("message", "invalid payload")
            );
            finish();
            return;
        }

        startPlayback(p);
        // The hint appears only when there is more than one track option. 1 is Toast.LENGTH_LONG.
        if (((List) p.trackOptions).size() > 1) {
            Toast.makeText(this, 2131492939, 1).show();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        PlaybackPayload p = null;
        String raw = intent.getStringExtra("payload");
        if (raw != null) {
            try {
                p = new PlaybackPayload(raw);
            } catch (Exception e) {
                Log.w("PlayarrNative", "unparseable payload", e);
            }
        }
        // An unreadable new payload is ignored and the current playback continues.
        if (p == null) return;

        // Cleared so the new payload counts as not yet started.
        startReported = false;
        startPlayback(p);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ForegroundState.visible = true;
        // The overlay task runs 10 s after each start and is cancelled in onStop and onDestroy.
        handler.postDelayed(hideOverlayTask, 10000L);
    }

    @Override
    public final void onStop() {
        ForegroundState.visible = false;
        handler.removeCallbacks(hideOverlayTask);
        J_2 paused = player;
        if (paused != null) {
            paused.R();
            // This mirrors the O(1, true) that ends startPlayback. onStart never calls O, so
            // returning to the foreground does not resume by itself.
            paused.O(1, false);
        }
        super.onStop();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();

        // Key codes are 4 BACK, 82 MENU and 85 MEDIA_PLAY_PAUSE. Actions 0 and 1 are ACTION_DOWN
        // and ACTION_UP.
        if (code != 4) {
            if (code == 82) {
                // Menu acts on key-up. The down event is consumed too, so it never reaches default
                // handling.
                if (event.getAction() == 1) {
                    showTrackDialog();
                    return true;
                }
                return true;
            }
            if (code != 85) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == 1) {
                J_2 p = player;
                if (p != null) {
                    // Toggles by passing the inverse of w() to O(1, ...). With no player the key
                    // is still consumed.
                    boolean willPlay = !p.w();
                    p.R();
                    p.O(1, willPlay);
                    return true;
                }
                return true;
            }
            return true;
        }

        int action = event.getAction();
        if (action != 0) {
            // Back events other than down and up are swallowed.
            if (action != 1) return true;
            boolean wasLong = backLongPressed;
            backLongPressed = false;
            // The key-up that ends a long press only clears the flag, so it neither hides the
            // controller nor finishes.
            if (wasLong) return true;

            E0.t_2 controller = playerView.l;
            if (controller == null || !controller.g()) {
                finish();
                return true;
            }
            E0.t_2 hide = playerView.l;
            if (hide != null) hide.f();
            return true;
        }

        // A repeat count above 0 means back is held. The dialog opens on the first repeat only,
        // and the flag swallows later repeats.
        if (event.getRepeatCount() > 0 && !backLongPressed) {
            backLongPressed = true;
            showTrackDialog();
            return true;
        }
        // A plain back key-down is consumed, and the decision is made on key-up.
        return true;
    }

    @Override
    public final void onDestroy() {
        Dialog dialog = trackDialog;
        if (dialog != null) dialog.dismiss();
        handler.removeCallbacks(hideOverlayTask);

        J_2 active = player;
        if (active != null) {
            // Unless x() is 1, positionSec is refreshed as r() / 1000, so 90500 gives 90.5.
            // Otherwise the last stored value is reported.
            if (active.x() != 1) {
                positionSec = active.r() / 1000.0;
            }
            // Release the player.
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(active))).append(" [AndroidXMedia3/1.6.1] [")
                    .append(y.w_2.b).append("] [");
            String registered;
            synchronized (v.B_2.class) {
                registered = v.B_2.b;
            }
            y.a_2.s("ExoPlayerImpl", builder.append(registered).append("]").toString());
            active.R();
            active.B.b();
            active.C_3.c(false);
            active.D.c(false);
            Q_2 internal = active.l;
            boolean released;
            synchronized (internal) {
                if (!internal.I && internal.o.getThread().isAlive()) {
                    internal.m.e(7);
                    internal.w0(new e_2(2, internal), internal.z);
                    released = internal.I;
                } else {
                    released = true;
                }
            }
            // released is true when the internal side was already released or its thread is dead.
            // Only an incomplete release sends event 10 through m.
            if (!released) {
                active.m.e(10, new B0.a_2(6));
            }
            active.m.d();
            active.j.a.removeCallbacksAndMessages(null);
            Q.d_2 bandwidthMeter = active.u;
            D.f_2 analytics = active.s;
            CopyOnWriteArrayList<Q.c_2> listeners = (CopyOnWriteArrayList<Q.c_2>) ((g_2) bandwidthMeter).c.f;
            // The CopyOnWriteArrayList iterator walks a snapshot, so removing inside the loop is
            // allowed.
            for (Q.c_2 listener : listeners) {
                if (listener.b == analytics) {
                    listener.c = true;
                    listeners.remove(listener);
                }
            }
            l0_2 info = active.g0;
            if (info.p) {
                active.g0 = info.a();
            }
            l0_2 idle = J_2.B(active.g0, 1);
            active.g0 = idle;
            l0_2 reset = idle.c(idle.b);
            active.g0 = reset;
            reset.q = reset.s;
            active.g0.r = 0L;
            D.f_2 collector = active.s;
            s_2 collectorHandler = collector.h;
            y.a_2.j(collectorHandler);
            collectorHandler.c(new C.a_2(3, collector));
            active.H();
            Surface surface = active.R;
            // The surface is released and the field nulled, so a second pass finds nothing to
            // release.
            if (surface != null) {
                surface.release();
                active.R = null;
            }
            active.a0 = x.c_2.b;
        }
        player = null;
        // Runs after the player is cleared and sends positionSec as captured above. It sends
        // nothing if ended was already reported.
        reportEnded(false);
        super.onDestroy();
    }

    /**
     * Rethrows any Throwable unchecked through a generic cast. The return type only lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
