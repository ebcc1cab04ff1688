/*
 * Describes how one kind of point is shown: a type code, name, two optional bitmaps (icon and
 * mapicon), four float edges, a min/max scale pair and a show flag. show is the only field with a
 * setter. Because equals and hashCode include show, flipping it changes the hash of this type and
 * of every PointObject and PointObjectFull holding it. Such objects should therefore stay out of
 * hash sets and map keys while show changes.
 */
package app.map;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class PointType {
   private final int type;
   private final String name;
   /**
    * Either bitmap may be null; hashCode maps a null bitmap to 0, and equals treats two nulls as
    * equal.
    */
   private Bitmap icon;
   private Bitmap mapicon;
   private float left;
   private float right;
   private float top;
   private float bottom;
   private int minScale;
   private int maxScale;
   private boolean show;

   /**
    * Only name is null-checked; the edges and scale pair are stored without ordering or range
    * checks.
    */
   public PointType(int type, String name, Bitmap icon, Bitmap mapicon, float left, float right, float top, float bottom, int minScale, int maxScale, boolean show) {
      Intrinsics.checkNotNullParameter(name, "name");
      this.type = type;
      this.name = name;
      this.icon = icon;
      this.mapicon = mapicon;
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
      this.minScale = minScale;
      this.maxScale = maxScale;
      this.show = show;
   }

   public final int getType() {
      return this.type;
   }

   public final String getName() {
      return this.name;
   }

   public final Bitmap getIcon() {
      return this.icon;
   }

   public final Bitmap getMapicon() {
      return this.mapicon;
   }

   public final float getLeft() {
      return this.left;
   }

   public final float getRight() {
      return this.right;
   }

   public final float getTop() {
      return this.top;
   }

   public final float getBottom() {
      return this.bottom;
   }

   public final int getMinScale() {
      return this.minScale;
   }

   public final int getMaxScale() {
      return this.maxScale;
   }

   public final boolean isShow() {
      return this.show;
   }

   public final void setShow(boolean show) {
      this.show = show;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PointType)) {
         return false;
      } else {
         PointType that = (PointType)other;
         if (this.type != that.type) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (!Intrinsics.areEqual(this.icon, that.icon)) {
            return false;
         } else if (!Intrinsics.areEqual(this.mapicon, that.mapicon)) {
            return false;
         } else if (!Intrinsics.areEqual((Float) this.left, (Float) that.left)) {
            return false;
         } else if (!Intrinsics.areEqual((Float) this.right, (Float) that.right)) {
            return false;
         } else if (!Intrinsics.areEqual((Float) this.top, (Float) that.top)) {
            return false;
         } else if (!Intrinsics.areEqual((Float) this.bottom, (Float) that.bottom)) {
            return false;
         } else if (this.minScale != that.minScale) {
            return false;
         } else if (this.maxScale != that.maxScale) {
            return false;
         } else {
            return this.show == that.show;
         }
      }
   }

   @Override
   public int hashCode() {
      int result = (this.type * 31 + this.name.hashCode()) * 31;
      Bitmap icon = this.icon;
      int iconHash;
      if (icon == null) {
         iconHash = 0;
      } else {
         iconHash = icon.hashCode();
      }

      result = (result + iconHash) * 31;
      Bitmap mapicon = this.mapicon;
      int mapiconHash = 0;
      if (mapicon != null) {
         mapiconHash = mapicon.hashCode();
      }

      // Each float edge enters the hash by its bit pattern, so 0.0f and -0.0f hash differently, in
      // line with equals.
      result = (((((((result + mapiconHash) * 31 + Float.floatToIntBits(this.left)) * 31 + Float.floatToIntBits(this.right)) * 31 + Float.floatToIntBits(this.top)) * 31 + Float.floatToIntBits(this.bottom)) * 31 + this.minScale) * 31 + this.maxScale) * 31;
      int showHash = 0;
      // Adds 1 when true and 0 when false, so two types that differ only in show have hashes
      // exactly 1 apart.
      if (this.show) {
         showHash = 1;
      }

      return result + showHash;
   }

   @Override
   public String toString() {
      return "PointType(type=" + this.type + ", name=" + this.name + ", icon=" + this.icon + ", mapicon=" + this.mapicon + ", left=" + this.left + ", right=" + this.right + ", top=" + this.top + ", bottom=" + this.bottom + ", minScale=" + this.minScale + ", maxScale=" + this.maxScale + ", show=" + this.show + ')';
   }
}
