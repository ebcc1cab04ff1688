/*
 * Serializable record of one point with full detail: id, PointF coordinate, PointType, name,
 * description, url, foto_url, ten parm strings and a MapObjects reference. Every reference field
 * is required non-null and set once, and nothing here reassigns id either. equals, hashCode and
 * toString cover all eighteen fields, so two records match only when every text field matches
 * exactly.
 */
package app.map;

import android.graphics.PointF;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class PointObjectFull implements Serializable {
   /**
    * Not final, but nothing in the class assigns it after the constructor.
    */
   private int id;
   private final PointF coor;
   private final PointType pointType;
   private final String name;
   private final String description;
   private final String url;
   private final String foto_url;
   private final String parm1;
   private final String parm2;
   private final String parm3;
   private final String parm4;
   private final String parm5;
   private final String parm6;
   private final String parm7;
   private final String parm8;
   private final String parm9;
   private final String parm10;
   private final MapObjects mapObjects;

   /**
    * All seventeen reference parameters are checked before any assignment, so a null in any one
    * throws and no partly filled object is built. Empty strings pass the checks and are stored as
    * given.
    */
   public PointObjectFull(int id, PointF coor, PointType pointType, String name, String description, String url, String foto_url, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6, String parm7, String parm8, String parm9, String parm10, MapObjects mapObjects) {
      Intrinsics.checkNotNullParameter(coor, "coor");
      Intrinsics.checkNotNullParameter(pointType, "pointType");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(foto_url, "foto_url");
      Intrinsics.checkNotNullParameter(parm1, "parm1");
      Intrinsics.checkNotNullParameter(parm2, "parm2");
      Intrinsics.checkNotNullParameter(parm3, "parm3");
      Intrinsics.checkNotNullParameter(parm4, "parm4");
      Intrinsics.checkNotNullParameter(parm5, "parm5");
      Intrinsics.checkNotNullParameter(parm6, "parm6");
      Intrinsics.checkNotNullParameter(parm7, "parm7");
      Intrinsics.checkNotNullParameter(parm8, "parm8");
      Intrinsics.checkNotNullParameter(parm9, "parm9");
      Intrinsics.checkNotNullParameter(parm10, "parm10");
      Intrinsics.checkNotNullParameter(mapObjects, "mapObjects");
      this.id = id;
      this.coor = coor;
      this.pointType = pointType;
      this.name = name;
      this.description = description;
      this.url = url;
      this.foto_url = foto_url;
      this.parm1 = parm1;
      this.parm2 = parm2;
      this.parm3 = parm3;
      this.parm4 = parm4;
      this.parm5 = parm5;
      this.parm6 = parm6;
      this.parm7 = parm7;
      this.parm8 = parm8;
      this.parm9 = parm9;
      this.parm10 = parm10;
      this.mapObjects = mapObjects;
   }

   public final PointType getPointType() {
      return this.pointType;
   }

   public final String getName() {
      return this.name;
   }

   public final String getDescription() {
      return this.description;
   }

   public final String getUrl() {
      return this.url;
   }

   public final String getFoto_url() {
      return this.foto_url;
   }

   public final String getParm1() {
      return this.parm1;
   }

   /**
    * Returns the stored reference, the same one that equals and hashCode use.
    */
   public final MapObjects getMapObjects() {
      return this.mapObjects;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PointObjectFull)) {
         return false;
      } else {
         PointObjectFull that = (PointObjectFull)other;
         if (this.id != that.id) {
            return false;
         } else if (!Intrinsics.areEqual(this.coor, that.coor)) {
            return false;
         } else if (!Intrinsics.areEqual(this.pointType, that.pointType)) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (!Intrinsics.areEqual(this.description, that.description)) {
            return false;
         } else if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
         } else if (!Intrinsics.areEqual(this.foto_url, that.foto_url)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm1, that.parm1)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm2, that.parm2)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm3, that.parm3)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm4, that.parm4)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm5, that.parm5)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm6, that.parm6)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm7, that.parm7)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm8, that.parm8)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm9, that.parm9)) {
            return false;
         } else if (!Intrinsics.areEqual(this.parm10, that.parm10)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.mapObjects, that.mapObjects);
         }
      }
   }

   @Override
   public int hashCode() {
      // Folds h = h * 31 + fieldHash over the eighteen fields in equals order, starting with id
      // and letting int overflow wrap. Example: two records that differ only in parm10, "a" (hash
      // 97) against "b" (hash 98), are 1 apart before the last step and 31 apart in the result,
      // since only the mapObjects term follows.
      return ((((((((((((((((this.id * 31 + this.coor.hashCode()) * 31 + this.pointType.hashCode()) * 31
            + this.name.hashCode()) * 31 + this.description.hashCode()) * 31 + this.url.hashCode()) * 31
            + this.foto_url.hashCode()) * 31 + this.parm1.hashCode()) * 31 + this.parm2.hashCode()) * 31
            + this.parm3.hashCode()) * 31 + this.parm4.hashCode()) * 31 + this.parm5.hashCode()) * 31
            + this.parm6.hashCode()) * 31 + this.parm7.hashCode()) * 31 + this.parm8.hashCode()) * 31
            + this.parm9.hashCode()) * 31 + this.parm10.hashCode()) * 31 + this.mapObjects.hashCode();
   }

   @Override
   public String toString() {
      // Prints every field with its name, including all ten parm values, so the text grows with
      // the length of description and url.
      return "PointObjectFull(id=" + this.id + ", coor=" + this.coor + ", pointType=" + this.pointType + ", name=" + this.name + ", description=" + this.description + ", url=" + this.url + ", foto_url=" + this.foto_url + ", parm1=" + this.parm1 + ", parm2=" + this.parm2 + ", parm3=" + this.parm3 + ", parm4=" + this.parm4 + ", parm5=" + this.parm5 + ", parm6=" + this.parm6 + ", parm7=" + this.parm7 + ", parm8=" + this.parm8 + ", parm9=" + this.parm9 + ", parm10=" + this.parm10 + ", mapObjects=" + this.mapObjects + ')';
   }
}
