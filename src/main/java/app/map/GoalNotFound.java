/*
 * Supplies the fixed log text used when no link lies near the goal point, through one shared
 * instance.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GoalNotFound extends Lambda<String> implements Function0<String> {
    public static final GoalNotFound INSTANCE = new GoalNotFound();

    GoalNotFound() {
        super(0);
    }

    public final String invoke() {
        return "*** goal not found ";
    }
}
