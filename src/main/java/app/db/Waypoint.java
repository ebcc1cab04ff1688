/*
 * Holds a named, timestamped location with an optional elevation and description, plus server id
 * and last-change values, and writes it as GPX 1.1. exportGpx opens the target file as UTF-8,
 * writes the XML declaration and the gpx root element, and hands the single wpt element to
 * writeWaypoint. writeWaypoint can also be called with another writer to append a waypoint to a
 * larger document. equals and hashCode cover all eight fields.
 */
package app.db;

import android.content.Context;
import android.graphics.PointF;

import app.map.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Waypoint stores a location with metadata and can export it as GPX.
 */
public final class Waypoint
{
    private int pointId;
    private PointF coor;            //x: longitude, y: latitude
    private float elevation;        //Not exported, if 0
    private String name;
    private long timestamp;         //Milliseconds since 01.01.1970 UTC
    private String description;     //Not exported, if empty
    /**
     * Only the constructor sets this, as it does lastChange; both are compared in equals.
     */
    private int serverId;
    private long lastChange;

    public Waypoint()
    {
        // Defaults are id -1, coordinates (0, 0), name "Waypoint", empty description, and zero
        // timestamp, server id and last change.
        this(-1, new PointF(0f, 0f), 0f, "Waypoint", 0L, "", 0, 0L);
    }

    public Waypoint(int pointId, PointF coor, float elevation, String name, long timestamp,
                    String description, int serverId, long lastChange)
    {
        this.pointId = pointId;
        this.coor = coor;
        this.elevation = elevation;
        this.name = name;
        this.timestamp = timestamp;
        this.description = description;
        this.serverId = serverId;
        this.lastChange = lastChange;
    }

    public File exportGpx(File file, Context context)
    {
        // Try-with-resources closes the file stream on both success and failure. An IOException is
        // printed, and the method then returns null instead of the file.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            // The creator attribute is the app title lowercased with spaces removed; for example,
            // a title "My Map" gives "mymap".
            String creator = context.getString(R.string.app_title).toLowerCase(Locale.ROOT).replace(" ", "");
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n" +
                "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"" + creator + "\" " +
                    "version=\"1.1\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
                    "http://www.topografix.com/GPX/1/1/gpx.xsd\">\n";
            writer.append(xml);
            // The waypoint element must come between the gpx start tag written above and the
            // closing tag written below.
            this.writeWaypoint(writer);
            writer.append("</gpx>\n");
            writer.flush();
            return file;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void writeWaypoint(OutputStreamWriter outputStreamWriter) throws IOException
    {
        // A new formatter is built on each call, fixed to UTC and the ROOT locale, so the output
        // does not depend on the device's zone; timestamp 0 becomes 1970-01-01T00:00:00Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // GPX takes latitude (y) and longitude (x) as attributes, with latitude written first
        // here.
        outputStreamWriter.append("\t<wpt lat=\"" + coor.y + "\" lon=\"" + coor.x + "\">\n");
        // Any "]]>" inside the description would end the CDATA section early, so it is split
        // across two sections. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which still reads
        // back as "a]]>b".
        if (!description.equals(""))
            outputStreamWriter.append("\t\t<desc><![CDATA[" + description.replace("]]>", "]]]]><![CDATA[>") + "]]></desc>");
        // Zero elevation counts as unknown and is left out.
        if (elevation != 0f)
            outputStreamWriter.append("\t\t<ele>" + elevation + "</ele>");
        outputStreamWriter.append("\t\t<time>" + formatter.format(new Date(timestamp)) + "</time>\n");
        // The name is not wrapped in CDATA, so the three markup characters are escaped. The
        // ampersand goes first so that the entities added after it are not escaped a second time.
        outputStreamWriter.append("\t\t<name>" + name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>\n");
        outputStreamWriter.append("\t</wpt>\n");
    }

    public PointF getCoor()
    {
        return coor;
    }

    public String getDescription()
    {
        return description;
    }

    public float getElevation()
    {
        return elevation;
    }

    public int getPointId()
    {
        return pointId;
    }

    public long getLastChange()
    {
        return lastChange;
    }

    public String getName()
    {
        return name;
    }

    public int getServerId()
    {
        return serverId;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setCoor(PointF coor)
    {
        this.coor = coor;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setElevation(float elevation)
    {
        this.elevation = elevation;
    }

    public void setPointId(int pointId)
    {
        this.pointId = pointId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Waypoint))
            return false;
        Waypoint other = (Waypoint) o;
        return pointId == other.pointId
                && Objects.equals(coor, other.coor)
                && Float.compare(elevation, other.elevation) == 0
                && Objects.equals(name, other.name)
                && timestamp == other.timestamp
                && Objects.equals(description, other.description)
                && serverId == other.serverId
                && lastChange == other.lastChange;
    }

    @Override
    public int hashCode()
    {
        // Combines the same eight fields as equals, in the same order, with the multiplier 31.
        return ((((((pointId * 31 + coor.hashCode()) * 31 + Float.floatToIntBits(elevation)) * 31
                + name.hashCode()) * 31 + Long.hashCode(timestamp)) * 31 + description.hashCode()) * 31
                + serverId) * 31 + Long.hashCode(lastChange);
    }

    @Override
    public String toString()
    {
        return "Waypoint(id=" + pointId + ", coor=" + coor + ", elevation=" + elevation + ", name=" + name
                + ", timestamp=" + timestamp + ", description=" + description + ", serverid=" + serverId
                + ", lastchange=" + lastChange + ")";
    }
}
