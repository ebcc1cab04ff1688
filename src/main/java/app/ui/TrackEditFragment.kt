/*
 * Shows the activity's current track in a bottom-sheet pane with editable title and description
 * fields, an HTML summary and a graph. Its buttons share the track as GPX, save, undo, delete,
 * edit it on the map and start a download around it. Edits reach the shared Track object only on
 * save, which inserts or updates through calazoDAO. The two text watchers and the save and undo
 * handlers enable both buttons after any edit and disable them after a save or undo.
 */
package app.ui

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.gui.TrackGraphView
import com.google.android.material.bottomsheet.BottomSheetBehavior

import app.map.MassDownload
import app.map.R
import app.map.StorageHelper

import app.db.Track

import java.io.File

class TrackEditFragment : Fragment() {
    private lateinit var mainActivity: MapActivity
    lateinit var track: Track
    lateinit var titleTextEdit: EditText
    lateinit var descriptionTextEdit: EditText
    lateinit var trackInfoTextView: TextView

    /**
     * An id of -1 marks a track never stored, so only stored tracks are deleted from the database;
     * either way the current track is cleared, the map recomputed and the pane left through back
     * navigation.
     */
    fun removeTrack() {
        if (track.id != -1)
            mainActivity.calazoDAO.deleteTrack(track)
        mainActivity.setCurrentTrack(null)
        mainActivity.mapView.recompute()
        mainActivity.onBackPressed()
    }

    private fun showDiscardConfirmation() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.delete_track))
        builder.setMessage(track.name)
        // Delete sits on the negative button and runs removeTrack without a further prompt.
        builder.setNegativeButton(R.string.delete) { _, _ -> removeTrack() }
        builder.setNeutralButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun updateTrackInfo(saveToDb: Boolean = false) {
        // Html.fromHtml with a flags argument exists from API 24 (Nougat) on; older devices use
        // the single-argument overload.
        var text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(track.formatSummary(0), Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(track.formatSummary(0))
        trackInfoTextView.text =  text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MapActivity
        // Throws if the activity has no current track when the view is built.
        track = mainActivity.currentTrack!!

        val mainView = inflater.inflate(R.layout.fragment_track_edit, container, false)
        titleTextEdit = mainView.findViewById<EditText>(R.id.titletextinputedittext)
        descriptionTextEdit = mainView.findViewById<EditText>(R.id.descriptiontextedit)
        trackInfoTextView = mainView.findViewById<TextView>(R.id.trackInfoTextView)

        // Times are computed before the summary is rendered and the graph is loaded.
        track.computeTimes()
        updateTrackInfo(true)

        val trackView = mainView.findViewById<TrackGraphView>(R.id.TrackView)
        trackView.loadTrack(track, mainActivity, null, this)

        titleTextEdit.setText(track.name)
        descriptionTextEdit.setText(track.description)

        val shareButton = mainView.findViewById<ImageButton>(R.id.shareButton)
        shareButton.setOnClickListener {
            val externalFilesDir = StorageHelper.getExportDir(mainActivity)
            val trackAsFile = File(externalFilesDir.toString() + "/" +
                    StorageHelper.sanitizeFileName(track.name) + ".gpx")
            var uri = track.exportGpx(trackAsFile, mainActivity)
            // When the export returns null, no share sheet is opened.
            if (uri != null)
                mainActivity.shareFile(uri, "Teilen...")
        }

        val cancelEditButton = mainView.findViewById<Button>(R.id.CancelEditButton)
        val saveEditButton = mainView.findViewById<Button>(R.id.SaveEditButton)


        cancelEditButton.setOnClickListener {
            showDiscardConfirmation()
        }

        val undoButton = mainView.findViewById<Button>(R.id.UndoEditButton)
        undoButton.setOnClickListener {
            // Restores the values held in track, which only save overwrites; setting the text
            // fires the watchers and re-enables both buttons, so they are disabled again
            // afterwards.
            titleTextEdit.setText(track.name)
            descriptionTextEdit.setText(track.description)
            saveEditButton.isEnabled = false
            undoButton.isEnabled = false
        }

        saveEditButton.setOnClickListener {
            track.name = titleTextEdit.text.toString()
            track.description = descriptionTextEdit.text.toString()
            if (track.id == -1) {
                // A new track takes the id returned by the insert, narrowed from Long to Int, so a
                // later save updates it instead of inserting it again.
                track.id = mainActivity.calazoDAO.insertTrack(track).toInt()
            } else {
                track.id = mainActivity.calazoDAO.updateTrack(track)
            }
            mainActivity.mapView.recompute()
            saveEditButton.isEnabled = false
            undoButton.isEnabled = false
        }

        // Both buttons start disabled, and the watchers are attached only after the fields were
        // filled above, so that initial fill does not enable them.
        undoButton.isEnabled = false
        saveEditButton.isEnabled = false
        titleTextEdit.addTextChangedListener(TitleTextWatcher(saveEditButton, undoButton))
        descriptionTextEdit.addTextChangedListener(DescriptionTextWatcher(saveEditButton, undoButton))

        val editTrackButton = mainView.findViewById<Button>(R.id.EditTrackButton)
        editTrackButton.setOnClickListener {
            val editedTrack = mainActivity.calazoDAO.getTrack(track.id)
            // Reloads the track from the database by id and takes its first point, so the stored
            // track must have at least one point.
            var firstTrackPoint = editedTrack.trackpoints[0]
            mainActivity.mapView.editTrack(editedTrack)
            // center first trackpoint on map
            mainActivity.mapView.center = firstTrackPoint.coor
            // Collapsing the sheet leaves the map visible for editing.
            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        val downloadMapsButton = mainView.findViewById<Button>(R.id.DownloadMapsButton)
        downloadMapsButton.setOnClickListener {
            val massDownload = MassDownload(mainActivity.mapView)
            massDownload.downloadAreaAroundTrack(track)
        }
        return mainView
    }
}
