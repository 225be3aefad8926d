/*
 * Stores one value per TrackType in a HashMap. getTrackData and getTrackValue read the same entry,
 * and the audio and video helpers pass their fixed type to setTrack, hasTrack or getTrackValue.
 */
package transcoder.util;

import com.otaliastudios.transcoder.common.TrackType;

import java.util.HashMap;
import java.util.Map;

// A class to take two values of given type: one for video and one for audio.

public class TrackMap<T> {

    public Map<TrackType, T> tracks = new HashMap<>();

    public TrackMap() {

    }

    public TrackMap(T video, T audio) {
        // Both entries are stored even when null. hasTrack uses containsKey, so new TrackMap(null,
        // null).hasVideo() returns true.
        setTrack(TrackType.AUDIO, audio);
        setTrack(TrackType.VIDEO, video);
    }

    public T getTrackData(TrackType type) {
        return tracks.get(type);
    }

    public boolean hasTrack(TrackType type) {
        return tracks.containsKey(type);
    }

    public boolean hasAudio() {
        return hasTrack(TrackType.AUDIO);
    }

    public boolean hasVideo() {
        return hasTrack(TrackType.VIDEO);
    }


    public T getTrackValue(TrackType type) {
        return tracks.get(type);
    }

    public T getAudio() {
        return getTrackValue(TrackType.AUDIO);
    }

    public T getVideo() {
        return getTrackValue(TrackType.VIDEO);
    }

    public void setTrack(TrackType type, T value) {
        this.tracks.put(type, value);
    }

    public void setAudio(T value) {
        setTrack(TrackType.AUDIO, value);
    }

    public void setVideo(T value) {
        setTrack(TrackType.VIDEO, value);
    }
}
