/*
 * Supplies the log text used when the picked link has no connected lines, through one shared
 * instance.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoCandidates extends Lambda<String> implements Function0<String> {
    public static final NoCandidates INSTANCE = new NoCandidates();

    NoCandidates() {
        super(0);
    }

    public final String invoke() {
        return "*** No candidates found!";
    }
}
