package app.map;

import r3.a_2;
import s3.m_2;
import s3.s_2;

/**
 * Reads the search holder when invoke runs, so it shows whatever node it then holds.
 */
final class StuckAtLink extends m_2<String> implements a_2<String> {

    final s_2<PathNode> search;

    StuckAtLink(s_2<PathNode> search) {
        super(0);
        this.search = search;
    }

    public final String invoke() {
        return "Stuck at link " + (search.e != null ? Integer.valueOf(search.e.getLink().getId()) : null);
    }
}
