package app.map;

import r3.Function0;
import s3.Lambda;

/**
 * Passed to logSilentC, which never invokes it.
 */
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
