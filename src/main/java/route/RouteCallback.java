/*
 * Receives the finished route as a Track, or null when routing fails.
 */
package route;

import app.map2.Track;

public interface RouteCallback {
    
    public void onRouteResult(Track result);
    
}
