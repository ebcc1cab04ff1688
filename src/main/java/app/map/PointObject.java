/*
 * Holds one point feature for the map: an id, a PointF coordinate, its PointType and a MapObjects
 * reference, all four used by equals and hashCode. PointType.equals includes its show flag, so
 * toggling show on a shared PointType changes the equality and hash of every PointObject using it.
 */
package app.map;

import android.graphics.PointF;

import kotlin.jvm.internal.Intrinsics;

public final class PointObject {
   private int id;
   private final PointF coor;
   private PointType pointType;
   private final MapObjects mapObjects;

   /**
    * A null coor, pointType or mapObjects throws before any field is set. The PointF is kept by
    * reference, so later changes to it show through getCoor.
    */
   public PointObject(int id, PointF coor, PointType pointType, MapObjects mapObjects) {
      Intrinsics.checkNotNullParameter(coor, "coor");
      Intrinsics.checkNotNullParameter(pointType, "pointType");
      Intrinsics.checkNotNullParameter(mapObjects, "mapObjects");
      this.id = id;
      this.coor = coor;
      this.pointType = pointType;
      this.mapObjects = mapObjects;
   }

   public final int getId() {
      return this.id;
   }

   public final PointF getCoor() {
      return this.coor;
   }

   public final PointType getPointType() {
      return this.pointType;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PointObject)) {
         return false;
      } else {
         PointObject that = (PointObject)other;
         if (this.id != that.id) {
            return false;
         } else if (!Intrinsics.areEqual(this.coor, that.coor)) {
            return false;
         } else if (!Intrinsics.areEqual(this.pointType, that.pointType)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.mapObjects, that.mapObjects);
         }
      }
   }

   @Override
   public int hashCode() {
      return ((this.id * 31 + this.coor.hashCode()) * 31 + this.pointType.hashCode()) * 31 + this.mapObjects.hashCode();
   }

   @Override
   public String toString() {
      return "PointObject(id=" + this.id + ", coor=" + this.coor + ", pointType=" + this.pointType + ", mapObjects=" + this.mapObjects + ')';
   }
}
