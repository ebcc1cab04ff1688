/*
 * Backs a list view in which each row shows the label from stringList beside the image at the same
 * position in imageList. That image may be a Bitmap, a drawable resource id or null, and
 * subclasses can fill empty rows by overriding applyPlaceholder.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.map.R

/**
 * Adapter showing a label and an image (bitmap or drawable resource) per entry.
 */
open class TextImageAdapter(
    private val context: Context,
    private val stringList: List<String>,
    private val imageList: List<Any?>
) : BaseAdapter() {
    /**
     * The row count follows stringList alone, so imageList needs at least as many entries or
     * getView throws IndexOutOfBoundsException.
     */
    override fun getCount(): Int = stringList.size
    override fun getItem(position: Int): Any = stringList[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as
                android.view.LayoutInflater
        val view = inflater.inflate(R.layout.list_text_image, parent, false)
        view.findViewById<TextView>(R.id.textView)?.text = stringList[position]
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val img = imageList[position]
        // Any other value type matches no branch and leaves the image the layout defines.
        when (img) {
            null -> applyPlaceholder(imageView)
            is Bitmap -> imageView.setImageBitmap(img)
            is Int -> imageView.setImageDrawable(ContextCompat.getDrawable(context, img))
        }
        return view
    }

    open fun applyPlaceholder(imageView: ImageView) {
        // Called for entries without an image; does nothing by default.
    }
}
