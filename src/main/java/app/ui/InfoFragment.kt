/*
 * Shows a title and body text in the host MapActivity's bottom sheet and expands the sheet once
 * the view exists. Callers must assign mainText and subText before the view is created, because
 * onViewCreated reads both lateinit fields and would otherwise throw.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class InfoFragment : Fragment(), CoroutineScope{
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The fragment acts as a coroutine scope whose context is that of its IO-dispatched scope.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    private lateinit var mainActivity: MapActivity

    lateinit var titleTextView: TextView
    lateinit var infoTextView: TextView
    lateinit var mainText: String
    lateinit var subText: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MapActivity
        val v = inflater.inflate(LayoutRes.fragmentInfo, container, false)
        titleTextView = v.findViewById(IdRes.zoomInfoText)
        infoTextView = v.findViewById(IdRes.infoTextView)
        return v
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copies the texts into the views that onCreateView looked up.
        titleTextView.text = mainText
        infoTextView.text = subText
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
