/*
 * Holds one map object record: a numeric id and type, a PointF coordinate, a LineType, a name and
 * description, an optional icon bitmap, two URL strings, three free-form string parameters and a
 * MapObjects reference. The constructor stores every argument, and nothing in the class reassigns
 * a field afterwards. Getters expose most fields, but not foto_url or parm1. Equality, hashing and
 * toString are all derived from the same thirteen fields, so two records are equal only when every
 * field matches.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.Objects;

public final class RouteObject {
    private int id;
    private int type;
    private PointF coor;
    private LineType lineType;
    private String name;
    private String description;
    private Bitmap icon;
    private String url;
    private String foto_url;
    private String parm1;
    private String parm2;
    private String parm3;
    private MapObjects mapObjects;

    /**
     * Each argument is stored by reference, with no copy made, so later changes to the passed
     * PointF or Bitmap show through getCoor and getIcon.
     */
    public RouteObject(int id, int type, PointF coor, LineType lineType, String name, String description,
            Bitmap icon, String url, String foto_url, String parm1, String parm2, String parm3,
            MapObjects mapObjects) {
        this.id = id;
        this.type = type;
        this.coor = coor;
        this.lineType = lineType;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.url = url;
        this.foto_url = foto_url;
        this.parm1 = parm1;
        this.parm2 = parm2;
        this.parm3 = parm3;
        this.mapObjects = mapObjects;
    }

    public final PointF getCoor() {
        return coor;
    }

    public final String getDescription() {
        return description;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final int getId() {
        return id;
    }

    public final LineType getLineType() {
        return lineType;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all thirteen fields in declaration order and returns false at the first
        // mismatch; reference fields use Objects.equals, so two null values count as equal here.
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteObject)) {
            return false;
        }
        RouteObject other = (RouteObject) o;
        if (id != other.id) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (!Objects.equals(coor, other.coor)) {
            return false;
        }
        if (!Objects.equals(lineType, other.lineType)) {
            return false;
        }
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        if (!Objects.equals(description, other.description)) {
            return false;
        }
        if (!Objects.equals(icon, other.icon)) {
            return false;
        }
        if (!Objects.equals(url, other.url)) {
            return false;
        }
        if (!Objects.equals(foto_url, other.foto_url)) {
            return false;
        }
        if (!Objects.equals(parm1, other.parm1)) {
            return false;
        }
        if (!Objects.equals(parm2, other.parm2)) {
            return false;
        }
        if (!Objects.equals(parm3, other.parm3)) {
            return false;
        }
        if (!Objects.equals(mapObjects, other.mapObjects)) {
            return false;
        }
        return true;
    }

    public final MapObjects getMapObjects() {
        return mapObjects;
    }

    public final String getName() {
        return name;
    }

    public final String getParm2() {
        return parm2;
    }

    @Override
    public int hashCode() {
        // Every reference field except icon is hashed without a null check, so hashCode needs all
        // of them to be non-null. The fold starts with id*31+type, so id 1 and type 2 give 33
        // before coor is added.
        int result = (((((id * 31 + type) * 31 + coor.hashCode()) * 31 + lineType.hashCode()) * 31
                + name.hashCode()) * 31 + description.hashCode()) * 31;
        return ((((((result + (icon == null ? 0 : icon.hashCode())) * 31 + url.hashCode()) * 31
                + foto_url.hashCode()) * 31 + parm1.hashCode()) * 31 + parm2.hashCode()) * 31
                + parm3.hashCode()) * 31 + mapObjects.hashCode();
    }

    public final String getParm3() {
        return parm3;
    }

    public final int getType() {
        return type;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Lists all thirteen fields. The icon and mapObjects entries print whatever their own
        // toString gives.
        return "RouteObject(id=" + id + ", type=" + type + ", coor=" + coor + ", lineType=" + lineType + ", name="
                + name + ", description=" + description + ", icon=" + icon + ", url=" + url + ", foto_url="
                + foto_url + ", parm1=" + parm1 + ", parm2=" + parm2 + ", parm3=" + parm3 + ", mapObjects="
                + mapObjects + ")";
    }
}
