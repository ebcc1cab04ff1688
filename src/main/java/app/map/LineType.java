/*
 * Describes how one kind of line is drawn: a type code, name, colour, optional icon, stroke width,
 * a min/max scale pair, a decoration code and a show flag. show is the only field with a setter.
 * Because equals and hashCode include show, flipping it on a LineType that is a hash-set member or
 * map key leaves it filed under its old hash. LineObject includes its LineType in equals and
 * hashCode, so the same holds for every line that shares it.
 */
package app.map;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class LineType {
   private final int type;
   private final String name;
   private final int color;
   /**
    * May be null; hashCode then adds 0 for it, and equals treats two null icons as equal.
    */
   private Bitmap icon;
   private float width;
   private int minScale;
   private int maxScale;
   private final int decoration;
   private boolean show;

   /**
    * Only name is null-checked; width and the scale pair are stored without range checks.
    */
   public LineType(int type, String name, int color, Bitmap icon, float width, int minScale, int maxScale, int decoration, boolean show) {
      Intrinsics.checkNotNullParameter(name, "name");
      this.type = type;
      this.name = name;
      this.color = color;
      this.icon = icon;
      this.width = width;
      this.minScale = minScale;
      this.maxScale = maxScale;
      this.decoration = decoration;
      this.show = show;
   }

   public final int getColor() {
      return this.color;
   }

   public final int getType() {
      return this.type;
   }

   public final Bitmap getIcon() {
      return this.icon;
   }

   public final String getName() {
      return this.name;
   }

   public final float getWidth() {
      return this.width;
   }

   public final int getMinScale() {
      return this.minScale;
   }

   public final int getMaxScale() {
      return this.maxScale;
   }

   public final int getDecoration() {
      return this.decoration;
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
      } else if (!(other instanceof LineType)) {
         return false;
      } else {
         LineType that = (LineType)other;
         if (this.type != that.type) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (this.color != that.color) {
            return false;
         } else if (!Intrinsics.areEqual(this.icon, that.icon)) {
            return false;
         } else if (!Intrinsics.areEqual((Float) this.width, (Float) that.width)) {
            return false;
         } else if (this.minScale != that.minScale) {
            return false;
         } else if (this.maxScale != that.maxScale) {
            return false;
         } else if (this.decoration != that.decoration) {
            return false;
         } else {
            return this.show == that.show;
         }
      }
   }

   @Override
   public int hashCode() {
      int result = ((this.type * 31 + this.name.hashCode()) * 31 + this.color) * 31;
      Bitmap icon = this.icon;
      int iconHash;
      if (icon == null) {
         iconHash = 0;
      } else {
         iconHash = icon.hashCode();
      }

      result = (((((result + iconHash) * 31 + Float.floatToIntBits(this.width)) * 31 + this.minScale) * 31 + this.maxScale) * 31 + this.decoration) * 31;
      int showHash = 0;
      // Adds 1 for true and 0 for false, so two types that differ only in show have hashes exactly
      // 1 apart.
      if (this.show) {
         showHash = 1;
      }

      return result + showHash;
   }

   @Override
   public String toString() {
      return "LineType(type=" + this.type + ", name=" + this.name + ", color=" + this.color + ", icon=" + this.icon + ", width=" + this.width + ", minScale=" + this.minScale + ", maxScale=" + this.maxScale + ", decoration=" + this.decoration + ", show=" + this.show + ')';
   }
}
