/*
 * When invoked, builds deleteTrack's log line from the deleted Trackpoint count and the id of the
 * track captured at construction.
 */
package app.db;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TrackDeleteLog extends Lambda<String> implements Function0<String> {
    final int deleted;
    final Track track;

    TrackDeleteLog(int deleted, Track track) {
        super(0);
        this.deleted = deleted;
        this.track = track;
    }

    @Override
    public final String invoke() {
        return "Deleted " + deleted + " Trackpoints for Track with ID " + track.getId();
    }
}
