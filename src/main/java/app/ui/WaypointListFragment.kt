/*
 * Shows the stored waypoints in a RecyclerView, filters them by name as the user types, and either
 * deletes or exports to a GPX file whatever the filter currently shows. allWaypoints holds the
 * full list read from the activity's DAO. waypoints holds the filtered subset that the adapter,
 * the delete dialog, deletion and export all read. Tapping a row selects that waypoint in the
 * hosting MapActivity, centers the map on it and swaps in the edit fragment. Deleting reloads the
 * full list and clears the search, which refreshes the rows through the text watcher.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.db.Waypoint
import app.map.R.string as StringRes
import app.map.CoordinateConverter
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import app.map.StorageHelper
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import java.util.Locale

/**
 * Lists the stored waypoints and offers search, deletion and GPX export.
 */
class WaypointListFragment : Fragment() {
    private lateinit var mainActivity : MapActivity

    private lateinit var listView: RecyclerView
    /**
     * Filtered subset shown in the list; it is replaced, not mutated, on each search change.
     */
    lateinit var waypoints: List<Waypoint>
    /**
     * Full list, refreshed from the DAO after a deletion; every search filters this list, not the
     * current subset.
     */
    lateinit var allWaypoints: List<Waypoint>
    lateinit var searchEditText: EditText
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mainActivity = activity as MapActivity

        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.fragment_waypoint_list, container, false)
        val infoTextView: TextView = view.findViewById<TextView>(IdRes.infoText)
        infoTextView.text = requireContext().getString(StringRes.waypoint_list_info)

        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        listView = view.findViewById<RecyclerView>(IdRes.recyclerView)

        // Both start as the full list, so every waypoint is shown until the search text changes.
        allWaypoints = mainActivity.calazoDAO.allWaypoints;
        waypoints = mainActivity.calazoDAO.allWaypoints;

        listView.adapter = WaypointAdapter()
        listView.layoutManager = layoutManager

        val deleteButton = view.findViewById<Button>(IdRes.deleteButton)
        deleteButton.setOnClickListener {
            onDeleteButtonClick(it)
        }

        searchEditText = view.findViewById(IdRes.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Hier nichts tun
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Filtere die vollständige Liste basierend auf dem Suchtext
                val filteredList = allWaypoints.filter {
                    it.name.lowercase().contains(s.toString().lowercase())
                }

                waypoints = filteredList
                listView.adapter!!.notifyDataSetChanged()
                // The delete button acts on the filtered list, so it is disabled when the filter
                // leaves nothing to delete.
                deleteButton.isEnabled = waypoints.size != 0
            }

            override fun afterTextChanged(s: Editable?) {
                // Hier nichts tun
            }
        })


        val exportButton = view.findViewById<Button>(IdRes.exportButton)
        exportButton.setOnClickListener {
            onExportClick(it)
        }

        return view
    }

    private fun onDeleteButtonClick(view: View) {
        showDeleteDialog()
    }

    private fun onExportClick(view: View) {

        // The file always gets the same name in the export directory, so each export overwrites
        // the previous one.
        val fileName = StorageHelper.sanitizeFileName("Waypoints") + ".gpx"
        val path = "" + StorageHelper.getExportDir(mainActivity) + '/' + fileName
        val file = File(path)
        try {
            val stream = FileOutputStream(file)
            val output = OutputStreamWriter(stream, "UTF-8")
            // The GPX creator attribute is the app title in lower case with spaces removed, so "My
            // Maps" becomes "mymaps".
            val creator = getString(StringRes.app_title).lowercase(Locale.ROOT).replace(" ", "")

            output.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n")
            output.append(
                "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                        "creator=\"" + creator + "\" version=\"1.1\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n"
            )
            // Only the waypoints that match the current search are written.
            for (waypoint in waypoints) {
                waypoint.writeWaypoint(output)
            }
            output.append("</gpx>\n")
            output.flush()

            // Sharing starts only after the whole document is flushed; an IOException anywhere
            // above skips it and only prints the stack trace.
            mainActivity.shareFile(file, "Teilen...")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    private fun showDeleteDialog() {

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(StringRes.delete_waypoints_title))
        // The message starts with the number of waypoints to be deleted, which is the filtered
        // count, not the total.
        builder.setMessage("${waypoints.size} ${getString(StringRes.delete_waypoints_message)}")
        builder.setNegativeButton(
            StringRes.delete, { dialog, which ->
                onDeleteConfirmed(dialog, which)
            })

        builder.setNeutralButton(
            StringRes.cancel, { dialog, which ->
                onDeleteCancelled(dialog, which)
            })

        builder.show()
        val inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard, which the search field may have opened, so it does not sit over
        // the dialog.
        inputMethodManager.hideSoftInputFromWindow(listView.windowToken, 0)
    }


    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {

        // Deletes every waypoint in the filtered list; if one of them is the activity's selected
        // waypoint, the selection is cleared so it does not point at a deleted entry.
        for (waypoint in waypoints) {
            val selectedId = mainActivity.selectedWaypoint?.pointId
            val poiId = waypoint.pointId
            if (selectedId == poiId) {
                mainActivity.selectedWaypoint = null
            }
            mainActivity.calazoDAO.deleteWaypoint(waypoint)
        }
        // The full list must be reloaded before the search is cleared, because setText fires
        // onTextChanged, which filters allWaypoints into waypoints and refreshes the rows and the
        // delete button.
        allWaypoints = mainActivity.calazoDAO.allWaypoints
        searchEditText.setText("")
        // After the database changes, the activity's waypoints are reloaded and the map view is
        // recomputed.
        mainActivity.reloadWaypoints()
        mainActivity.mapView.recompute()
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has assigned mainActivity, so the sheet expands as soon as the
        // list exists.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    inner class WaypointAdapter : RecyclerView.Adapter<WaypointAdapter.WaypointViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.waypoint_row, parent, false)
            // Each inflated row view gets one click listener; the position is looked up at click
            // time because a recycled row can show a different position.
            itemView.setOnClickListener {
                onItemClick(it)
            }
            return WaypointViewHolder(itemView)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            holder.titleView.text = waypoints[position].name
            // The timestamp is treated as milliseconds since the epoch when it is wrapped in a
            // Date.
            holder.subtitleView.text = CoordinateConverter.instance.formatTimestamp(Date(waypoints[position].timestamp))
        }

        override fun getItemCount(): Int {
            return waypoints.size
        }

        private fun onItemClick(view: View) {

            val position = listView.getChildAdapterPosition(view)

            mainActivity.setPoisEnabled(true)
            // The selection must be set before centering, because the center is read back from
            // selectedWaypoint.
            mainActivity.selectedWaypoint = waypoints[position]
            mainActivity.mapView.center = mainActivity.selectedWaypoint!!.coor
            val fragmentManager: FragmentManager = mainActivity.supportFragmentManager
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.replace(
                IdRes.fragment_container,
                WaypointEditFragment::class.java,
                null,
                null
            )
            transaction.setReorderingAllowed(true)
            // Adding the transaction to the back stack lets Back return from the edit fragment to
            // this list.
            transaction.addToBackStack("PoiDetail")
            transaction.commit()
        }

        inner class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val titleView: TextView = itemView.findViewById(IdRes.rowtitletext)
            val subtitleView: TextView = itemView.findViewById(IdRes.rowsubtitletext)
        }
    }
}
