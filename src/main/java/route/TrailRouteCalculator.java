/*
 * Plans a trail route from a start point through a list of waypoints on a background thread and
 * delivers it as a map Track. The constructor snaps the start to the nearest trail coordinate,
 * sets a static busy flag and starts CalculatorThread. For each leg the thread runs a best-first
 * search (cost so far plus straight-line estimate) over trail links read from TrailController,
 * then joins the legs. It stores the result in the track database and hands it to the caller's
 * RouteCallback. Failures report null, and the flag is cleared in finally so another calculation
 * can start.
 */
package route;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import app.map2.Track;
import app.map2.TrailController;
import app.map3d.TrackPoint;

public class TrailRouteCalculator implements RouteCallback {
    
    /**
     * Start snapped to the nearest trail coordinate; it becomes the first point of the joined
     * route.
     */
    private TrackPoint startNode;
    private ArrayList<TrackPoint> waypoints; //routed in order from last to first
    private RouteCallback callback;
    /**
     * Shared by all instances: a constructor call while it is true throws, and the worker's
     * finally block sets it back to false.
     */
    private static boolean calculating = false;
    /**
     * Joined legs, null until the first leg with a path is found; a route still null after all
     * legs is reported as failure.
     */
    private ArrayList<TrackPoint> route;

    /**
     * Throws when a calculation is already running or startCoor is null; otherwise returns at once
     * while the route is computed on a new thread.
     */
    public TrailRouteCalculator(TrackPoint startCoor, ArrayList<TrackPoint> waypoints, RouteCallback res) throws Exception {
        if (calculating) {
            throw new Exception("already calculating a route.");
        }
        TrailController tc = TrailController.getSharedInstance();
        this.startNode = tc.findNearestTrailCoor(startCoor);
        this.waypoints = waypoints;
        this.callback = res;
        this.route = null;
        
        if (startCoor == null) {
            throw new Exception("TrailRouteCalculator initial start coor is null");
        }

        calculating = true;
        new CalculatorThread().start();
    }

    /**
     * Forwards to the caller's callback; it is called from CalculatorThread, so the receiver runs
     * on that background thread, not on the thread that built the calculator.
     */
    @Override
    public void onRouteResult(Track result) {
        callback.onRouteResult(result);
    }

    class CalculatorThread extends Thread {

        public CalculatorThread() {
        }

        @Override
        public void run() {

            //calculate route between the waypoints. 
            ArrayList<Integer> nodes = null;
            HashMap<Integer, RouteNode> nodesList = null;
            TrackPoint start = null;
            TrackPoint goal = null;

            try {
                Log.v("smma", "TRC calculating route...");
                TrailController tc = TrailController.getSharedInstance();
                
                // Legs run from the end of the list toward index 0: with three waypoints they are
                // startNode to w[2], w[2] to w[1], then w[1] to w[0].
                for (int i = waypoints.size()-1; i >= 0; i--) {

                    if (i == waypoints.size()-1) {
                        start = startNode;
                    }
                    else {
                        start = waypoints.get(i+1);
                    }
                    
                    if (start == null) {
                        throw new Exception("TrailRouteCalculator startCoor is null");
                    }
                    // The code treats -1 as a point with no known trail node id.
                    int startID = tc.getWaypointId(start);
                    
                    goal = waypoints.get(i);
                    if (goal == null) {
                        throw new Exception("TrailRouteCalculator goal is null");
                    }
                    int goalID = tc.getWaypointId(goal);

                    // An unknown id reports null to the callback and returns from run; finally
                    // still clears the flag.
                    if (startID == -1) {
                        Log.v("smma", "TRC could not find Id of startCoor:"
                                +start.toString());
                        TrailRouteCalculator.this.onRouteResult(null);
                        return;
                    }
                    if (goalID == -1) {
                        Log.v("smma", "TRC could not find Id of endGoal:"
                                +goal.toString());
                        TrailRouteCalculator.this.onRouteResult(null);
                        return;
                    }

                    //calculate route between the current startcoor and endgoal
                    nodes = new ArrayList<Integer>();
                    // A new open list of ids and a new id-to-node map for each leg, so costs and
                    // visited flags from earlier legs do not carry over.
                    nodesList = new HashMap<Integer, RouteNode>();
                    nodes.add(startID);
                    // The start node begins with cost 0 and estimate 0, so it is the first node
                    // selected.
                    nodesList.put(startID, new RouteNode(startID, start.x, start.y, 0, 0));

                    // Caps the number of nodes expanded per leg; if it runs out before the goal is
                    // selected, current is not the goal and the leg adds no points.
                    int maxTries = 20000;
                    RouteNode current = null;
                    while (maxTries-- > 0) {
                        // Linear scan for the open node with the lowest cost plus estimate; a node
                        // whose sum is not below 999999.9 is never chosen, and an empty list
                        // leaves current null.
                        float lowest = 999999.9f;
                        current = null;
                        int currentIndex = -1;
                        //get the node with the lowest estimate cost
                        for (int x = 0; x < nodes.size(); x++) {
                            RouteNode node = nodesList.get(nodes.get(x));
                            float estimate = node.cost + node.estimate;
                            
                            if (estimate < lowest) {
                                lowest = estimate;
                                current = node;
                                currentIndex = x;
                            }
                        }

                        if (current == null) {
                            break;//path not found
                        }

                        // The goal ends the search only once it is picked as the cheapest open
                        // node, not when it is first seen as a neighbour.
                        if (current.nodeId == goalID) {
                            break; //found route
                        }

                        if (currentIndex != -1) {
                            nodes.remove(currentIndex);
                        }
                        // Closed nodes are skipped when later links lead back to them.
                        current.visited = true;

                        //process all nodes connected to this one
                        //go through all routes that are connected to current node
                        Cursor c = tc.getLinksForWaypoint(current.nodeId);
                        while (c.moveToNext()) {
                            int neighbourId;
                            int neighbourX;
                            int neighbourY;
                            // Each row is one link, with columns 0 to 2 holding one end's x, y and
                            // id and columns 3 to 5 the other end's. If columns 0 and 1 match
                            // current, the neighbour is the far end: for current at (10,20), row
                            // (10,20,7,30,40,9) gives neighbour 9 at (30,40).
                            if (c.getInt(0) == current.coordX && c.getInt(1) == current.coordY) {
                                neighbourId = c.getInt(5);
                                neighbourX = c.getInt(3);
                                neighbourY = c.getInt(4);
                            }
                            else {
                                neighbourId = c.getInt(2); //id of node to this route
                                neighbourX = c.getInt(0);
                                neighbourY = c.getInt(1);
                            }
                            
                            // Nodes are created on first sight with cost 999999 and estimate -1,
                            // so the first path found to them always counts as cheaper.
                            RouteNode thisNode = nodesList.get(neighbourId);
                            if (thisNode == null) {
                                thisNode = new RouteNode(neighbourId, neighbourX, neighbourY);
                                nodesList.put(neighbourId, thisNode);
                            }
                            else if (thisNode.visited) {
                                continue;
                            }

                            float distX = thisNode.coordX - current.coordX;
                            float distY = thisNode.coordY - current.coordY;
                            // Edge cost is the straight-line distance between the two ends: from
                            // (10,20) to (30,40) it is sqrt(400+400), about 28.28.
                            float newCost = (float) (current.cost + Math.sqrt((distX * distX) + (distY * distY)));
                            // A cheaper path updates cost and parent; a node already in the open
                            // list is not added again, because its estimate is no longer negative.
                            if (newCost < thisNode.cost) {
                                thisNode.cost = newCost;
                                thisNode.parent = current;

                                // A negative estimate means the node has never been queued: its
                                // straight-line distance to this leg's goal is computed once and
                                // it joins the open list.
                                if (thisNode.estimate < 0) {
                                    distX = thisNode.coordX - goal.x;
                                    distY = thisNode.coordY - goal.y;
                                    thisNode.estimate = (float) Math.sqrt((distX * distX) + (distY * distY));
                                    nodes.add(neighbourId);
                                }
                            }
                        }
                        // Closed after each expansion, so only one links cursor is open at a time.
                        c.close();
                    }

                    //generate the new route segment, if any
                    ArrayList<TrackPoint> newroute = null;

                    // A leg gets points only if the search stopped on the goal; a leg without a
                    // path adds nothing, and the next leg still starts from that leg's goal
                    // waypoint.
                    if (current != null && current.nodeId == goalID) {

                        newroute = new ArrayList<TrackPoint>();
                        // Walks parent links back from the goal, inserting at index 0 so points
                        // run from start to goal; each leg's start node is left out and its goal
                        // kept, so joined legs repeat no point.
                        while (current.nodeId != startID) {
                            current = nodesList.get(current.nodeId);
                            //skip points close to (-1, -1)
                            int distX = current.coordX - -1;
                            int distY = current.coordY - -1;
                            // For example (2,3) is 3 and 4 away from (-1,-1) on the two axes and
                            // is dropped, while (10,0) is 11 away on x and is kept.
                            if (Math.abs(distX) > 5 || Math.abs(distY) > 5) {
                                TrackPoint p = new TrackPoint(current.coordX, current.coordY);
                                p.z = current.elevation;
                                newroute.add(0, p);
                            }
                            current = current.parent;
                        }
                    }

                    if (newroute != null) {
                        if (route == null) {
                            route = new ArrayList<TrackPoint>();
                        }
                        route.addAll(newroute);
                    }
                }

                if (route != null) {
                    // startNode is added here because every leg leaves out its own start point.
                    route.add(0, startNode);

                    // The route is stored in the track database, where the map reads the active track.
                    app.db.Track stored = new app.db.Track();
                    stored.setName("Route");
                    stored.setColor(android.graphics.Color.argb(255, 170, 0, 0));
                    stored.setLineWidth(6);
                    for (TrackPoint p : route) {
                        p.calculateLatLon();
                        // calculateLatLon fills in latitude and longitude first; the PointF
                        // carries longitude as x and latitude as y.
                        stored.addPoint(new android.graphics.PointF((float) p.longitude, (float) p.latitude), p.z, false, 0);
                    }
                    // The returned Track has the same name, colour (170,0,0 at full alpha) and
                    // width 6 as the stored record, and links to it through the long id from
                    // insertTrack, cast to int.
                    Track track = new Track();
                    track.setName("Route");
                    track.setLineRed(170);
                    track.setLineGreen(0);
                    track.setLineBlue(0);
                    track.setLineAlpha(255);
                    track.setLineSize(6);
                    track.setTrackId((int) app.db.TrackDatabase.instance.insertTrack(stored));
                    TrailRouteCalculator.this.onRouteResult(track);
                }
                else {
                    TrailRouteCalculator.this.onRouteResult(null);
                }
            }
            catch (Exception e) {
                // Any exception, including the null start and goal ones thrown above, is logged
                // and reported as a null result.
                Log.v("smma", "TRC Exception during calculation of route:"+e.getMessage());
                TrailRouteCalculator.this.onRouteResult(null);
            }
            finally {
                // Clears the busy flag on every exit, so the next constructor call does not throw.
                calculating = false;
            }
        }
    }
}
