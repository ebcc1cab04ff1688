/*
 * Supplies insertTrack's log line: "Val of insert: " followed by the captured row id, which is -1
 * when the insert failed.
 */
package app.db;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TrackInsertLog extends Lambda<String> implements Function0<String> {
    final long insertedId;

    TrackInsertLog(long id) {
        super(0);
        this.insertedId = id;
    }

    @Override
    public final String invoke() {
        return Intrinsics.stringPlus("Val of insert: ", insertedId);
    }
}
