/*
 * Reads three GPS file formats into Track and Waypoint objects: GPX text, KML documents and
 * single-waypoint .loc files. Each public method creates a fresh reader, runs it on the input and
 * logs what it found. GpxReader scans the raw text with regular expressions, treating each tag
 * together with the text after it as one event. KmlReader makes two passes: an XmlPullParser pass
 * collects placemark strings and styles, and a second loop turns them into tracks and waypoints.
 * LocReader pulls one waypoint out of the XML and can re-read the stream once in another encoding.
 */
package app.db

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.util.Log
import app.map.logError
import app.map.logSilentA
import app.map.logSilentC
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class GpsFileParser {

  /**
   * The Boolean from parseText is not checked, so after a failed parse the reader holds whatever
   * tracks and waypoints were added before the exception.
   */
  fun parseGpx(string: String): GpxReader {
    val r = GpxReader()
    r.parseText(string)
    logSilentC(this) { "GPS - Got tracks: "+r.tracks }
    logSilentC(this) { "Got Waypoints: "+r.waypoints }
    logSilentC(this) { "Done parsing" }
    return r
  }
  
  /**
   * KmlReader.parse swallows its own exceptions. A failure while reading the XML leaves both lists
   * empty, because placemarks are converted only after the whole document has been read.
   */
  fun parseKml(inputStream: InputStream): KmlReader {
    val r = KmlReader()
    r.parse(inputStream)
    logSilentC(this) { "KML - Got tracks: "+r.tracks }
    logSilentC(this) { "Got Waypoints: "+r.waypoints }
    logSilentC(this) { "Done parsing" }
    return r
  }
  
  /**
   * Any exception, whether from XML or from number parsing, is logged and gives null. Null is also
   * returned when the file has no waypoint tag.
   */
  fun parseLoc(inputStream: InputStream): Waypoint? {
    val r = LocReader()
    var wp: Waypoint? = null
    try {
      wp = r.parse(inputStream)
    } catch (ex: Exception) {
      logSilentC(this) { "Exception wile parsing Loc: "+ex.message }
    }
    return wp
  }

  /**
   * Reads GPX files
   */
  class GpxReader {
    /**
     * Replaced by a new list at the start of each parseText call, so a reference taken earlier
     * keeps the old results.
     */
    var tracks = arrayListOf<Track>()
      private set
    var waypoints = arrayListOf<Waypoint>()
      private set
    /**
     * The current track, waypoint and point are where later name, time and ele tags are attached.
     * While currentPoint is set, the parser is inside a track point.
     */
    private var currentTrack: Track? = null
    private var currentWaypoint: Waypoint? = null
    private var currentPoint: TrackPoint? = null
    /**
     * SimpleDateFormat uses the device's default time zone, so any pattern without a zone field
     * reads the time as local.
     */
    private val isoMillisFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val isoMillisZoneFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private val isoZoneFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")


    /**
     * Parse text.
     * @param text GPX text file with XML tags
     * @return True is the parse was successful.
     */
    fun parseText(text: String): Boolean {
      try {
        tracks = arrayListOf()
        waypoints = arrayListOf()

        // Each match is one tag body without its angle brackets (group 1) plus the text up to the
        // next '<' (group 2). For example, "<ele>12.5</ele>" gives group 1 "ele" and group 2
        // "12.5". Closing tags such as "/trk" also match, but no branch below handles them.
        val pattern = Pattern.compile("<([\\s\\S][^<]*?)>([\\s\\S]*?)<")
        // CDATA sections are turned into escaped text first, so their content reaches the tag.
        val matcher = pattern.matcher(text.replace(Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")) { TextUtils.htmlEncode(it.groupValues[1]) })
        var date: Date? = null
        var newSegment = true
        var inTrack = false
        var pos = 0
        while (matcher.find(pos)) {
          // The match consumed the '<' of the next tag, so the search resumes one character back;
          // without this, every other tag would be skipped.
          pos = matcher.end() - 1

          val keywordData = matcher.group(1)
          // The tag body is split at its first whitespace into keyword and attribute text, e.g.
          // "trkpt lat=\"1\" lon=\"2\"" becomes "trkpt" and "lat=\"1\" lon=\"2\"".
          val parsed = keywordData.split("\\s+".toRegex(), 2)
          val keyword = parsed[0]
          val attributes = if (parsed.size > 1) parsed[1] else null
          // Text that is blank after trimming becomes null. Tags followed directly by another tag
          // therefore carry no value.
          val content = matcher.group(2)?.trim { it <= ' ' }?.let { it.ifEmpty { null } }

          // &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
          val value = content?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")
            ?.replace("&#39;", "'")?.replace("&apos;", "'")?.replace("&amp;", "&")

          var params: MutableMap<String, String?>? = null
          if (attributes != null) {
            params = HashMap()
            // Only double-quoted attributes are recognised. A trkpt or wpt without double-quoted
            // lat and lon fails on the !! below and ends the whole parse with false.
            val attributeMatcher = Pattern.compile("(.*?)=\"(.*?)\"").matcher(attributes)
            while (attributeMatcher.find()) {
              val key = attributeMatcher.group(1).trim { it <= ' ' }
              val attributeValue = attributeMatcher.group(2).trim { it <= ' ' }
              params[key] = attributeValue
            }
          }
          when {
            // Matched case-sensitively, unlike name, trkseg and the other tags. Any open track or
            // waypoint without a timestamp gets the current time here, not the stored metadata
            // date.
            keyword == "trk" || keyword == "rte" -> {
              if (currentTrack != null) {
                if (currentTrack!!.timestamp == 0L) currentTrack!!.timestamp = Date().time
                currentTrack = null
              }
              if (currentWaypoint != null) {
                if (currentWaypoint!!.timestamp == 0L) currentWaypoint!!.timestamp = Date().time
                currentWaypoint = null
              }
              currentTrack = Track()
              tracks.add(currentTrack!!)
              currentWaypoint = null
              currentPoint = null
              // inTrack lets the name and description tags that come before the first point go to
              // the track.
              inTrack = true
            }

            // Here an open track or waypoint without a timestamp gets the stored metadata date
            // when one was seen, otherwise the current time.
            keyword == "wpt" -> {
              if (currentTrack != null) {
                if (currentTrack!!.timestamp == 0L) currentTrack!!.timestamp =
                  if (date != null) date!!.time else Date().time
                currentTrack = null
              }
              if (currentWaypoint != null) {
                if (currentWaypoint!!.timestamp == 0L) currentWaypoint!!.timestamp =
                  if (date != null) date!!.time else Date().time
                currentWaypoint = null
              }
              val lon = params!!["lon"]!!.toFloat()
              val lat = params["lat"]!!.toFloat()
              // PointF holds longitude in x and latitude in y.
              currentWaypoint = Waypoint().apply { coor = PointF(lon, lat) }
              waypoints.add(currentWaypoint!!)
              currentTrack = null
              currentPoint = null
              inTrack = false
            }

            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names, and throws
            // IllegalArgumentException otherwise. Only a track can receive a colour.
            keyword == "color" && value != null -> {
              try {
                if (currentTrack != null)
                  currentTrack!!.color = Color.parseColor(value!!)
              } catch (ex: IllegalArgumentException) {
                logSilentC(this) { "Color $value can not be parsed" }
              }
            }

            // Inside a track and before its first point, text goes to the track; otherwise it goes
            // to the current waypoint. Inside a track point, currentWaypoint is null, so names
            // there are dropped, as are names before any trk or wpt. cmt and desc both set the
            // description, and the later one wins.
            keyword.equals("name", ignoreCase = true) || keyword.equals("cmt", ignoreCase = true) || keyword.equals("desc", ignoreCase = true) -> {
              if (value != null) {
                if (inTrack && currentPoint == null) {
                  if (keyword.equals("name", ignoreCase = true)) {
                    if (currentTrack != null)
                      currentTrack!!.name = value
                  } else if (currentTrack != null)
                    currentTrack!!.description = value
                } else {
                  if (keyword.equals("name", ignoreCase = true)) {
                    if (currentWaypoint != null)
                      currentWaypoint!!.name = value
                  } else if (currentWaypoint != null)
                    currentWaypoint!!.description = value
                }
              }
            }

            // Marks the next point as the start of a new part. newSegment starts as true, so the
            // first point in the file is always marked. trk and rte do not set it, so a route's
            // first point is marked only if no earlier point has used the flag.
            keyword.equals("trkseg", ignoreCase = true) -> {
              if (inTrack)
                newSegment = true
            }

            keyword.equals("trkpt", ignoreCase = true) || keyword.equals("rtept", ignoreCase = true) -> {
              val lon = params!!["lon"]!!.toFloat()
              val lat = params["lat"]!!.toFloat()
              // A point is created even with no open track, for example inside a wpt. It is then
              // not stored, but it still absorbs the time and ele tags that follow.
              currentPoint = TrackPoint(PointF(lon, lat))
              if (newSegment) {
                currentPoint?.isNewPart = true
                newSegment = false
              }
              if (currentTrack != null)
                currentTrack!!.addTrackPoint(currentPoint!!)
            }

            keyword.equals("time", ignoreCase = true) -> {
              if (value != null) {
                var d: Date? = null
                // The formats are tried in order and the first success wins; the zoned ones come
                // first, since the others ignore a trailing zone and read the time as local. These
                // SimpleDateFormat instances belong to this reader and must not be used from
                // several threads at once.
                try {
                  d = isoMillisZoneFormat.parse(value)
                } catch (ex: ParseException) {
                }
                if (d == null) try {
                  d = isoZoneFormat.parse(value)
                } catch (ex: ParseException) {
                }
                if (d == null) try {
                  d = isoMillisFormat.parse(value)
                } catch (ex: ParseException) {
                }
                if (d == null) try {
                  d = isoFormat.parse(value)
                } catch (ex: ParseException) {
                }
                // A time with no open point or waypoint, such as the metadata time, is kept in
                // date. It is later used as the fallback timestamp when a track or waypoint is
                // closed by wpt or by the end of the text.
                if (d != null) {
                  if (currentPoint != null)
                    currentPoint!!.timestamp = d.time
                  else if (currentWaypoint != null)
                    currentWaypoint!!.timestamp = d.time
                  else
                    date = d
                } else logSilentA(this) { "GpxReader: could not parse date: $value" }
              }
            }

            // Track points and waypoints take elevation. Values that are not numbers are ignored.
            keyword.equals("ele", ignoreCase = true) && value != null -> try {
              if (currentPoint != null)
                currentPoint!!.elevation = value.toFloat()
              else if (currentWaypoint != null)
                currentWaypoint!!.elevation = value.toFloat()
            } catch (ex: Exception) {
            }

          }
        }
        // Closes whatever is still open after the last tag, using the same date-or-now fallback as
        // wpt.
        if (currentTrack != null) {
          if (currentTrack!!.timestamp == 0L) currentTrack!!.timestamp =
            if (date != null) date!!.time else Date().time
          currentTrack = null
        }
        if (currentWaypoint != null) {
          if (currentWaypoint!!.timestamp == 0L) currentWaypoint!!.timestamp =
            if (date != null) date!!.time else Date().time
          currentWaypoint = null
        }
        return true
      } catch (ex: Exception) {
        logError(this) { "Exception while parsing GPX: $ex" }
        return false
      }

    }
  }

  /**
   * Pass one fills placemarks and styles from parser events, using currentTag and currentContext
   * to decide where text goes. Pass two, at the end of parseStream, builds tracks and waypoints
   * from the collected strings.
   */
  @Suppress("unused")
  class KmlReader {
    enum class PlacemarkType {
      waypoint, track
    }

    var tracks = arrayListOf<Track>()
      private set
    var waypoints = arrayListOf<Waypoint>()
      private set
    /**
     * Raw strings gathered during the event pass; nothing here is converted until the loop at the
     * end of parseStream.
     */
    private var placemarks = arrayListOf<KmlPlacemark>()
    /**
     * Keyed by the first attribute of each Style element, and looked up by a placemark's styleUrl
     * minus its first character.
     */
    private var styles = hashMapOf<String, KmlStyle?>()
    /**
     * Starts as a placeholder that is not in placemarks, so Point, LineString or name seen before
     * the first Placemark write into it and are discarded.
     */
    private var currentPlacemark: KmlPlacemark? = KmlPlacemark()
    private var currentPoint: TrackPoint? = null

    /**
     * Holds the name of the latest start tag and is cleared on every end tag, so text after a
     * closing tag is not taken as field content.
     */
    private var currentTag: String? = null
    private var currentStyle: KmlStyle? = null
    /**
     * Holds "Style", "LineStyle" or "". It is cleared only by an end tag with the same name.
     */
    private var currentContext: String? = null

    inner class KmlPlacemark {
      var name: String? = null
      var coordinates: String? = null
      var type: PlacemarkType? = null
      var styleUrl: String? = null
      var style: KmlStyle? = null

      override fun toString(): String {
        return "Name=" + name +
          "; type=" + type +
          "; coordinates=" + coordinates +
          "; styleURL=" + styleUrl
      }
    }

    inner class KmlStyle {
      private var id: String? = null
      var width: String? = null
      var color: String? = null

      override fun toString(): String {
        return "Id=$id; width=$width; color=$color;"
      }
    }

    /**
     * Decode color string from KML format (aabbggrr) to Android Color
     */
    private fun decodeColor(track: Track, colorString: String) {

      if (colorString.length != 8) Log.v("smmakmlparse", "Length of Color string is not 8") else {
        Log.v("smmakmlparse", "Decoding color:$colorString")
        val alpha = colorString.substring(0, 2).toInt(16)
        val blue = colorString.substring(2, 4).toInt(16)
        val green = colorString.substring(4, 6).toInt(16)
        val red = colorString.substring(6).toInt(16)
        Log.v("smmakmlparse", "Decoded color: alpha=$alpha blue=$blue green=$green red=$red")
        track.color = Color.argb(alpha, red, green, blue)
      }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseStream(stream: InputStream) {
      val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
      // Without namespace handling, tag names are compared exactly as written, including any
      // prefix.
      factory.isNamespaceAware = false
      val xpp = factory.newPullParser()
      // A null encoding lets the parser choose one from the document's declaration or its default.
      xpp.setInput(stream, null)
      var eventType = xpp.eventType

      // Every collection is reset, so a reused reader does not mix results from two documents.
      placemarks = arrayListOf()
      waypoints = arrayListOf()
      tracks = arrayListOf()
      styles = hashMapOf()
      currentContext = ""

      while (eventType != XmlPullParser.END_DOCUMENT) {
        Log.v("smmakmlparse", "XPP-Eventtype = $eventType")
        when (eventType) {
          XmlPullParser.START_DOCUMENT -> {
            Log.v("smmakmlparse", "Start parsing")
          }

          XmlPullParser.START_TAG -> {
            Log.v("smmakmlparse", "Start tag " + xpp.name)
            this.startTag(xpp)
          }

          XmlPullParser.END_TAG -> {
            Log.v("smmakmlparse", "End tag " + xpp.name)
            this.endTag(xpp)
          }

          XmlPullParser.TEXT -> {
            this.text(xpp)
          }
        }
        eventType = xpp.next()
      }

      Log.v("smmakmlparse", "Stopped parsing " + placemarks.size + " KMLPlacemarks")

      // Second pass: placemarks without coordinates or without a Point or LineString type are
      // skipped.
      for (pm in placemarks) {
        if (pm.coordinates == null) {
          Log.v("smmakmlparse", "Ignoring Placemark, no coordinates found")
        } else {
          if (pm.type == PlacemarkType.track) {
            val currentTrack = Track()
            tracks.add(currentTrack)
            if (pm.name != null) {
              currentTrack.name = pm.name!!
            }
            if (pm.styleUrl != null) {
              // The first character of styleUrl is dropped, so "#red" looks up the style with id
              // "red". Styles defined after the placemark still resolve, because this runs after
              // the whole document has been read.
              val style = styles[pm.styleUrl!!.substring(1)]
              if (style != null) {
                if (style.color != null) {
                  this.decodeColor(currentTrack, style.color!!)
                }
                if (style.width != null) {
                  // A width that is not a number throws here and makes parse return false.
                  currentTrack.lineWidth = style.width!!.toFloat()
                }
              }
            }
            // Coordinates are whitespace-separated "lon,lat[,alt]" tuples. Leading whitespace
            // yields an empty first tuple, which the size check skips.
            val coordinates = pm.coordinates!!.split("\\s+".toRegex())
            for (tuple in coordinates) {
              val coord = tuple.split(",".toRegex())
              if (coord.size >= 2) {
                currentPoint = TrackPoint(PointF(coord[0].toFloat(), coord[1].toFloat()))
                currentTrack.addTrackPoint(currentPoint!!)
                // An unreadable altitude becomes 0 instead of failing the whole track.
                if (coord.size >= 3 && coord[2] != "")
                  try {
                    currentPoint!!.elevation = coord[2].toFloat()
                  } catch (e: NumberFormatException) {
                    currentPoint!!.elevation = 0.0f
                  }
              }
            }
          } else if (pm.type == PlacemarkType.waypoint) {
            // A waypoint uses the whole coordinates text as one tuple.
            val coord = pm.coordinates!!.split(",".toRegex())
            if (coord.size >= 2) {
              val currentWaypoint = Waypoint().apply { coor = PointF(coord[0].toFloat(), coord[1].toFloat()) }
              waypoints.add(currentWaypoint)
              if (coord.size >= 3 && coord[2] != "")
                try {
                  currentWaypoint.elevation = coord[2].toFloat()
                } catch (e: NumberFormatException) {
                  currentWaypoint.elevation = 0.0f
                }
              if (pm.name != null) {
                currentWaypoint.name = pm.name!!
              }
            }
          } else Log.v("smmakmlparse", "Error: KML-Placemark with no Type found.")
        }
      }
    }

    /**
     * The context ends only on its own closing tag, so a LineStyle closing inside a Style does not
     * end the Style context.
     */
    private fun endTag(xpp: XmlPullParser) {
      val s = xpp.name

      Log.v("smmakmlparse", "Processing End of tag:$s")
      if (s == currentContext) {
        currentContext = ""
      }

      currentTag = ""
    }

    /**
     * The type is set by whichever of Point or LineString appears last inside a placemark.
     */
    private fun startTag(xpp: XmlPullParser) {
      val s = xpp.name
      currentTag = s
      Log.v("smmakmlparse", "Processing tag:$s")
      if (s == "Point") {
        currentPlacemark!!.type = PlacemarkType.waypoint
      }
      if (s == "LineString") {
        currentPlacemark!!.type = PlacemarkType.track
      }
      // A LineStyle inside a Style keeps the Style context, so its color and width go to that style.
      if (s == "LineStyle" && currentContext != "Style") {
        currentContext = "LineStyle"
        currentPlacemark!!.style = KmlStyle()
      }
      // A new placemark is appended as soon as it starts, so later text fills it in place.
      if (s == "Placemark") {
        currentPlacemark = KmlPlacemark()
        placemarks.add(currentPlacemark!!)
      } else if (s == "Style") {
        currentContext = "Style"
        currentStyle = KmlStyle()
        try {
          // The id is the first attribute, whatever its name. A Style without attributes throws
          // IndexOutOfBoundsException, which is caught here; the style is still parsed but is
          // never registered.
          val id = xpp.getAttributeValue(0)
          if (id != null) {
            Log.v("smmakmlparse", "id = $id")
            styles[id] = currentStyle
          } else Log.v("smmakmlparse", "style-id is null")
        } catch (e: IndexOutOfBoundsException) {
          Log.v("smmakmlparse", "style-id is null")
        }

      }
    }

    /**
     * Inside a Style, color and width go to currentStyle; elsewhere, name, coordinates and
     * styleUrl go to the current placemark.
     */
    private fun text(xpp: XmlPullParser) {
      val s = xpp.text
      Log.v("smmakmlparse", "Processing text")

      if (currentContext == "Style") {
        if (currentTag == "color") {
          currentStyle!!.color = s
        }
        if (currentTag == "width") {
          currentStyle!!.width = s
        }
      } else {
        if (currentPlacemark == null) return
        if (currentTag == "name") {
          currentPlacemark!!.name = s
        }
        if (currentTag == "coordinates") {
          currentPlacemark!!.coordinates = s
        }
        if (currentTag == "styleUrl") {
          currentPlacemark!!.styleUrl = s
        }
        if (currentContext == "LineStyle") {
          if (currentTag == "color") {
            currentPlacemark!!.style!!.color = s
          }
          if (currentTag == "width") {
            currentPlacemark!!.style!!.width = s
          }
        }
      }
    }

    /**
     * Any exception is logged with its stack trace and gives false. Lists already filled by a
     * partly finished second pass are kept.
     */
    fun parse(inputStream: InputStream): Boolean {

      try {
        parseStream(inputStream)
        return true
      } catch (e: Exception) {
        Log.v("smmakmlparse", "Exception while parsing")
        e.printStackTrace()
      }

      return false
    }
  }

  /**
   * Parse the .loc Format
   */
  class LocReader {

    /**
     * Trims the text and, if it is wrapped in a CDATA marker, keeps only the content up to the
     * first end marker; for example, "  <![CDATA[Home]]> " becomes "Home". A missing end marker
     * throws IllegalStateException, and the caller then falls back to the raw text.
     */
    fun stripCData(s: String): String {
      var localString = s
      Log.v("locparse", "String detected: $localString")
      localString = localString.trim { it <= ' ' }
      if (localString.startsWith(CDATA_START)) {
        localString = localString.substring(CDATA_START.length)
        val end = localString.indexOf(CDATA_END)
        if (end == -1) {
          throw IllegalStateException("argument starts with $CDATA_START but cannot find pairing $CDATA_END")
        }
        localString = localString.substring(0, end)
      }
      return localString
    }

    /**
     * Tries to parse the file. If the read name contains replacement characters, it re-reads the stream as ISO-8859-1 and returns this result.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(inputStream: InputStream): Waypoint? {
      val bufferedIn = BufferedInputStream(inputStream)
      // If the first pass reads more than 16000 bytes, the mark is lost and reset throws
      // IOException, so parseLoc returns null.
      bufferedIn.mark(16000)
      var res: Waypoint? = parseWithEncoding(bufferedIn)
      // U+FFFD appears when the chosen decoding could not map some bytes, so the name is read
      // again as ISO-8859-1.
      if (res != null && res.name?.contains("\uFFFD") == true) {
        bufferedIn.reset()
        res = parseWithEncoding(bufferedIn, "ISO-8859-1")
      }
      return res
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun parseWithEncoding(inputStream: InputStream, encoding: String? = null): Waypoint? {
      val factory = XmlPullParserFactory.newInstance()
      factory.isNamespaceAware = false
      val xpp = factory.newPullParser()
      xpp.setInput(inputStream, encoding)
      var eventType = xpp.eventType
      var currentContext = ""
      var result: Waypoint? = null

      while (eventType != XmlPullParser.END_DOCUMENT) {

        Log.v("locparse", "XPP-Eventtype = $eventType")
        when (eventType) {
          XmlPullParser.START_DOCUMENT -> {
            Log.v("locparse", "Start parsing")
          }

          XmlPullParser.START_TAG -> {
            Log.v("locparse", "Start tag " + xpp.name)
            when (xpp.name) {
              "waypoint" -> {
                // Each waypoint tag starts a new result stamped with the current time. With
                // several waypoint tags, only the last one is returned.
                result = Waypoint()
                result.timestamp = Date().time
              }
              "coord" -> {
                // Coordinates are read only when coord has exactly two attributes. A value that is
                // not a number throws, and parseLoc returns null.
                if (xpp.attributeCount == 2) {
                  val latString = xpp.getAttributeValue(null, "lat")
                  val lonString = xpp.getAttributeValue(null, "lon")
                  Log.v("locparse", "Lat $latString - Lon: $lonString")
                  val lat = latString.toFloat()
                  val lon = lonString.toFloat()
                  result?.coor = PointF(lon, lat)
                }
              }
              "name" -> {
                // Any end tag clears this context, so only text directly inside name is used.
                currentContext = "name"
              }
            }
          }

          XmlPullParser.END_TAG -> {
            Log.v("locparse", "End tag " + xpp.name)
            currentContext = ""
          }

          XmlPullParser.TEXT -> {
            val s = xpp.text
            if (currentContext == "name") {
              if (result != null)
                try {
                  result.name = stripCData(s)
                } catch (ex: IllegalStateException) {
                  result.name = s
                }
            }
          }
        }
        eventType = xpp.next()
      }
      return result
    }

    companion object {
      private const val CDATA_START = "<![CDATA["

      private const val CDATA_END = "]]>"
    }
  }

}
