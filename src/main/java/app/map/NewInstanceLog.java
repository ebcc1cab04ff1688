/*
 * Message function passed to LogKt.logError when LocationController.Companion creates the
 * controller; logError invokes it and writes the text.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NewInstanceLog extends Lambda<String> implements Function0<String> {
   public static final NewInstanceLog INSTANCE = new NewInstanceLog();

   NewInstanceLog() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "New Instance of GooglePlayLocationController ";
   }
}
