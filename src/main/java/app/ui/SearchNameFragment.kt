package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.PointF
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import app.map.R.string as StringRes
import app.map.CoordinateConverter
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Liste mit Suchresultaten. */
class SearchNameFragment : Fragment() { // Fragment Kind
  /**
   * Replaced on the main thread by each search, which closes the one before, and read by the
   * adapter there.
   */
  private var cursor: Cursor? = null // null, solange keine Suchresultate vorliegen
  // the search running, cancelled by a newer one or when the view goes
  private var searchJob: Job? = null
  private lateinit var listView: RecyclerView // Liste mit Suchresultaten
  private lateinit var searchEditText: EditText
  private lateinit var mainActivity: MapActivity // Hauptklasse

  // Koordinaten aus Landeskoordinatenfeld
  var position: PointF? = null
  var coordinateText: String? = null // formatierte Koordinaten und Projektion
  // Bereich fuer Koroutinen
  val scope = CoroutineScope(Job() + Dispatchers.Default)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    // Layout aufblasen
    mainActivity = activity as MapActivity
    val view = inflater.inflate(LayoutRes.layout_search_name, container, false)
    // vertikales LinearLayout
    val layoutManager = LinearLayoutManager(mainActivity)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    listView = view.findViewById(IdRes.recyclerView)
    // Adapter für Ergebnislliste zuweisen
    listView.adapter = ResultAdapter()
    listView.layoutManager = layoutManager
    // Integer division comes first. For example a height of 1000 gives 333 * 2 = 666.
    listView.minimumHeight = mainActivity.mapView.height/3 * 2
    listView.setHasFixedSize(true)
    // Hintergrundthread oeffnen
    searchJob = scope.launch {
      // alle Objekte lesen und die Resultate anzeigen
      showResult(mainActivity.nameObjects.searchPois(""))

    }
    // Suchfeld anzeigen
    view.findViewById<TextInputLayout>(IdRes.searchInputLayout).visibility = View.VISIBLE
    view.findViewById<TextView>(IdRes.searchHint).setText(StringRes.searchHint)
    searchEditText = view.findViewById(IdRes.searchEditText)
    searchEditText.run{
      // Immer wahrend Texteditieren
      addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          // Cleared on every edit, so the list falls back to the cursor when the input stops being
          // a coordinate.
          position = null; coordinateText = null
          // Eingabe von Landeskoordinaten?
          if (parseCoordinateInput(s.toString()) == true) return // kein Suchen nach Text
          // Koroutine Hintergrund
          searchJob?.cancel()
          searchJob = scope.launch {
            // Ergebnis anzeigen
            showResult(mainActivity.nameObjects.searchPois(s.toString()))
          }
        }
      })
      // Focus and the forced keyboard below let typing start at once.
      requestFocus()
    }
    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    return view
  }

  /**
   * Shows [result] on the main thread in place of the cursor before, which is closed. A search
   * cancelled there by a newer one, or by the view's end, closes its own result instead.
   */
  private suspend fun showResult(result: Cursor?) {
    val search = currentCoroutineContext().job
    withContext(Dispatchers.Main + NonCancellable) {
      if (search.isCancelled) result?.close()
      else { cursor?.close(); cursor = result; listView.adapter!!.notifyDataSetChanged() }
    }
  }

  override fun onDestroyView() {
    searchJob?.cancel()
    cursor?.close(); cursor = null
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The bottom sheet is expanded fully so the result list has room.
    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED // immer gamz nach oben
  }

  /**
   * Versucht, aus der Eingabe ein Koordinatenpaar zu lesen
   * @param input: Der String mit den eventuellen Koordinaten
   * @return true, wenn der String ein gueltiges Koordinatenpaar ist
   */
  fun parseCoordinateInput(input: String): Boolean {

    // ", " becomes a space first, so it separates the two values, and any remaining comma is a
    // decimal comma. For example "47,5, 8,3" becomes "47.5 8.3".
    val replaced = input.replace(", ", " ") // Kommas entfernen, ersetzen durch Punkt
        .replace(",", ".")
    // auf Leerzeichen, Ziffern und Punkt einschraenken
    val cleaned = replaced.filter { it.isWhitespace() || it.isDigit() || it == '.' }
    // Leerzeichen als Trennung
    val tokens = cleaned.split(" ")
    // nun gueltige Koordinaten ???
    if (tokens.size == 2) {
      val first = tokens[0].toFloatOrNull()
      val second = tokens[1].toFloatOrNull()
      if (first != null && second != null) { // Koordinaten
        if (first > 0 && second > 0) { // positive Zahlen
          // A value above 1000 is read as a projected coordinate in metres. Otherwise both are
          // read as degrees.
          if (first > 1000 || second > 1000) { // wohl Landeskoordinaten
            // Accepted only when the easting is below 700000 and the northing is between 5100000
            // and 5500000. The swapped order is tried next, and the text always shows the easting
            // first.
            if (first < 700000 && second > 5100000 && second < 5500000) {
              coordinateText = "UTM: " + " " + first.toInt() + " " + second.toInt()
              position = CoordinateConverter.instance.toWgs(PointF(first, second),
                  mainActivity.mapView.projection)
              // onTextChanged runs on the main thread, so the list can be refreshed directly.
              listView.adapter!!.notifyDataSetChanged()
              return true
            }
            if (second < 700000 && first > 5100000 && first < 5500000) { // Koordinaten vertauscht?
              coordinateText = "UTM: " + " " + second.toInt() + " " + first.toInt()
              position = CoordinateConverter.instance.toWgs(PointF(second, first),
                  mainActivity.mapView.projection)
              listView.adapter!!.notifyDataSetChanged()
              return true
            }
          } else { // ev. WGS84-Koordinaten
            // The first value is taken as longitude (8 to 18) and the second as latitude (46 to
            // 50). The PointF holds x = longitude and y = latitude, as for cursor rows. The text
            // shows latitude first.
            if (first > 8 && first < 18 && second > 46 && second < 50) {
              coordinateText = "WGS84:  " + formatCoordinate(second) + " " + formatCoordinate(first)
              position = PointF(first, second)
              listView.adapter!!.notifyDataSetChanged()
              return true
            }
            // ev. vertauscht
            if (second > 8 && second < 18 && first > 46 && first < 50) { // dann halt vertauschen
              coordinateText = "WGS84:  " + formatCoordinate(first) + " " + formatCoordinate(second)
              position = PointF(second, first)
              listView.adapter!!.notifyDataSetChanged()
              return true
            }
          }
        }
      }
    }
    return false
  }


  /** Koordinaten formatieren
   * @param value Koordinate in Grad
   * @return Koordinaten als Text nach gewaehlter Formatierung
   */
  fun formatCoordinate(value: Float): String {
    // gewaehlte formatierung
    val formatting = mainActivity.sharedPreferences.getString(
        requireContext().getString(StringRes.coordinateFormatKey), "1")
    // Koordinaten in Bogensekunden umrechnen
    var v = value.toDouble() / 100 * 36 * 10000.0
    // The sign is dropped, so the text never shows a negative value.
    if (v<0) v = -v // Abs Wert
    // formatieren
    return when (formatting) {
      "0" -> {
        // Format "0" gives degrees and decimal minutes. For example 171000 gives 47 and (171000 -
        // 169200) / 60 = 30.000, shown as "47 30.000".
        val intg = (v / 3600).toInt()
        val frac = (v - (intg * 3600.0)) / 60.0
        "%d %02.3f".format(intg, frac) // Grad und Dezimalminuten
      }
      "1" -> {
        val res = v / 3600.0
        "%6f".format(res) // Dezimalzahl
      }
      "2" -> {
        // Format "2" gives degrees, whole minutes and seconds. For example 8.51 becomes 30636 arc
        // seconds: 8 degrees, 2436 left, 40 minutes, 36 seconds, shown as "8 40 36.00".
        val degr = (v / 3600).toInt() // Grad
        val mins = (v - (degr*3600.0)) / 60.0 // Minuten
        val secs = (v - (degr*3600.0)) - mins.toInt() * 60.0 // Sekunden
        "%d %02d %2.2f".format(degr, mins.toInt(), secs) // Grad Minuten , Sekunden
      }
      else ->  "?"
    }
  }

  // Zwei Inhalte werden angezeigt: Der Titel fett und die Beschreibung nicht fett
  inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.ResultViewHolder>() {

    // ein Eintrag, besteht aus View fuer Titel und Beschriebung
    inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val titleView: TextView // Titel
      val subtitleView: TextView // Beschreibung
      init {
        titleView = itemView.findViewById(IdRes.rowtitletext)
        subtitleView = itemView.findViewById(IdRes.rowsubtitletext)
      }
    }

    // Wenn ein Eintrag angeklickt wird, donnert diese Methode. Variable v: die angeklickte Zeile
    private fun onItemClick(f: SearchNameFragment, parent: View, v: View) {
      // The adapter position is also the cursor row, because onBindViewHolder moves the cursor by
      // the same index.
      val index = f.listView.getChildAdapterPosition(v) // Index, auf welches geklickt wurde
      when {
        // A parsed coordinate takes precedence over the cursor, matching the single row from
        // getItemCount.
        f.position!= null -> {
          // Karte auf neue Position setzen
          f.mainActivity.mapView.center = f.position!! // Zentrum auf Position
          val imm = f.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          imm.hideSoftInputFromWindow(parent.windowToken, 0)
          // After centring the map, the search is left through the activity's back handling.
          f.mainActivity.onBackPressed()
          return // kein Cursor da
        }
        // a row tapped before the list is laid out again for a new result has no position
        f.cursor!=null && index != RecyclerView.NO_POSITION -> { // Cursor da
          // Objekt selektieren
          val c = f.cursor!!
          c.moveToPosition(index)
          // Koordinaten des Objekts lesen
          val lat = c.getFloat(c.getColumnIndex("lat"))
          val lon = c.getFloat(c.getColumnIndex("lon"))
          // Platz setzen
          val pos = PointF(lon, lat)
          // Karte auf neue Position setzen
          f.mainActivity.mapView.center = pos // Zentrum auf Position
          val imm = f.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          imm.hideSoftInputFromWindow(parent.windowToken, 0)
          f.mainActivity.onBackPressed()
          return
        } // cursor
      }
    } // onItemClick

    // Objekt erzeugen
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ResultViewHolder {
      val view = LayoutInflater.from(viewGroup.context)
          .inflate(LayoutRes.layout_row_layout, viewGroup, false)
      // Wenn Eintrag angeklickt wird
      view.setOnClickListener { v -> onItemClick(this@SearchNameFragment, view, v) }
      return ResultViewHolder(view)
    }

    override fun getItemCount(): Int {
      // A parsed coordinate replaces the whole result list with one row.
      if (position!=null) return 1
      val c = cursor // Tempvariable
      return c?.count ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ResultViewHolder, index: Int) {
      if (position!=null) {
        viewHolder.titleView.text = coordinateText
        viewHolder.subtitleView.text = ""
        return
      } // Koordinaten

      val c = cursor
      if (c != null) {
        c.moveToPosition(index)
        viewHolder.titleView.text = c.getString(c.getColumnIndex("name"))
        val description = c.getString(c.getColumnIndex("description"))
        // parm1 is appended to the description only when it is non-empty.
        val parm1 = c.getString(c.getColumnIndex("parm1"))
        viewHolder.subtitleView.text = if (parm1!=null && parm1.isNotEmpty())
          "$description, $parm1" else description
      }
    }
  } // ResultAdapter
}
