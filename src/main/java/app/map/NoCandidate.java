/*
 * Supplies the log text used when a search round finds no candidate to pick, through one shared
 * instance.
 */
package app.map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoCandidate extends Lambda<String> implements Function0<String> {
    public static final NoCandidate INSTANCE = new NoCandidate();

    NoCandidate() {
        super(0);
    }

    public final String invoke() {
        return "No candidate found";
    }
}
