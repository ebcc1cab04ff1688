/*
 * Builds the log message for an empty candidate list, reading the search's current node when
 * invoke runs; a null node prints as null.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class StuckAtLink extends Lambda<String> implements Function0<String> {

    final Ref.ObjectRef<PathNode> search;

    StuckAtLink(Ref.ObjectRef<PathNode> search) {
        super(0);
        this.search = search;
    }

    public final String invoke() {
        return "Stuck at link " + (search.element != null ? Integer.valueOf(search.element.getLink().getId()) : null);
    }
}
