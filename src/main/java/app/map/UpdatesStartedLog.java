/*
 * Message function passed to LogKt.logSilentC from LocationController.startUpdates; logSilentC
 * never invokes it, so the text is never written.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UpdatesStartedLog extends Lambda<String> implements Function0<String> {
   public static final UpdatesStartedLog INSTANCE = new UpdatesStartedLog();

   UpdatesStartedLog() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Location updates started";
   }
}
