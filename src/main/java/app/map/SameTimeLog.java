/*
 * Message function passed to LogKt.logSilentC when onLocationChanged drops a fix within 500 ms of
 * the last; it is never invoked there.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SameTimeLog extends Lambda<String> implements Function0<String> {
   public static final SameTimeLog INSTANCE = new SameTimeLog();

   SameTimeLog() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Getting Location with same time ... ignoring";
   }
}
