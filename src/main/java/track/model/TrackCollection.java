package track.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A synchronized collection of {@link Track} instances.
 */
public class TrackCollection implements Serializable
{
    private List<Track> data = new ArrayList<Track>();

    /**
     * Adds a track to this Collection.
     * 
     * @param track Track to add
     */
    public synchronized void addTrack(Track track)
    {
        data.add(track);
    }

    public synchronized Track[] toArray() {
        // Returns a new array, so callers can iterate it while other threads keep adding tracks.
        return data.toArray(new Track[0]);
    }

    public synchronized Track getTrack(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size()-1.
        return data.get(index);
    }

    public synchronized int size()
    {
        return data.size();
    }
}
