/*
 * Models a route as an ordered list of TrackPoints plus display and sync metadata, and adds GPS
 * fixes to it when it acts as a location delegate. Time estimates are kept in `times`, a list
 * parallel to `trackpoints`. `computeTimes` fills it lazily from segment length and elevation
 * change, and `formatSummary` reads it together with the ascent, descent and distance helpers.
 * `provideDirections` matches a position to the nearest segment through `findNextTrackPoint` and
 * queues spoken cues on an `AudioPlayer`. Its fields `lastTrackCoor`, `lastDi` and
 * `badPositionCount` carry state between calls to throttle repeats. `exportGpx` writes the points
 * out as GPX 1.1, one `trkseg` per part.
 */
package app.db;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import app.map.R;
import app.map.LocationController;
import app.map.LogKt;
import app.map.CoordinateConverter;

import app.resources.AssetController;
import app.resources.AudioPlayer;
import app.resources.LineSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Points with `isNewPart` set start a separate part of the route; the first point is always
 * flagged by `addPoint` and `addTrackPoint`.
 */
public final class Track implements LocationController.LocationDelegate {
  private int id;
  private String name;
  private String description;
  private long timestamp;
  private int color;
  private float lineWidth;
  private String commercialid;
  private String image;
  private long lastchange;
  private int serverid;
  /**
   * The list is shared, not copied, and mutated in place by `addPoint`, `addTrackPoint` and
   * location updates.
   */
  private final List<TrackPoint> trackpoints;
  /**
   * Holds cumulative estimated seconds per point at the same index as `trackpoints`; it stays
   * empty until `computeTimes` runs.
   */
  private final List<Double> times;
  // Polynomial coefficients (by slope) used to estimate the time needed for a segment
  private final double[] timeCoefficients;

  public Track() {
    // Mask 4095 sets all twelve low bits (1 through 2048), so every argument is replaced by its
    // default: id 0, name "Track", empty strings and new empty lists.
    this(0, null, null, 0, 0, 0, null, null, 0, 0, null, null, 4095, null);
  }

  public Track(int id, String name, String description, long timestamp, int color,
      float lineWidth, String commercialid, String image, long lastchange, int serverid,
      List<TrackPoint> trackpoints, List<Double> times) {
    Intrinsics.checkNotNullParameter(name, "name");
    Intrinsics.checkNotNullParameter(description, "description");
    Intrinsics.checkNotNullParameter(commercialid, "commercialid");
    Intrinsics.checkNotNullParameter(image, "image");
    Intrinsics.checkNotNullParameter(trackpoints, "trackpoints");
    Intrinsics.checkNotNullParameter(times, "times");
    this.id = id;
    this.name = name;
    this.description = description;
    this.timestamp = timestamp;
    this.color = color;
    this.lineWidth = lineWidth;
    this.commercialid = commercialid;

    this.image = image;
    this.lastchange = lastchange;
    this.serverid = serverid;
    this.trackpoints = trackpoints;
    this.times = times;
    this.timeCoefficients = new double[]{14.271d, 3.6992d, 2.5922d, -1.4384d, 0.32105d, 0.81542d, -0.090261d, -0.20757d, 0.010192d, 0.028588d, -0.00057466d, -0.0021842d, 1.5176e-05d, 8.6894e-05d, -1.3584e-07d, -1.4026e-06d};
  }

  public Track(int id, String name, String description, long timestamp, int color, float lineWidth, String commercialid,
      String image, long lastchange, int serverid, List trackpoints, List times, int mask, DefaultConstructorMarker marker) {
    // Each bit selects the default for one parameter in order: bit 1 is `id`, bit 2 is `name`, and
    // so on up to bit 2048 for `times`; a clear bit keeps the passed value.
    this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? "Track" : name,
        (mask & 4) != 0 ? "" : description,
        (mask & 8) != 0 ? 0L : timestamp,
        (mask & 16) != 0 ? -16776961 : color,
        (mask & 32) != 0 ? 5.0f : lineWidth, (mask & 64) != 0 ? "" : commercialid,
        (mask & 128) != 0 ? "" : image,
        (mask & 256) != 0 ? 0L : lastchange,
        (mask & 512) != 0 ? 0 : serverid, (mask & 1024) != 0 ? new ArrayList() : trackpoints,
        (mask & 2048) != 0 ? new ArrayList() : times);
  }

  public final int getId() {
    return this.id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final String getName() {
    return this.name;
  }

  public final void setName(String name) {
    Intrinsics.checkNotNullParameter(name, "<set-?>");
    this.name = name;
  }

  public final String getDescription() {
    return this.description;
  }

  public final void setDescription(String description) {
    Intrinsics.checkNotNullParameter(description, "<set-?>");
    this.description = description;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public final int getColor() {
    return this.color;
  }

  public final void setColor(int color) {
    this.color = color;
  }

  public final float getLineWidth() {
    return this.lineWidth;
  }

  public final void setLineWidth(float lineWidth) {
    this.lineWidth = lineWidth;
  }

  public final String getCommercialid() {
    return this.commercialid;
  }

  public final String getImage() {
    return this.image;
  }

  public final long getLastchange() {
    return this.lastchange;
  }

  public final void setLastchange(long lastchange) {
    this.lastchange = lastchange;
  }

  public final int getServerid() {
    return this.serverid;
  }

  public final List<TrackPoint> getTrackpoints() {
    return this.trackpoints;
  }

  /**
   * Reports whether the track has more than one part; index 0 is skipped because the first point
   * always carries the new-part flag.
   */
  public final boolean hasBreak() {
    int i = 0;
    for (TrackPoint next : this.trackpoints) {
      int nextIndex = i + 1;
      if (i < 0) {
        CollectionsKt.throwIndexOverflow();
      }
      if (i != 0 && next.isNewPart()) {
        return true;
      }
      i = nextIndex;
    }
    return false;
  }

  /**
   * Tests each segment by projecting the point onto it and checking the distance from the point to
   * the foot of that projection.
   */
  public final boolean isOnTrack(PointF pointF) {
    Intrinsics.checkNotNullParameter(pointF, "c");
    int i = 0;
    for (TrackPoint next : this.trackpoints) {
      int nextIndex = i + 1;
      if (i < 0) {
        CollectionsKt.throwIndexOverflow();
      }
      PointF coor = next.getCoor();
      if (i < getTrackpoints().size() - 1) {
        List<TrackPoint> list = getTrackpoints();
        PointF coor2 = list.get(nextIndex).getCoor();
        // position of the projection of the point on the segment (0 = start, 1 = end)
        double d = (double) ((((pointF.x - coor.x) * (coor2.x - coor.x)) + ((pointF.y - coor.y) * (coor2.y - coor.y))) / (((coor2.x - coor.x) * (coor2.x - coor.x)) + ((coor2.y - coor.y) * (coor2.y - coor.y))));
        // The parameter must lie in [0.00005, 1], so the foot falls on the segment itself. The
        // distance to the foot must also be under 0.8 of the segment length. For a 100 m segment,
        // a 70 m offset passes and a 90 m offset fails.
        if (d >= 0.00005d && d <= 1.0d && CoordinateConverter.instance.distanceBetween(pointF, new PointF(coor.x + ((coor2.x - coor.x) * ((float) d)), coor.y + (((float) d) * (coor2.y - coor.y)))) < 0.8d * CoordinateConverter.instance.distanceBetween(coor, coor2)) {
          return true;
        }
      }
      i = nextIndex;
    }
    return false;
  }

  /**
   * Navigation state kept between `provideDirections` calls: the point and distance bucket last
   * announced, the scratch result of the segment search, and a run of consecutive poor position
   * fixes.
   */
  private TrackPoint lastTrackCoor = null;
  private int lastDi = -1;
  private int closestIndex;
  private int badPositionCount;

  // Returns the end point of the track segment closest to the given point.
  public final TrackPoint findNextTrackPoint(PointF pointF) {
    // A null position or an empty track yields null, which makes `provideDirections` stay silent.
    if (pointF == null) {
      Log.v("smma", "Track.getNextTrackCoor nearbyCoor==null");
      return null;
    } else if (this.trackpoints.size() < 1) {
      return null;
    } else {
      // Reset on every call, so the search always scans from the first segment.
      this.closestIndex = 0;
      double bestDistSquared = -1.0d;
      if (this.trackpoints.size() > 1) {
        int firstIndex = Math.max(closestIndex - 2, 0);
        double minDistSquared = -1.0d;
        int index = firstIndex;
        while (index < this.trackpoints.size() - 1) {
          PointF start = this.trackpoints.get(index).getCoor();
          List<TrackPoint> list = this.trackpoints;
          index++;
          PointF end = list.get(index).getCoor();
          LineSegment segment = new LineSegment(start, end);
          double projParam = segment.projectionParameter(pointF);
          // The parameter may be as low as -0.05, so a position slightly before a segment's start
          // still matches that segment. Positions past its end do not.
          if (projParam >= -0.05d && projParam <= 1.0d) {
            double ds = segment.distanceSquared(pointF);
            if ((minDistSquared == -1.0d) || (ds < minDistSquared)) {
              // The stored index is the segment's end point (`index` was already incremented), so
              // the returned point is the one ahead of the user.
              if (index >= this.closestIndex) {
                this.closestIndex = index;
                minDistSquared = ds;
              }
            }
          }
        }
        bestDistSquared = minDistSquared;
      }
      // If no segment matched, `closestIndex` stays 0 and the distance on point 0 is left
      // unchanged because `bestDistSquared` is still -1. A one-point track also returns point 0
      // this way.
      final TrackPoint closest = this.trackpoints.get(this.closestIndex);
      if (bestDistSquared >= 0.0d) {
        closest.setDistance(Math.sqrt(bestDistSquared));
      }
      // The index is stored on the point so that callers can look up its neighbours in
      // `trackpoints`.
      closest.setIndex(this.closestIndex);
      return closest;
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if(location == null) return;

    LogKt.logError(this, () -> {
      return "TRACK GOT LOCATION: LAT: " + location.getLatitude() + " LON: " + location.getLongitude() + " BEARING: " + location.getBearing();
    });

    // Longitude becomes x and latitude becomes y, matching the `PointF` convention used
    // throughout. The first fix of an empty track starts a new part.
    addPoint(new PointF((float) location.getLongitude(), (float) location.getLatitude()), (float) location.getAltitude(), this.trackpoints.size() == 0, location.getTime());
  }

  /**
   * Builds one spoken cue and queues it in this order: distance ("in", number, "meter") or "now",
   * then the turn, then the slope.
   */
  public final void provideDirections(PointF location, double distanceFromTrackLine, Context context, String volumePreferenceKey) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(volumePreferenceKey, "volumePreferenceKey");

    if(trackpoints.size() == 0) return;
    if(location == null) return;

    final AudioPlayer audioPlayer = AudioPlayer.getInstance(context, volumePreferenceKey);

    // A volume of zero means nothing would be heard, so no point matching or state update happens.
    if(audioPlayer.refreshVolume() == 0) {
      return;
    }

    TrackPoint nextTrackCoor = findNextTrackPoint(location);

    if(nextTrackCoor == null) {
      return;
    }

    // 9999 means no turn angle can be computed, because the target point is the first or last
    // point; this later selects the "reached" clip.
    double ang = 9999.0d;
    float distanceToTrack = CoordinateConverter.instance.distanceBetween(location, nextTrackCoor.getCoor());
    double slope = 0.0d;
    if(nextTrackCoor.getIndex() > 0 && nextTrackCoor.getIndex() < trackpoints.size() - 1) {
      TrackPoint previous = trackpoints.get(nextTrackCoor.getIndex() - 1);
      TrackPoint following = trackpoints.get(nextTrackCoor.getIndex() + 1);
      double bearingIn = previous.bearingTo(nextTrackCoor);
      double bearingOut = nextTrackCoor.bearingTo(following);
      // Turning angle in degrees, brought into -180..180 with positive meaning right. For example,
      // bearings 350 in and 10 out give -340, which becomes 20.
      ang = bearingOut - bearingIn;
      if (ang > 180.0d) {
        ang = -(360 - ang);
      }

      if (ang < -180.0d) {
        ang = 360 + ang;
      }

      double dist = CoordinateConverter.instance.distanceBetween(nextTrackCoor.getCoor(), following.getCoor());
      if (dist > 0) {
        // Percent grade of the segment after the target point. For example, a 5 m rise over 100 m
        // gives 5, which selects "hup".
        slope = (100 * (following.getElevation() - nextTrackCoor.getElevation())) / dist;
      }
    }

    double slightSlope = 2.5;

    AssetController ac = AssetController.initialize(context);

    // distance in meters to announce: 10 for "now", steps of 10 up to 260, 9999 when too far
    int di;
    // Buckets the distance. 12 m or less gives 10. Otherwise the first step of 25, 35, … 265 above
    // the distance, minus 5: 13 m gives 20, 30 m gives 30 and 260 m gives 260. 265 m or more gives
    // 9999.
    if (distanceToTrack <= 265.0f) {
      if (distanceToTrack <= 12.0d) {
        di = 10;
      } else {
        di = 9999;
        for (float step = 25.0f; step <= 265.0f; step += 10.0f) {
          if (distanceToTrack < step) {
            di = (int) step - 5;
            break;
          }
        }
      }
    } else {
      di = 9999;
    }

    // For the same target point, only a smaller bucket can produce a new cue, so standing still or
    // moving away stays silent.
    if (Intrinsics.areEqual(nextTrackCoor, this.lastTrackCoor) && di >= this.lastDi) {
      return;
    }

    // skip announcements that differ too little from the last one for the same point
    if (Intrinsics.areEqual(nextTrackCoor, this.lastTrackCoor) && di >= 20) {
      // Skipped calls return before `lastDi` is updated, so the gap keeps growing from the last
      // spoken value. With `lastDi` 100, buckets 90 through 50 are skipped and 40 is announced. A
      // bucket of 10 bypasses this block entirely.
      int last = this.lastDi;
      if (di == last - 10) {
        return;
      }
      if (di == last - 20 && di > 20) {
        return;
      }
      if (di == last - 30 && di > 30) {
        return;
      }
      if (di == last - 40 && di > 30) {
        return;
      }
      if (di == last - 50 && di > 40) {
        return;
      }
      if (di == last - 60 && di > 40) {
        return;
      }
      if (di == last - 70 && di > 40) {
        return;
      }
      if (di == last - 80 && di > 40) {
        return;
      }
    }

    String sound;
    AssetFileDescriptor slopeSound = null;
    if(slope > 20) {
       sound="sup";
       slopeSound = ac.openAudioFd(sound);
    }
    else if(slope > 8) {
      sound="up";
      slopeSound = ac.openAudioFd(sound);
    }
    else if(slope > slightSlope) {
      sound="hup";
      slopeSound = ac.openAudioFd(sound);
    }
    else if(slope < -20) {
      sound="sdown";
      slopeSound = ac.openAudioFd(sound);
    }
    else if(slope < -8) {
      sound="down";
      slopeSound = ac.openAudioFd(sound);
    }
    else if(slope < -slightSlope) {
      sound="hdown";
      slopeSound = ac.openAudioFd(sound);
    }

    // Updated before the off-track branch, so an "off" cue also counts as the last announced
    // point.
    this.lastTrackCoor = nextTrackCoor;

    // The position is within 30 of the track line, but the matched segment lies more than 50 away.
    // 987654 can never be a bucket value, so it marks that "off" was already spoken and keeps it
    // from repeating.
    if(distanceFromTrackLine <= 30 && nextTrackCoor.getDistance() > (double) 50) {
      Log.v("smma", "nextTrackCoor.distanceToTrackLine:" + nextTrackCoor.getDistance());
      if(this.lastDi != 987654) {
        audioPlayer.enqueue(AssetController.getInstance().openAudioFd("off"));
        audioPlayer.playNext();
      }
      this.lastDi = 987654;
      return;
    }

    this.lastDi = di;

    // The "badpos" clip is queued only on the third consecutive call with a track-line distance of
    // 100 or more. Later calls pass 3 and stay silent until a closer fix resets the count.
    if (distanceFromTrackLine < 100) {
      this.badPositionCount = 0;
    } else {
      this.badPositionCount += 1;
      if (this.badPositionCount == 3) {
        audioPlayer.enqueue(AssetController.getInstance().openAudioFd("badpos"));
      }
    }

    // When the target point is too far to give a distance, only "cont" is played and no turn cue
    // is given.
    if(di == 9999) {
      audioPlayer.enqueue(AssetController.getInstance().openAudioFd("cont"));
      audioPlayer.playNext();
      return;
    }

    // Angle bands in degrees: under 18 either way is straight, 18 to 45 is slight, 45 to 100 is a
    // normal turn and 100 or more is sharp. Positive angles map to right-hand clips.
    double straightLimit = 18.0d;
    double slightTurnLimit = 45.0d;
    double turnLimit = 100.0d;

    AssetFileDescriptor turnSound = null;
    boolean straight = false;
    if(ang == 9999.0d) {
      turnSound = ac.openAudioFd("reached");
    }
    else if(ang < straightLimit && ang > -straightLimit) {
      turnSound = ac.openAudioFd("straight");
      straight = true;
    }
    else if(ang >= straightLimit && ang < slightTurnLimit) {
      turnSound = ac.openAudioFd("hright");
    }
    else if(ang <= -straightLimit && ang > -slightTurnLimit) {
      turnSound = ac.openAudioFd("hleft");
    }
    else if(ang >= slightTurnLimit && ang < turnLimit) {
      turnSound = ac.openAudioFd("right");
    }
    else if(ang <= -slightTurnLimit && ang > -turnLimit) {
      turnSound = ac.openAudioFd("left");
    }
    else if(ang >= turnLimit) {
      turnSound = ac.openAudioFd("sright");
    }
    else if(ang <= -turnLimit) {
      turnSound = ac.openAudioFd("sleft");
    }

    Log.v("smma", "Track provideDirections ang:" + ang + " slope:" + slope + " dist:" + distanceToTrack + " di:" + di);

    // At the closest bucket, "now" precedes a real turn, but a straight segment plays only its
    // "straight" and slope clips.
    if(di == 10) {
      if(!straight)
        audioPlayer.enqueue(AssetController.getInstance().openAudioFd("now"));
    }
    else {
      if(di > 230) {
        di = 250;
      }
      else if(di > 200) {
        di = 200;
      }
      audioPlayer.enqueue(AssetController.getInstance().openAudioFd("in"));

      audioPlayer.enqueue(ac.openAudioFd("" + di));
      audioPlayer.enqueue(AssetController.getInstance().openAudioFd("meter"));
    }

    if(turnSound != null) {
      audioPlayer.enqueue(turnSound);
    }
    if(slopeSound != null) {
      audioPlayer.enqueue(slopeSound);
    }

    // `playNext` runs after everything is queued, so the clips play as one sequence.
    audioPlayer.playNext();
  }

  /**
   * The first point of an empty track is always marked as a new part, whatever `startNewPart`
   * says. The stored point gets 0 as its first constructor argument.
   */
  public final void addPoint(PointF coor, float elevation, boolean startNewPart, long t) {
    Intrinsics.checkNotNullParameter(coor, "coor");
    TrackPoint point = new TrackPoint(0, startNewPart, coor, elevation, t);
    if(this.trackpoints.size() == 0) {
      point.setNewPart(true);
    }
    trackpoints.add(point);
  }

  /**
   * Mask bits 2, 4 and 8 default elevation to 0, the part flag to false and the time to 0. The
   * coordinate has no default.
   */
  public static void addPoint$default(
      Track track, PointF coor, float elevation, boolean startNewPart, long j, int mask,
      Object obj) {
    track.addPoint(coor, (mask & 2) != 0 ? 0.0f : elevation,
        (mask & 4) != 0 ? false : startNewPart,
        (mask & 8) != 0 ? 0L : j);
  }

  public final void addTrackPoint(TrackPoint trackPoint) {
    Intrinsics.checkNotNullParameter(trackPoint, "trackPoint");
    if(this.trackpoints.size() == 0) {
      trackPoint.setNewPart(true);
    }
    trackpoints.add(trackPoint);
  }

    /* Also sets first timepoint to 0.0 - beginning of the track.
      0.0 will always be the first timepoint and will never change with later calls!
    */
  public final void computeTimes() {
    // Returns at once when `times` already has one entry per point; this also covers an empty
    // track with empty times, before `get(0)` could be reached.
    int n = this.trackpoints.size();
    if (this.times.size() == n) {
      return;
    }
    // A first point with elevation exactly 0 stops the computation, so `times` stays empty and
    // `formatSummary` then returns "".
    if (this.trackpoints.get(0).getElevation() == 0.0f) {
      return;
    }
    this.times.add(Double.valueOf(0.0d));
    if (n < 2) {
      return;
    }
    int i = 1;
    while (true) {
      int nextIndex = i + 1;

      final TrackPoint previous = this.trackpoints.get(i - 1);
      final TrackPoint current = this.trackpoints.get(i);
      // A point that starts a new part copies the previous cumulative time, so the jump between
      // parts adds no time.
      if (current.isNewPart()) {
        List<Double> list = this.times;
        list.add(list.get(i - 1));
      } else {
        float dist = CoordinateConverter.instance.distanceBetween(previous.getCoor(), current.getCoor());
        // Every other point adds the estimated time of its segment to the running total at the
        // previous index.
        double time = estimateSegmentTime(dist, previous.getElevation(), current.getElevation());
        Double previousTime = this.times.get(i - 1);
        this.times.add(Double.valueOf(previousTime.doubleValue() + time));
      }
      if (nextIndex >= n) {
        return;
      }
      i = nextIndex;
    }
  }

  public final File exportGpx(File file, Context context) {
    Intrinsics.checkNotNullParameter(file, "file");
    Intrinsics.checkNotNullParameter(context, "context");
    // Point times are written in UTC with a literal Z, using the root locale so digits do not
    // depend on the device language.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      String string = context.getString(R.string.app_title);
      Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.app_title)");
      String lowerCase = string.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerCase, "(this as java.lang.Strin\u2026.toLowerCase(Locale.ROOT)");
      // The creator attribute is the app title in lower case with all spaces removed.
      String creator = StringsKt.replace(lowerCase, " ", "", false);
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, "UTF-8");
      out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
      out.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"" + creator + "\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
      out.append("  <trk>\n");
      // The name is HTML-escaped, while the description is wrapped in CDATA and written unescaped;
      // an empty description omits `<desc>`.
      out.append("    <name>" + TextUtils.htmlEncode(this.name) + "</name>\n");
      if (!Intrinsics.areEqual(this.description, "")) {
        out.append("    <desc><![CDATA[" + this.description + "]]></desc>\n");
      }
      // Only the low 24 bits are kept, so alpha is dropped. For example, 0xFF112233 is written as
      // "#112233".
      String format = String.format("#%06X", Integer.valueOf(this.color & 16777215));
      out.append("    <color>" + format + "</color>\n");
      out.append("    <trkseg>\n");
      for (TrackPoint trackPoint : this.trackpoints) {
        // Each later point that starts a new part opens a new segment, as the import reads them.
        if (trackPoint.isNewPart() && trackPoint != this.trackpoints.get(0)) {
          out.append("    </trkseg>\n    <trkseg>\n");
        }
        // `y` is written as latitude and `x` as longitude, following how `onLocationChanged`
        // stores them.
        out.append("<trkpt lat=\"" + trackPoint.getCoor().y + "\" lon=\"" + trackPoint.getCoor().x + "\">");
        // An elevation of exactly 0 and a timestamp of 0 are treated as absent, and their elements
        // are left out.
        if (trackPoint.getElevation() != 0.0f) {
          out.append("\n<ele>" + trackPoint.getElevation() + "</ele>\n");
        }
        if (trackPoint.getTimestamp() != 0) {
          out.append("<time>" + simpleDateFormat.format(new Date(trackPoint.getTimestamp())) + "</time>");
        }
        out.append("</trkpt>\n");
      }
      out.append("    </trkseg>\n");
      out.append("  </trk>\n");
      out.append("</gpx>\n");
      out.flush();
      out.close();
      return file;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A single-point track returns 1 and an empty track returns 0. Otherwise the result is the end
   * index of a segment whose projection foot lies within 10% of its length from the point.
   */
  public final int findNearestIndex(PointF c) {
    Intrinsics.checkNotNullParameter(c, "c");
    if (this.trackpoints.size() == 0) {
      return 0;
    }
    if (this.trackpoints.size() == 1) {
      return 1;
    }
    float mindist = 1.0E16f;
    int nearestIndex = -1;
    int i = 0;
    for (TrackPoint next : this.trackpoints) {
      int nextIndex = i + 1;
      if (i < 0) {
        CollectionsKt.throwIndexOverflow();
      }
      PointF coor = next.getCoor();
      if (i < getTrackpoints().size() - 1) {
        List<TrackPoint> list = getTrackpoints();
        PointF coor2 = list.get(nextIndex).getCoor();
        double d = (double) ((((c.x - coor.x) * (coor2.x - coor.x)) + ((c.y - coor.y) * (coor2.y - coor.y))) / (((coor2.x - coor.x) * (coor2.x - coor.x)) + ((coor2.y - coor.y) * (coor2.y - coor.y))));
        // Same projection test as `isOnTrack`, but the closest qualifying segment wins, judged by
        // the distance to its foot.
        if (d >= 0.00005d && d <= 1.0d) {
          float localmindist = CoordinateConverter.instance.distanceBetween(c, new PointF(coor.x + (((float) d) * (coor2.x - coor.x)), coor.y + (((float) d) * (coor2.y - coor.y))));
          if (localmindist < mindist && localmindist < CoordinateConverter.instance.distanceBetween(coor, coor2) * 0.1d) {
            mindist = localmindist;
            nearestIndex = nextIndex;
          }
        }
      }
      i = nextIndex;
    }
    if (nearestIndex != -1) {
      return nearestIndex;
    }
    // With no qualifying segment, the result is 0 if the point is nearer the first point than the
    // last. Otherwise it is `size()`, one past the last index.
    if (CoordinateConverter.instance.distanceBetween(c, this.trackpoints.get(0).getCoor()) < CoordinateConverter.instance.distanceBetween(c, CollectionsKt.last(this.trackpoints).getCoor())) {
      return 0;
    }
    return this.trackpoints.size();
  }

  public final void setDefaultName() {
    // The name uses the device's default locale and time zone, unlike the UTC times in
    // `exportGpx`.
    this.name = Intrinsics.stringPlus("Track ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
  }

  @Override
  public int hashCode() {
    // Combines the same twelve fields that `equals` compares. `timeCoefficients` and the
    // navigation state are left out of both.
    return (((((((((((((((((((((this.id * 31) + this.name.hashCode()) * 31) + this.description.hashCode()) * 31) + Long.hashCode(this.timestamp)) * 31) + this.color) * 31) + Float.floatToIntBits(this.lineWidth)) * 31) + this.commercialid.hashCode()) * 31) + this.image.hashCode()) * 31) + Long.hashCode(this.lastchange)) * 31) + this.serverid) * 31) + this.trackpoints.hashCode()) * 31) + this.times.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Track)) {
      return false;
    }
    Track track = (Track) other;
    if (this.id != track.id) {
      return false;
    }
    if (!Intrinsics.areEqual(this.name, track.name)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.description, track.description)) {
      return false;
    }
    if (this.timestamp != track.timestamp) {
      return false;
    }
    if (this.color != track.color) {
      return false;
    }
    // Comparing boxed `Float` values means NaN equals NaN while 0.0 and -0.0 differ. This matches
    // `floatToIntBits` in `hashCode`.
    if (!Intrinsics.areEqual((Object) Float.valueOf(this.lineWidth), (Object) Float.valueOf(track.lineWidth))) {
      return false;
    }
    if (!Intrinsics.areEqual(this.commercialid, track.commercialid)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.image, track.image)) {
      return false;
    }
    if (this.lastchange != track.lastchange) {
      return false;
    }
    if (this.serverid != track.serverid) {
      return false;
    }
    if (!Intrinsics.areEqual(this.trackpoints, track.trackpoints)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.times, track.times)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "Track(id=" + this.id + ", name=" + this.name + ", description=" + this.description + ", timestamp=" + this.timestamp + ", color=" + this.color + ", lineWidth=" + this.lineWidth + ", commercialid=" + this.commercialid + ", image=" + this.image + ", lastchange=" + this.lastchange + ", serverid=" + this.serverid + ", trackpoints=" + this.trackpoints + ", times=" + this.times + ")";
  }

  // Estimated travel time in seconds for a segment of the given length and elevation change.
  public final double estimateSegmentTime(float dist, float startElevation, float endElevation) {
    // A zero-length or negative segment takes no time, which also avoids dividing by zero below.
    if (dist <= 0.0d) {
      return 0.0d;
    }
    // The slope is the rise times 10 over the distance. For example, 5 m over 100 m gives 0.5.
    double slope = ((double) (endElevation - startElevation)) * 10.0d / dist;
    double t = 0.0d;
    // Inside (-2.5, 2.5) the time factor is the polynomial with `timeCoefficients` for powers 0
    // through 14. Steeper slopes use a straight line with factor 17 uphill and -9 downhill, so
    // both stay positive.
    if (slope > -2.5d && slope < 2.5d) {
      int i = 0;
      while (true) {
        int nextIndex = i + 1;
        t += timeCoefficients[i] * Math.pow(slope, (double) i);
        if (nextIndex > 14) {
          break;
        }
        i = nextIndex;
      }
    } else {
      t = slope * ((double) (slope > 0.0d ? 17 : -9));
    }
    // Scales the factor by distance. On flat ground the factor is 14.271, so 1000 m gives 1000 ×
    // 60 × 14.271 / 1000 = 856.26 s.
    return ((dist * 60.0d) * t) / 1000.0d;
  }

  /**
   * Sums only the rises between consecutive points from `start` to the end. Elevations 100, 120,
   * 110, 130 give 40. If `start` is the last index or beyond, the result is 0.
   */
  public final float getAscent(int start) {
    if (this.trackpoints.size() < 1) {
      return 0.0f;
    }
    float a = 0.0f;
    while (start < this.trackpoints.size() - 1) {
      float d = this.trackpoints.get(start + 1).getElevation() - this.trackpoints.get(start).getElevation();
      if (d > 0.0f) {
        a += d;
      }
      start++;
    }
    return a;
  }

  /**
   * Sums the drops as negatives and returns their magnitude. Elevations 100, 120, 110, 130 give
   * 10.
   */
  public final float getDescent(int start) {
    if (this.trackpoints.size() < 1) {
      return 0.0f;
    }
    float a = 0.0f;
    while (start < this.trackpoints.size() - 1) {
      float d = this.trackpoints.get(start + 1).getElevation() - this.trackpoints.get(start).getElevation();
      if (d < 0.0f) {
        a += d;
      }
      start++;
    }
    return -a;
  }

  public final TrackPoint getFirstPoint() {
    if (this.trackpoints.size() > 0) {
      return this.trackpoints.get(0);
    }
    return null;
  }

  /**
   * Any point with timestamp 0 drives the minimum to 0, which then falls back to the track's own
   * timestamp, as does an empty track.
   */
  public final Date getStartTime() {
    if (this.trackpoints.size() == 0) {
      return new Date(this.timestamp);
    }
    Iterator<TrackPoint> it = this.trackpoints.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    long min = it.next().getTimestamp();
    while (it.hasNext()) {
      long next = it.next().getTimestamp();
      if (min > next) {
        min = next;
      }
    }
    long rv = min;
    if (rv == 0) {
      rv = this.timestamp;
    }
    return new Date(rv);
  }

  public final float getDistanceKm(int from) {
    // `distanceFrom` covers the track from index `from`; dividing by 1000 reports the result in
    // kilometres.
    return CoordinateConverter.instance.distanceFrom(this, from) / 1000.0f;
  }

  /**
   * The latest point time, falling back to the track timestamp when the maximum is 0 or the track
   * is empty.
   */
  public final Date getEndTime() {
    if (this.trackpoints.size() == 0) {
      return new Date(this.timestamp);
    }
    Iterator<TrackPoint> it = this.trackpoints.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    long max = it.next().getTimestamp();
    while (it.hasNext()) {
      long next = it.next().getTimestamp();
      if (max < next) {
        max = next;
      }
    }
    long rv = max;
    if (rv == 0) {
      rv = this.timestamp;
    }
    return new Date(rv);
  }

  /**
   * Mask bit 1 defaults `fromIndex` to 0, which summarises the whole track.
   */
  public static String formatSummary$default(Track track, int fromIndex, int mask, Object obj) {
    return track.formatSummary((mask & 1) != 0 ? 0 : fromIndex);
  }

  public final String formatSummary(int fromIndex) {
    // Computes times lazily on first use. If `computeTimes` leaves the list empty, the summary is
    // "".
    if (this.times.size() == 0) {
      computeTimes();
    }
    if (this.times.size() > 0) {
      int startIndex = fromIndex;
      // A start at or past the last time index falls back to 0, so the summary covers the whole
      // track instead of an empty stretch.
      if (fromIndex >= this.times.size() - 1) {
        startIndex = 0;
      }
      List<Double> list = this.times;

      double time = list.get(list.size() - 1).doubleValue() - this.times.get(startIndex).doubleValue();
      int hours = (int) (time / 3600.0d);
      // Example: 3725 s gives 1 hour and 2 minutes, zero-padded to "01:02". Seconds are dropped,
      // not rounded.
      int minutes = (int) (time % 3600.0d / 60.0d);
      String shours = String.valueOf(hours);
      String sminutes = String.valueOf(minutes);
      String shours2 = hours < 10 ? Intrinsics.stringPlus("0", Integer.valueOf(hours)) : shours;
      String sminutes2 = minutes < 10 ? Intrinsics.stringPlus("0", Integer.valueOf(minutes)) : sminutes;
      // Ascent and descent start from the same adjusted index as the time and are rounded to whole
      // metres.
      int ascent = (int) ((float) Math.rint((double) getAscent(startIndex)));
      int descent = (int) ((float) Math.rint((double) getDescent(startIndex)));
      // The distance uses `fromIndex` as passed and is rounded to three decimals of a kilometre.
      // Each value is preceded by a symbol character.
      return "\u2192\ufe0e" + (((float) Math.rint((double) (getDistanceKm(fromIndex) * 1000.0f))) / 1000.0f) + "km \u2197\ufe0e\ufe0e" + ascent + "m \u2198\ufe0e" + descent + "m \u23f1" + shours2 + ":" + sminutes2;
    }

    return "";
  }
}
