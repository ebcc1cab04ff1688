/*
 * Builds the log message naming the start and goal link ids of a search, reading both ids only
 * when invoke runs.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SearchingRoute extends Lambda<String> implements Function0<String> {

    final LineObject from;
    final LineObject to;

    SearchingRoute(LineObject fromLink, LineObject toLink) {
        super(0);
        this.from = fromLink;
        this.to = toLink;
    }

    public final String invoke() {
        return "Searching route from link " + from.getId() + " to " + to.getId();
    }
}
