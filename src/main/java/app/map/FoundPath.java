/*
 * Builds the success log message for a route search lazily, reading the path length and the
 * finder's expansion count when invoke runs, not at construction.
 */
package app.map;

import android.graphics.PointF;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class FoundPath extends Lambda<String> implements Function0<String> {

    final Ref.ObjectRef<List<PointF>> path;
    final RouteFinder finder;

    FoundPath(Ref.ObjectRef<List<PointF>> path, RouteFinder finder) {
        super(0);
        this.path = path;
        this.finder = finder;
    }

    public final String invoke() {
        return "Found path of length " + path.element.size() + " after " + finder.getExpansions() + " visits";
    }
}
