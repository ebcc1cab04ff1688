/*
 * Shared controller that binds to LocationUpdatesService, receives its location broadcasts through
 * LocalBroadcastManager and hands each accepted fix to registered delegates.
 * Companion.getInstance(activity) supplies the Activity, and bindService starts the asynchronous
 * bind. The first addDelegate starts updates. LocationReceiver passes each broadcast location to
 * onLocationChanged, which drops near-duplicate fixes and then calls extra delegates before main
 * ones. Removing the last main delegate stops updates; extra delegates never start or stop them.
 */
package app.map;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import app.db.Track;

import com.ralsaria.mapslibrary.LocationUpdatesService;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocationController implements Cloneable {
   public static final Companion companion = new Companion((DefaultConstructorMarker)null);
   private static LocationController instance;
   /**
    * Set true in onServiceConnected, even when getService returned null. It is cleared on
    * disconnect or by unbindService, which reads it.
    */
   private boolean bound;
   /**
    * True between startUpdates and stopUpdates; onServiceConnected also reads it.
    */
   private boolean started;
   /**
    * Must be set through setContext or Companion.getInstance(activity) before updates start or the
    * service connects. Those paths call getContext, which throws while this is null.
    */
   public Activity context;
   /**
    * Last accepted fix, or a seed from setInitialLocation; the duplicate check compares against
    * it.
    */
   private Location lastLocation;
   private Track recordingTrack;
   /**
    * Taken from the latest addDelegate call and passed to requestLocationUpdates.
    */
   private boolean useForeground;
   private LocationUpdatesService service;
   /**
    * Main delegates: their count decides when updates start and stop. Both lists ignore duplicate
    * adds.
    */
   private final ArrayList<LocationController.LocationDelegate> delegates = new ArrayList();
   private final ArrayList<LocationController.LocationDelegate> extraDelegates = new ArrayList();
   private final LocationController.LocationReceiver receiver;
   private final ServiceConnection connection;

   /**
    * receiver and connection are created once, so the same instances reach register/unregister and
    * bind/unbind. Android only unregisters or unbinds the exact instance it was given.
    */
   private LocationController() {
      this.receiver = new LocationController.LocationReceiver();
      this.connection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(service, "service");
            // Works only when the binder is LocationUpdatesService's LocalBinder; any other
            // IBinder throws ClassCastException here.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder)service;
            LocationController.this.service = binder.getService();
            if (LocationController.this.service != null) {
               LocationUpdatesService boundService = LocationController.this.service;
               Intrinsics.checkNotNull(boundService);
               Context context = boundService;
               // The notification intent opens the class of the current context Activity, and this
               // throws if no Activity has been set.
               Class cls = LocationController.this.getContext().getClass();
               Intent intent = new Intent(context, cls);
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               // With request code 0 and FLAG_UPDATE_CURRENT, a later connect updates the matching
               // PendingIntent instead of making another.
               PendingIntent activityPendingIntent = PendingIntent.getActivity(LocationController.this.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               boundService = LocationController.this.service;
               Intrinsics.checkNotNull(boundService);
               Intrinsics.checkNotNullExpressionValue(activityPendingIntent, "activityPendingIntent");
               boundService.setPendingIntent(activityPendingIntent);
               // updates started before the bind completed are requested now
               if (LocationController.this.started) boundService.requestLocationUpdates(LocationController.this.useForeground);
            }

            LocationController.this.bound = true;
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            Intrinsics.checkNotNullParameter(name, "name");
            // started is left unchanged, so a later reconnect requests updates again if they were
            // running.
            LocationController.this.service = null;
            LocationController.this.bound = false;
         }
      };
   }

   public LocationController(DefaultConstructorMarker constructorMarker) {
      this();
   }

   /**
    * Raw read of the static field; null until Companion.getInstance creates the controller.
    */
   public static final LocationController getInstance() {
      return instance;
   }

   public static final LocationUpdatesService getService(LocationController controller) {
      return controller.service;
   }

   public static final void setInstance(LocationController controller) {
      instance = controller;
   }

   public static final void setBound(LocationController controller, boolean bound) {
      controller.bound = bound;
   }

   public static final void setService(LocationController controller, LocationUpdatesService service) {
      controller.service = service;
   }

   /**
    * started is set only after startUpdates returns. If getContext throws inside it, the flag
    * stays false and the next addDelegate tries again.
    */
   private final void startIfNeeded() {
      if (!this.started) {
         this.startUpdates();
         this.started = true;
      }

   }

   private final void stopIfNeeded() {
      if (this.started) {
         this.stopUpdates();
         this.started = false;
      }

   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
   }

   public final Activity getContext() {
      // Throws UninitializedPropertyAccessException while context is null, rather than returning
      // null.
      Activity context = this.context;
      if (context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("context");
      }

      return context;
   }

   public final Track getRecordingTrack() {
      return this.recordingTrack;
   }

   public final boolean isStarted() {
      return this.started;
   }

   /**
    * The connection completes later. Until then service is null and bound is false, so an
    * unbindService called before the connect does nothing.
    */
   public final void bindService(Context ctx) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      // BIND_AUTO_CREATE creates the service if it is not running.
      ctx.bindService(new Intent(ctx, LocationUpdatesService.class), this.connection, Context.BIND_AUTO_CREATE);
   }

   public final void unbindService(Context ctx) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      // Guarded by bound because Android throws IllegalArgumentException when unbinding a
      // connection that is not bound.
      if (this.bound) {
         ctx.unbindService(this.connection);
         this.bound = false;
      }

   }

   public final void onLocationChanged(Location location) {
      Intrinsics.checkNotNullParameter(location, "location");
      LogKt.logSilentC(this, LocationChangedLog.INSTANCE);
      // Example: with the previous fix at 10,000 ms, a fix at 10,300 differs by 300 and is
      // dropped, while one at 10,500 is accepted. Because the difference is absolute, a fix 500 ms
      // or more older than the last is also accepted and replaces it.
      Location previous = this.lastLocation;
      // fixes arriving within 500 ms of the previous one are treated as duplicates
      if (previous == null || Math.abs(previous.getTime() - location.getTime()) >= 500L) {
         this.lastLocation = location;
         // An empty list gives lastIndex -1 and skips the loop. Extra delegates are always called
         // before the main ones.
         int lastIndex = this.extraDelegates.size() - 1;
         if (0 <= lastIndex) {
            int index = 0;

            while(true) {
               this.extraDelegates.get(index).onLocationChanged(this.lastLocation);
               if (index == lastIndex) {
                  break;
               }

               ++index;
            }
         }

         lastIndex = this.delegates.size() - 1;
         if (lastIndex >= 0) {
            int index = 0;

            while(true) {
               this.delegates.get(index).onLocationChanged(this.lastLocation);
               if (index == lastIndex) {
                  break;
               }

               ++index;
            }
         }
      } else {
         LogKt.logSilentC(this, SameTimeLog.INSTANCE);
      }

   }

   public final void setContext(Activity context) {
      Intrinsics.checkNotNullParameter(context, "<set-?>");
      this.context = context;
   }

   /**
    * Seeds lastLocation only when no fix exists yet, without notifying delegates. The seed then
    * takes part in the 500 ms duplicate check.
    */
   public final void setInitialLocation(Location location) {
      if (this.lastLocation == null) {
         this.lastLocation = location;
      }

   }

   public final void setRecordingTrack(Track recordingTrack) {
      this.recordingTrack = recordingTrack;
   }

   /**
    * If the service is not bound yet, only the receiver is registered; the updates are requested
    * when the service connects.
    */
   protected final void startUpdates() {
      LogKt.logSilentC(this, UpdatesStartedLog.INSTANCE);
      Activity activity = this.getContext();
      Intrinsics.checkNotNull(activity);
      // Only local broadcasts whose action equals this exact string reach the receiver;
      // stopUpdates unregisters the same instance.
      LocalBroadcastManager.getInstance(activity).registerReceiver(this.receiver, new IntentFilter("com.example.mapslibrary.locationupdatesforegroundservice.broadcast"));
      LocationUpdatesService service = this.service;
      if (service != null) {
         service.requestLocationUpdates(this.useForeground);
      }

   }

   /**
    * Asks the service, if bound, to stop before unregistering the receiver; getContext throws here
    * if no Activity was set.
    */
   protected final void stopUpdates() {
      LocationUpdatesService service = this.service;
      if (service != null) {
         service.removeLocationUpdates();
      }

      Activity activity = this.getContext();
      Intrinsics.checkNotNull(activity);
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.receiver);
      LogKt.logSilentC(this, UpdatesStoppedLog.INSTANCE);
   }

   /**
    * useForeground is overwritten even when the delegate was already present. If updates are
    * running, the new value reaches the service only when updates restart or the service
    * reconnects.
    */
   public final void addDelegate(LocationController.LocationDelegate delegate, boolean withForegroundService) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      if (!this.delegates.contains(delegate)) {
         this.delegates.add(delegate);
      }

      this.useForeground = withForegroundService;
      this.startIfNeeded();
   }

   /**
    * Does not start updates; an extra delegate hears fixes only while at least one main delegate
    * keeps them running.
    */
   public final void addExtraDelegate(LocationController.LocationDelegate delegate) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      if (!this.extraDelegates.contains(delegate)) {
         this.extraDelegates.add(delegate);
      }

   }

   public final void removeDelegate(LocationController.LocationDelegate delegate) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      this.delegates.remove(delegate);
      // Fires whenever the list ends up empty, even if the delegate was never added; stopIfNeeded
      // ignores it when updates are not running.
      if (this.delegates.size() == 0) {
         this.stopIfNeeded();
      }

   }

   public final void removeExtraDelegate(LocationController.LocationDelegate delegate) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      this.extraDelegates.remove(delegate);
   }

   private final class LocationReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(intent, "intent");
         // Broadcasts without a Location under this key are ignored.
         Location location = intent.getParcelableExtra("com.example.mapslibrary.locationupdatesforegroundservice.location");
         if (location != null) {
            LocationController.this.onLocationChanged(location);
         }

      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }

      /**
       * Creates the controller on the first call and logs each creation at error level through
       * NewInstanceLog.
       */
      public final LocationController getInstance() {
         if (LocationController.getInstance() == null) {
            LocationController.setInstance(new LocationController((DefaultConstructorMarker)null));
            LogKt.logError(this, NewInstanceLog.INSTANCE);
         }

         LocationController controller = LocationController.getInstance();
         if (controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
         }

         return controller;
      }

      /**
       * Each call replaces the context with the given Activity, so the latest caller's Activity
       * serves the notification intent and the broadcast manager.
       */
      public final LocationController getInstance(Activity activity) {
         Intrinsics.checkNotNullParameter(activity, "activity");
         LocationController.setInstance(this.getInstance());
         LocationController controller = LocationController.getInstance();
         if (controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
         }

         controller.setContext(activity);
         controller = LocationController.getInstance();
         if (controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
         }

         return controller;
      }
   }

   public interface LocationDelegate {
      void onLocationChanged(Location location);
   }
}
