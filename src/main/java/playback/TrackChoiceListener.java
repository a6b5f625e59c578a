package playback;

import android.content.DialogInterface;

import com.mimelin.playarr.tv.player.NativePlayerActivity;

import java.util.List;

/** Applies the chosen track (the last entry is "Off") and resumes at the current position. */
public final class TrackChoiceListener implements DialogInterface.OnClickListener {
    public final NativePlayerActivity activity;
    public final List<TrackOption> tracks;

    public TrackChoiceListener(NativePlayerActivity activity, List<TrackOption> tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PlaybackPayload payload = activity.payload;
        for (int k = 0; k < tracks.size(); k++) tracks.get(k).selected = k == which;
        for (int k = 0; k < payload.subtitles.size(); k++) payload.subtitles.get(k).isDefault = k == which;
        payload.startPositionSec = activity.player.getCurrentPosition() / 1000.0;
        activity.startPlayback(payload);
    }
}
