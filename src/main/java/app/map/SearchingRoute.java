package app.map;

import r3.a_2;
import s3.m_2;

/**
 * Log message naming the start and goal link ids before the search begins.
 */
final class SearchingRoute extends m_2<String> implements a_2<String> {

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
