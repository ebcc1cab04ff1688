/*
 * Holds one line feature for the map: an id, point runs in coors, its LineType, a route id, an
 * etappe id and a MapObjects reference. equals, hashCode and toString all use these six fields, so
 * two LineObjects with equal fields act as the same key or set member.
 */
package app.map;

import android.graphics.PointF;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LineObject {
   private int id;
   /**
    * Each inner list is one run of PointF coordinates. The constructor stores the caller's list
    * reference, so later changes to that list also change equals and hashCode here.
    */
   private final List<? extends List<? extends PointF>> coors;
   private LineType lineType;
   private int routeId;
   private int etappeId;
   private MapObjects mapObjects;

   /**
    * A null coors, lineType or mapObjects throws before any field is set; the int ids take any
    * value.
    */
   public LineObject(int id, List<? extends List<? extends PointF>> coors, LineType lineType, int routeID, int etappeID, MapObjects mapObjects) {
      Intrinsics.checkNotNullParameter(coors, "coors");
      Intrinsics.checkNotNullParameter(lineType, "lineType");
      Intrinsics.checkNotNullParameter(mapObjects, "mapObjects");
      this.id = id;
      this.coors = coors;
      this.lineType = lineType;
      this.routeId = routeID;
      this.etappeId = etappeID;
      this.mapObjects = mapObjects;
   }

   public final int getId() {
      return this.id;
   }

   public final List<List<PointF>> getCoors() {
      return (List)this.coors;
   }

   public final LineType getLineType() {
      return this.lineType;
   }

   public final int getRouteId() {
      return this.routeId;
   }

   public final int getEtappeId() {
      return this.etappeId;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LineObject)) {
         return false;
      } else {
         LineObject that = (LineObject)other;
         if (this.id != that.id) {
            return false;
         } else if (!Intrinsics.areEqual(this.coors, that.coors)) {
            return false;
         } else if (!Intrinsics.areEqual(this.lineType, that.lineType)) {
            return false;
         } else if (this.routeId != that.routeId) {
            return false;
         } else if (this.etappeId != that.etappeId) {
            return false;
         } else {
            return Intrinsics.areEqual(this.mapObjects, that.mapObjects);
         }
      }
   }

   @Override
   public int hashCode() {
      // Folds the same six fields with multiplier 31 and lets int overflow wrap, so equal objects
      // always hash alike.
      return ((((this.id * 31 + this.coors.hashCode()) * 31 + this.lineType.hashCode()) * 31 + this.routeId) * 31 + this.etappeId) * 31 + this.mapObjects.hashCode();
   }

   @Override
   public String toString() {
      return "LineObject(id=" + this.id + ", coors=" + this.coors + ", lineType=" + this.lineType + ", routeID=" + this.routeId + ", etappeID=" + this.etappeId + ", mapObjects=" + this.mapObjects + ')';
   }
}
