/*
 * Holds mutable bookkeeping for one node tied to a LineObject: a predecessor node, a neighbour
 * count, two float distances and a visited flag. Callers read and update dist, goaldist, pre and
 * visited through the getters and setters, and can follow pre from node to node back along a
 * chain. Equality, hashing and toString use every field, including the mutable ones, so a node's
 * hash changes whenever one of them is set.
 */
package app.map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PathNode {
    private LineObject link;
    private PathNode pre;
    private int nbrs;
    private float dist;
    private float goaldist;
    private boolean visited;

    public PathNode(LineObject link, PathNode pre, int nbrs, float dist, float goaldist, boolean visited) {
        this.link = link;
        this.pre = pre;
        this.nbrs = nbrs;
        this.dist = dist;
        this.goaldist = goaldist;
        this.visited = visited;
    }

    // Bits of mask select which arguments take their default values
    public PathNode(LineObject link, PathNode pre, int nbrs, float dist, float goaldist, boolean visited, int mask,
            DefaultConstructorMarker marker) {
        // Bit 1 (link) is never tested, so link always comes from the argument. With mask 0x2E
        // (bits 2, 4, 8 and 0x20), pre becomes null, nbrs 0, dist 9.999E11F and visited false,
        // while goaldist keeps its passed value.
        this(link, (mask & 2) != 0 ? null : pre, (mask & 4) != 0 ? 0 : nbrs, (mask & 8) != 0 ? 9.999E11F : dist,
                (mask & 0x10) != 0 ? 0.0F : goaldist, (mask & 0x20) != 0 ? false : visited);
    }

    public final float getDist() {
        return dist;
    }

    public final float getGoaldist() {
        return goaldist;
    }

    public final LineObject getLink() {
        return link;
    }

    public final PathNode getPre() {
        return pre;
    }

    public final boolean getVisited() {
        return visited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PathNode)) {
            return false;
        }
        PathNode other = (PathNode) o;
        if (!java.util.Objects.equals(link, other.link)) {
            return false;
        }
        // Comparing pre calls equals on the predecessor, which compares its own pre in turn, so
        // equality walks the whole predecessor chain.
        if (!java.util.Objects.equals(pre, other.pre)) {
            return false;
        }
        if (nbrs != other.nbrs) {
            return false;
        }
        // Float.compare treats two NaN values as equal and 0.0F and -0.0F as different, unlike the
        // == operator.
        if (Float.compare(dist, other.dist) != 0) {
            return false;
        }
        if (Float.compare(goaldist, other.goaldist) != 0) {
            return false;
        }
        return visited == other.visited;
    }

    public final void setDist(float dist) {
        this.dist = dist;
    }

    public final void setGoaldist(float goaldist) {
        this.goaldist = goaldist;
    }

    public final void setPre(PathNode pre) {
        this.pre = pre;
    }

    @Override
    public int hashCode() {
        // link is hashed without a null check, so hashCode needs a non-null link even though
        // equals accepts one; hashing pre also recurses down the predecessor chain.
        int result = link.hashCode() * 31;
        result = ((((result + (pre == null ? 0 : pre.hashCode())) * 31 + nbrs) * 31 + Float.floatToIntBits(dist)) * 31
                + Float.floatToIntBits(goaldist)) * 31;
        return result + (visited ? 1 : 0);
    }

    public final void setVisited(boolean visited) {
        this.visited = visited;
    }

    @Override
    public String toString() {
        // The text is labelled WNode, and because pre is printed it nests the whole predecessor
        // chain.
        return "WNode(link=" + link + ", pre=" + pre + ", nbrs=" + nbrs + ", dist=" + dist + ", goaldist=" + goaldist
                + ", visited=" + visited + ")";
    }
}
