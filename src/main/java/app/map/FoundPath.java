package app.map;

import android.graphics.PointF;

import java.util.List;

import r3.a_2;
import s3.m_2;
import s3.s_2;

/**
 * Point count and expansions are read when invoke runs, not when the message is built.
 */
final class FoundPath extends m_2<String> implements a_2<String> {

    final s_2<List<PointF>> path;
    final RouteFinder finder;

    FoundPath(s_2<List<PointF>> obj, RouteFinder finder) {
        super(0);
        this.path = obj;
        this.finder = finder;
    }

    public final String invoke() {
        return "Found path of length " + path.e.size() + " after " + finder.getExpansions() + " visits";
    }
}
