/*
 * Binds a cursor of tracks to a list, showing each row's "name" column in a LargeTextRow.
 */
package com.ralsaria.smma.gui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.ui3.LargeTextRow;

/**
 * Shows each track of TrackDatabase.queryTracks by its name.
 */
class TrackListAdapter extends CursorAdapter
{
	public TrackListAdapter(Context aContext, Cursor aCursor)
	{
		super(aContext, aCursor);
	}

	@Override
	public void bindView(View aView, Context aContext, Cursor aCursor)
	{
		((LargeTextRow) aView).getTextView().setText(aCursor.getString(aCursor.getColumnIndex("name")));
	}

	@Override
	public View newView(Context aContext, Cursor aCursor, ViewGroup aParent)
	{
		// Only builds the row; CursorAdapter sets the text through bindView for both new and
		// reused rows.
		return new LargeTextRow(aContext);
	}
}
