package playback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The payload NativePlayerActivity is started with: {url, startPositionSec, subtitles[], trackOptions[]}. */
public final class PlaybackPayload {
    public final String url;
    public double startPositionSec;
    public final List<SubtitleTrack> subtitles = new ArrayList<>();
    public final List<TrackOption> trackOptions = new ArrayList<>();

    public PlaybackPayload(String raw) throws JSONException {
        JSONObject json = new JSONObject(raw);
        url = json.getString("url");
        if (url.isEmpty()) throw new JSONException("empty url");
        startPositionSec = json.optDouble("startPositionSec", 0.0);
        JSONArray subs = json.optJSONArray("subtitles");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject s = subs.getJSONObject(i);
            subtitles.add(new SubtitleTrack(s.optString("url", ""), s.optString("language", ""),
                    s.optString("label", ""), s.optBoolean("isDefault")));
        }
        JSONArray options = json.optJSONArray("trackOptions");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            trackOptions.add(new TrackOption(o.optString("label", ""), o.optBoolean("selected")));
        }
    }
}
