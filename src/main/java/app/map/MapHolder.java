/*
 * Keeps the MapHolderListener passed to its constructor, without a null check. That interface
 * declares no methods, and the static block builds a Companion without storing it.
 */
package app.map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MapHolder {
   private final MapHolder.MapHolderListener holder;

   static {
      new Companion((DefaultConstructorMarker)null);
   }

   public MapHolder(MapHolderListener holder) {
      this.holder = holder;
   }

   public interface MapHolderListener {
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
