/*
 * Supplies the fixed log text used when no link lies near the start point, through one shared
 * instance.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StartNotFound extends Lambda<String> implements Function0<String> {
    public static final StartNotFound INSTANCE = new StartNotFound();

    StartNotFound() {
        super(0);
    }

    public final String invoke() {
        return "*** start not found ";
    }
}
