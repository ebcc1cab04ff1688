/*
 * Shared message function passed to LogKt.logSilentC on each onLocationChanged call; logSilentC
 * never invokes it.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LocationChangedLog extends Lambda<String> implements Function0<String> {
   public static final LocationChangedLog INSTANCE = new LocationChangedLog();

   LocationChangedLog() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Location changed!";
   }
}
