/*
 * Callers pass a Function0 instead of a String, so the text is built only by methods that write
 * it, once per call. The tag is getClass().getName(), so a call from LocationController.Companion
 * is tagged app.map.LocationController$Companion.
 */
package app.map;

import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * logSilent, logSilentA and logSilentC only check their arguments and never invoke the message. The
 * others write at their level, using the caller's class name as the tag.
 */
public final class LogKt {
   public static final void logSilentA(Object obj, Function0<String> message) {
      // The null checks still run, so a null receiver or message throws even though nothing is
      // logged.
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
   }

   /**
    * Used by LocationController.Companion when it creates the controller.
    */
   public static final void logError(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
      Log.e(obj.getClass().getName(), message.invoke());
   }

   public static final void logSilentC(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
   }

   public static final void logSilent(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
   }

   public static final void logWarning(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
      Log.w(obj.getClass().getName(), message.invoke());
   }

   public static final void logInfo(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
      Log.i(obj.getClass().getName(), message.invoke());
   }

   public static final void logDebug(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
      Log.d(obj.getClass().getName(), message.invoke());
   }

   public static final void logVerbose(Object obj, Function0<String> message) {
      Intrinsics.checkNotNullParameter(obj, "<this>");
      Intrinsics.checkNotNullParameter(message, "message");
      Log.v(obj.getClass().getName(), message.invoke());
   }
}
