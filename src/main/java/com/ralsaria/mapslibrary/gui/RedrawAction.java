/*
 * A zero-argument callback bound to one TrackGraphView. Invoking it re-runs that view's loadTrack
 * with the track, activity, unprojected touch point and fragment the view last stored, so a
 * visible loadTrack must have run first or the getters throw.
 */
package com.ralsaria.mapslibrary.gui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RedrawAction extends Lambda implements Function0 {
    final TrackGraphView view;

    public final void redraw() {
        this.view.loadTrack(this.view.getTrack(), this.view.getMainActivity(), TrackGraphView.getTouchPoint(this.view), this.view.getTrackFragment());
    }

    @Override
    public Object invoke() {
        this.redraw();
        return Unit.INSTANCE;
    }

    RedrawAction(TrackGraphView view) {
        super(0);
        this.view = view;
    }
}
