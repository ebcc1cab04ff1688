/*
 * A stateless zero-argument callback whose invoke does nothing and returns Unit; TrackGraphView
 * installs its single INSTANCE on the terrain cache when detached.
 */
package com.ralsaria.mapslibrary.gui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpAction extends Lambda implements Function0 {
    public static final NoOpAction INSTANCE = new NoOpAction();

    public final void doNothing() {
    }

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    NoOpAction() {
        super(0);
    }
}
