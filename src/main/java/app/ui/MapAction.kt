/*
 * Describes one map action: its label and icon resources, whether it offers a selection toggle,
 * and the click handler shared by its button and its row in ActionsFragment.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.map.R.layout as LayoutRes

class MapAction(
    val name: String,
    val textRes: Int,
    val iconRes: Int,
    val viewID: Int,
    val enabled: Boolean = true,
    var isSelected: Boolean = false,
    val onClick: (View)->Unit
) {
    fun createView(context: Context, root: ViewGroup): ImageButton {
        val inflater = LayoutInflater.from(context)
        // The button gets viewID as its id and the same onClick that the list row calls.
        val actionButton = inflater.inflate(LayoutRes.actionButton, root, false) as ImageButton
        actionButton.id = viewID
        actionButton.setImageDrawable(context.getDrawable(iconRes))
        actionButton.setOnClickListener(onClick)
        return actionButton
    }
}
