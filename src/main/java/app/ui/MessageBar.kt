package app.ui

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Status line shown over the map with one optional button: "Fertig" ends editing or measuring,
 * in delete mode it removes the selected track point.
 */
class MessageBar(context: Context) : LinearLayout(context) {
    val textView = TextView(context)
    val button = Button(context)

    init {
        orientation = HORIZONTAL
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setDeleteMode(false)
        hideButton()
    }

    fun setStatusText(text: String) {
        textView.text = text
    }

    fun showButton(onClick: () -> Unit) {
        button.setOnClickListener { onClick() }
        button.visibility = VISIBLE
    }

    fun hideButton() {
        button.visibility = GONE
    }

    fun setDeleteMode(deleteMode: Boolean) {
        button.text = if (deleteMode) "Löschen" else "Fertig"
    }
}
