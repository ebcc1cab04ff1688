/*
 * Displays a measurement string pushed in from outside through setMeasurement, and forwards the
 * pause/resume and stop buttons to the map view of the hosting MapActivity. The text view is bound
 * only in onCreateView, so setMeasurement must not be called before the view exists. Stopping also
 * hides the activity's bottom sheet, while pausing leaves it as it is.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Shows the running measurement and lets the user pause, resume or stop it.
 */
class MeasurementFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var measurementView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; without a bundle both fields stay null.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.fragment_measurement, container, false)

        val pauseButton = view.findViewById<Button>(IdRes.pauseResumeButton)
        pauseButton.setOnClickListener {
            onPauseResumeClicked(it)
        }

        val stopButton = view.findViewById<ImageButton>(IdRes.stopButton)
        stopButton.setOnClickListener {
            onStopClicked(it)
        }

        measurementView = view.findViewById<TextView>(IdRes.measurementText)

        return view
    }

    private fun onPauseResumeClicked(view: View) {

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        val mainActivity: MapActivity = activity as MapActivity
        mainActivity.mapView.pauseResumeMeasuring()
    }

    private fun onStopClicked(view: View) {

        val mainActivity: MapActivity = activity as MapActivity
        mainActivity.mapView.stopMeasuring()
        // The sheet is hidden only after measuring is stopped, so this panel disappears once the
        // measurement has ended.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun setMeasurement(measurement: String) {
        measurementView.text = measurement
    }
}
