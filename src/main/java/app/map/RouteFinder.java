/*
 * Finds a route between two points on one floor by A* search over map links, with one PathNode per
 * link kept in a map by link id. findRoute snaps both points to their nearest links, repeatedly
 * picks the open candidate with the lowest travelled plus straight-line remaining distance,
 * relaxes its connected links, and finally walks predecessor pointers back from the goal. Each
 * search resets the shared fields first, so getSteps and getExpansions report only the latest
 * search.
 */
package app.map;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * A* search over map links, one PathNode per link. Search state lives in fields and is cleared at
 * the start of each search, so steps and expansions count the latest search.
 */
public final class RouteFinder {

    /**
     * Rounds of the main loop in the latest search, capped at 40000.
     */
    private int steps = 0;
    /**
     * Counts each time a neighbour's distance was lowered, not the number of links visited.
     */
    private int expansions = 0;
    /**
     * Open links; a link can appear more than once, because it is appended again each time its
     * distance improves.
     */
    private List<LineObject> candidates = new ArrayList();
    /**
     * One node per link id, created on first sight and reused, so distances and visited flags
     * persist across rounds.
     */
    private Map<Integer, PathNode> nodesByLink = new LinkedHashMap();

    public RouteFinder(final MapView map) {
    }

    /**
     * A* search over the map's links. Returns the first point of every link on the path
     * from the link nearest to {@code from} up to the link nearest to {@code to}, or null.
     */
    public final List<PointF> findRoute(final PointF from, final PointF to, final int floor, final MapObjects mapObjects) {
        steps = 0;
        expansions = 0;
        candidates.clear();
        nodesByLink.clear();
        // The nearest link on the given floor is used as the start; null means none was found.
        final LineObject startLink = mapObjects.findNearestLine(from, floor);
        if (startLink == null) {
            LogKt.logError(this, StartNotFound.INSTANCE);
            return null;
        }
        // the last two arguments are the default-value mask and marker of the Kotlin constructor
        final PathNode startNode = new PathNode(startLink, null, 0, 0F, 0F, false, 62, null);
        // Mask 62 sets bits 1 to 5, so every constructor argument but the link takes its default,
        // and the start distance is then set to zero here.
        startNode.setDist(0F);
        nodesByLink.put(startLink.getId(), startNode);
        candidates.add(startLink);

        // Holds the node picked last; it is shared with the stuck-message lambda, which reads it
        // when the message is built.
        Ref.ObjectRef<PathNode> search = new Ref.ObjectRef();

        final LineObject end = mapObjects.findNearestLine(to, floor);
        if (end == null) {
            LogKt.logError(this, GoalNotFound.INSTANCE);
            return null;
        }

        LogKt.logSilentC(this, new SearchingRoute(startLink, end));

        while (true) {
            // After 40000 rounds control drops to the result check, which returns null unless the
            // last picked link is the goal link.
            if (steps < 40000) {
                steps++;
                // Logs progress every 1000 rounds, at steps 1000, 2000 and so on.
                if (steps % 1000 == 0) {
                    class StepsMessage extends Lambda<String> implements Function0<String> {

                        StepsMessage() {
                            super(0);
                        }

                        public final String invoke() {
                            // Reads the steps field when invoked, not when the message object is
                            // created.
                            return steps + " route finding steps";
                        }
                    }

                    LogKt.logSilentC(this, new StepsMessage());
                }
                // A node whose travelled plus remaining distance reaches 999999.9 is never picked.
                float bestScore = 999999.9F;
                PathNode bestNode = null;

                // pick the candidate with the lowest travelled + estimated remaining distance
                for (LineObject line : candidates) {
                    PathNode node = nodesByLink.get(line.getId());
                    Intrinsics.checkNotNull(node);
                    // Strict less-than keeps the earliest candidate on a tie; for example 10 + 5 =
                    // 15 beats 8 + 9 = 17.
                    if (node.getDist() + node.getGoaldist() < bestScore) {
                        bestScore = node.getDist() + node.getGoaldist();
                        bestNode = node;
                    }
                }
                // Null when the candidate list is empty or every score is too high.
                if (bestNode == null) {
                    LogKt.logError(this, NoCandidate.INSTANCE);
                    return null;
                }
                // Marking the node visited stops later rounds from lowering its distance again.
                bestNode.setVisited(true);
                search.element =  bestNode;
                LineObject link = null;
                // The goal is reached when the picked link is the link nearest to the goal point.
                if (search.element.getLink().getId() != end.getId()) {
                    // Removes every copy of the picked link from the open list, including
                    // duplicates added by repeated improvements.
                    Iterator<LineObject> iterator = candidates.iterator();
                    while (iterator.hasNext()) {
                        int id = iterator.next().getId();
                        PathNode element = search.element;
                        link = element != null ? element.getLink() : null;
                        Intrinsics.checkNotNull(link);
                        if (id == link.getId()) {
                            iterator.remove();
                        }
                    }
                    PathNode path = search.element;
                    link = path != null ? path.getLink() : null;
                    final List<LineObject> connectedLines = mapObjects.findConnectedLines(link.getId(), floor);
                    if (!connectedLines.isEmpty()) {
                        for(LineObject nextLine : connectedLines) {
                            CoordinateConverter converter;
                            // The first sight of a link creates its node with default values.
                            if (nodesByLink.get(nextLine.getId()) == null) {
                                nodesByLink.put(nextLine.getId(), new PathNode(nextLine, null, 0, 0F, 0F, false, 62, null));
                            }

                            PathNode nextNode = nodesByLink.get(nextLine.getId());
                            Intrinsics.checkNotNull(nextNode);
                            if (nextNode.getVisited() ) {
                                continue;
                            }
                            float distance = search.element.getDist();
                            converter = CoordinateConverter.instance;
                            // The step cost is the distance between the first point of each link's
                            // first coordinate list, so the rest of a link's geometry is ignored.
                            distance += converter.distanceBetween(search.element.getLink().getCoors().get(0).get(0), nextNode.getLink().getCoors().get(0).get(0));

                            // Only a shorter route rewrites the predecessor; the
                            // remaining-distance estimate runs from the neighbour's first point to
                            // the target point.
                            if (distance < nextNode.getDist()) {
                                nextNode.setDist(distance);
                                nextNode.setPre(search.element);
                                nextNode.setGoaldist(converter.distanceBetween(nextNode.getLink().getCoors().get(0).get(0), to));
                                candidates.add(nextNode.getLink());
                                this.expansions++;
                            }
                        }
                        // An empty list is only logged here; the next round then finds no
                        // candidate and returns null.
                        if (candidates.size() == 0) {
                            LogKt.logError(this, new StuckAtLink(search));
                        }
                        // Starts the next round, whereas a link with no neighbours falls through
                        // to the result check, which returns null since that link is not the goal.
                        continue;
                    }

                    LogKt.logSilentC(this, NoCandidates.INSTANCE);
                }
            }
            // Reached after the goal link is picked, after a dead end, or after 40000 rounds.
            PathNode node = search.element;
            LineObject lastLine = node != null ? node.getLink() : null;
            Intrinsics.checkNotNull(lastLine);

            if (lastLine.getId() != end.getId()) {
                return null;
            }

            final Ref.ObjectRef<List<PointF>> pathPoints = new Ref.ObjectRef();
            pathPoints.element = new ArrayList<PointF>();

            // walk back from the goal to the start node
            while (!Intrinsics.areEqual(search.element, startNode)) {
                List<PointF> points = pathPoints.element;
                node = search.element;
                LineObject line = node != null ? node.getLink() : null;
                Intrinsics.checkNotNull(line);
                points.add(0, line.getCoors().get(0).get(0));
                node = search.element;
                search.element = node != null ? node.getPre() : null;
            }
            List<PointF> points = pathPoints.element;
            node = search.element;
            LineObject line = node != null ? node.getLink() : null;
            Intrinsics.checkNotNull(line);
            points.add(0, line.getCoors().get(0).get(0));

            LogKt.logSilentC(this, new FoundPath(pathPoints, this));

            return pathPoints.element;
        }
    }

    public final int getSteps() {
        // Rounds used by the most recent findRoute call.
        return this.steps;
    }

    public final int getExpansions() {
        // Distance improvements made by the most recent findRoute call.
        return this.expansions;
    }
}
