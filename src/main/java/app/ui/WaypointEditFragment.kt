/*
 * Edits the name and description of the activity's selected waypoint in a bottom sheet and lets
 * the user save, reset, delete or share it as GPX. A pointId of -1 marks a waypoint not yet
 * stored: saving inserts it and keeps the returned id, otherwise the row is updated, and deleting
 * only touches the database for stored waypoints. After every save or delete the activity reloads
 * its waypoints and the map recomputes. Save and Reset are toggled by two text watchers that
 * enable both as soon as either field changes.
 */
package app.ui

import android.app.AlertDialog
import android.graphics.PointF
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.db.Waypoint
import app.map.R.string as StringRes
import app.map.CoordinateConverter
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import app.map.StorageHelper
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.util.Date

class WaypointEditFragment : Fragment() {

    private lateinit var mainActivity: MapActivity
    lateinit var titleTextEdit: EditText
    lateinit var descriptionTextEdit: EditText
    /**
     * Taken from mainActivity.selectedWaypoint; edits are copied into this object only when Save
     * is pressed.
     */
    lateinit var waypoint: Waypoint


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.bottomSheetBehavior.setState(
            BottomSheetBehavior.STATE_EXPANDED
        );
    }

    /**
     * An unsaved waypoint has no row, so only the selection is cleared. Afterwards the activity
     * reloads waypoints, the map recomputes and onBackPressed is called on the activity.
     */
    fun deleteWaypoint() {
        if (waypoint.pointId != -1) {
            mainActivity.calazoDAO.deleteWaypoint(waypoint);
        }
        mainActivity.selectedWaypoint = null
        mainActivity.reloadWaypoints()
        mainActivity.mapView.recompute()
        mainActivity.onBackPressed()
    }

    /**
     * Asks for confirmation with the waypoint name as the message; only the negative button calls
     * deleteWaypoint, while the neutral one just dismisses.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(requireActivity())     // return type is AlertDialog.Builder
        // Set the dialog title and message
        builder.setTitle(getString(StringRes.deleteDialogTitle))
        builder.setMessage(waypoint.name)

        // Add buttons
        builder.setNegativeButton(StringRes.delete) { _, _ ->
            deleteWaypoint()
        }

        builder.setNeutralButton(StringRes.cancel) { dialog, _ ->
            dialog.cancel()
        }

        // Show the dialog
        builder.show()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        mainActivity = (activity as MapActivity)
        // The activity must have a selected waypoint before this fragment creates its view.
        waypoint = mainActivity.selectedWaypoint!!
        val view = inflater.inflate(
            LayoutRes.waypointEditFragment,
            container, false
        )
        titleTextEdit = view.findViewById(IdRes.titletextinputedittext)
        descriptionTextEdit = view.findViewById(IdRes.descriptiontextedit)

        val shareButton = view.findViewById<ImageButton>(IdRes.shareButton)
        // The fields are filled before the watchers are attached further down, so this initial
        // text does not enable Save or Reset.
        titleTextEdit.setText(waypoint.name)
        descriptionTextEdit.setText(waypoint.description)

        shareButton.setOnClickListener {

            // The file goes into the export directory under the sanitized waypoint name, so
            // waypoints with the same name map to the same path; nothing is shared when exportGpx
            // returns null.
            val filePath = StorageHelper.getExportDir(mainActivity).toString() + "/" + StorageHelper.sanitizeFileName(waypoint.name) + ".gpx";
            val file = File(filePath)
            val gpxFile = waypoint.exportGpx(file, mainActivity)
            if (gpxFile != null) {
                mainActivity.shareFile(gpxFile, "Teilen...")
            }
        }

        val deleteButton =  view.findViewById<Button>(IdRes.deleteButton)
        deleteButton.setOnClickListener {
            showDeleteDialog()
        }

        val resetButton = view.findViewById<Button>(IdRes.resetButton)
        val saveButton = view.findViewById<Button>(IdRes.saveButton)

        resetButton.setOnClickListener {
            // setText fires the watchers, which enable both buttons, so they must be disabled
            // after the text is restored; swapping the order would leave them enabled.
            titleTextEdit.setText(waypoint.name)
            descriptionTextEdit.setText(waypoint.description)
            saveButton.isEnabled = false
            resetButton.isEnabled = false
        }

        saveButton.setOnClickListener {
            // Copy the edited texts into the waypoint
            // and save the waypoint in the database

            waypoint.name = titleTextEdit.text.toString()
            waypoint.description = descriptionTextEdit.text.toString()

            // insertWaypoint returns the new row id as a Long; storing it makes later saves update
            // and later deletes reach the database instead of inserting again.
            if (waypoint.pointId == -1) {
                waypoint.pointId = mainActivity.calazoDAO.insertWaypoint(waypoint).toInt();
            } else {
                mainActivity.calazoDAO.updateWaypoint(waypoint);
            }
            mainActivity.reloadWaypoints()
            mainActivity.mapView.recompute()
            // Both stay disabled until the next edit.
            saveButton.isEnabled = false
            resetButton.isEnabled = false
        }
        // Reset starts disabled; Save stays enabled for a new waypoint so it can be stored without
        // any edit.
        resetButton.isEnabled = false
        if (waypoint.pointId != -1) {
            saveButton.isEnabled = false
        }

        titleTextEdit.addTextChangedListener(TitleWatcher(saveButton, resetButton))
        descriptionTextEdit.addTextChangedListener(DescriptionWatcher(saveButton, resetButton))

        val coordinatesView = view.findViewById<TextView>(IdRes.infoTextView)

        val center : PointF =  waypoint.coor
        // Projected with the map view's current projection, while the second text line shows the
        // raw WGS values with y as latitude.
        val centerProjection = CoordinateConverter.instance.wgsToProjected(center, mainActivity.mapView.projection)
        val timeString: String =
            if (waypoint.timestamp != 0L) {
                CoordinateConverter.instance.formatTimestamp(Date(waypoint.timestamp))
            }  else {
                ""
            }
        coordinatesView.text = """
            E ${centerProjection.x} N ${centerProjection.y} 
            ${waypoint.coor.y}N ${waypoint.coor.x}E
            $timeString
        """.trimIndent()

        return view
    }

    /**
     * Any change to the title, including one made by setText, enables Save and Reset; the before
     * and after hooks do nothing.
     */
    class TitleWatcher (private val saveButton: Button, private val resetButton: Button) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            saveButton.isEnabled = true
            resetButton.isEnabled = true
        }
        override fun afterTextChanged(s: Editable?) {
        }
    }
    /**
     * Behaves like TitleWatcher, for the description field.
     */
    class DescriptionWatcher (private val saveButton: Button, private val resetButton: Button) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            saveButton.isEnabled = true
            resetButton.isEnabled = true
        }
        override fun afterTextChanged(s: Editable?) {
        }
    }

}
