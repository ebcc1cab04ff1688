package app.map;

import r3.a_2;
import s3.m_2;

/**
 * Logged when findNearestLine finds no link for the goal point.
 */
final class GoalNotFound extends m_2<String> implements a_2<String> {
    public static final GoalNotFound INSTANCE = new GoalNotFound();

    GoalNotFound() {
        super(0);
    }

    public final String invoke() {
        return "*** goal not found ";
    }
}
