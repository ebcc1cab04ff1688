/*
 * Builds a log message only when invoked, by appending the stored throwable's message to a fixed
 * prefix about loading a bitmap from a file.
 */
package app.map;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class BitmapLoadErrorMessage extends Lambda<String> implements Function0<String> {
    final Throwable throwable;

    BitmapLoadErrorMessage(Throwable throwable) {
        super(0);
        this.throwable = throwable;
    }

    @Override
    public final String invoke() {
        return "Exception while loading bitmap from file: " + throwable.getMessage();
    }
}
