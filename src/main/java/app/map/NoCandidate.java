package app.map;

import r3.a_2;
import s3.m_2;

/**
 * Logged when no candidate link can be picked for the next round.
 */
final class NoCandidate extends m_2<String> implements a_2<String> {
    public static final NoCandidate INSTANCE = new NoCandidate();

    NoCandidate() {
        super(0);
    }

    public final String invoke() {
        return "No candidate found";
    }
}
