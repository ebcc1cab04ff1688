/*
 * Per-node search state for route finding: id, map coordinates, best known cost from the start,
 * straight-line estimate to the goal, parent link for rebuilding the path, and a closed flag.
 */
package route;

public class RouteNode {
    public RouteNode parent;
    public float cost = 999999; //distance from start
    /**
     * -1 marks an estimate not yet computed; the calculator computes it, and puts the node in the
     * open list, only at that point.
     */
    public float estimate = -1;
	public int coordX;
	public int coordY;
	public int nodeId;
	public int elevation;
	public boolean visited = false;
    
    public RouteNode(int id, int x, int y, float cost, float estimate) {
        this.nodeId = id;
        this.coordX = x;
        this.coordY = y;
        this.cost = cost;
        this.estimate = estimate;
    }
    
    public RouteNode(int id, int x, int y) {
        this.nodeId = id;
        this.coordX = x;
        this.coordY = y;
    }
}
