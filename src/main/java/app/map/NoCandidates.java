package app.map;

import r3.a_2;
import s3.m_2;

/**
 * Logged when the picked link has no connected links.
 */
final class NoCandidates extends m_2<String> implements a_2<String> {
    public static final NoCandidates INSTANCE = new NoCandidates();

    NoCandidates() {
        super(0);
    }

    public final String invoke() {
        return "*** No candidates found!";
    }
}
