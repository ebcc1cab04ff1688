package app.map;

import r3.a_2;
import s3.m_2;

/**
 * Logged when findNearestLine finds no link for the start point.
 */
final class StartNotFound extends m_2<String> implements a_2<String> {
    public static final StartNotFound INSTANCE = new StartNotFound();

    StartNotFound() {
        super(0);
    }

    public final String invoke() {
        return "*** start not found ";
    }
}
