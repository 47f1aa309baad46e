/*
 * Runs a foreground service that takes a GPS fix about every second and updates the static moving
 * flag from the reported speed. The flag changes only when the speed crosses one of two separated
 * thresholds. start() returns early when the service is already running, when fine location
 * permission is missing, or when Store.movingOk(c) is true. onCreate posts the low-importance
 * notification that a foreground service requires before it registers for updates, and it stops
 * itself if either step throws. onDestroy clears both flags and unregisters the listener.
 */
package com.ixsavel.auto;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Следи дали колата е в движение по GPS скоростта.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Set to true only after updates are registered in onCreate, and set back to false in
     * onDestroy.
     */
    public static volatile boolean running;
    /**
     * Keeps its last value between fixes and is reset to false when the service is destroyed.
     */
    public static volatile boolean moving;   // последно известно състояние

    public static boolean hasPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void start(Context c) {
        if (running || !hasPermission(c)) return;
        if (Store.movingOk(c)) return;
        // Any failure to start is swallowed, so callers go on as if nothing happened and running
        // stays false.
        try { c.startForegroundService(new Intent(c, LocationService.class)); }
        catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, LocationService.class)); }
        catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();

        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel("mtg", "MarinAuto",
                NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
        Notification n = new Notification.Builder(this, "mtg")
                .setSmallIcon(R.drawable.ic_home)
                .setContentTitle("MarinAuto")
                .setContentText("Следи дали колата е в движение")
                .build();

        try {
            startForeground(1, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            LocationManager lm = getSystemService(LocationManager.class);
            // A minimum distance of 0 m means fixes keep arriving while the car stands still,
            // which is what lets moving drop back to false.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            running = true;
        } catch (Exception e) {
            // If this fails, for example when permission was revoked, the service ends and running
            // is never set.
            stopSelf();
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }

    @Override public void onLocationChanged(Location loc) {
        // A fix without speed leaves the state unchanged.
        if (!loc.hasSpeed()) return;
        float v = loc.getSpeed();                               // m/s

        // For example, at 2.0 m/s a car already moving stays moving, while a reading of 0.8 m/s
        // marks it stopped.
        if (v > 2.5f) moving = true;         // над ~9 км/ч = в движение
        else if (v < 1.0f) moving = false;   // под ~3.6 км/ч = спрял
        // между двата прага състоянието не се променя
    }

    @Override public void onDestroy() {
        running = false;
        moving = false;
        // This sits in a try because onCreate may have failed before the listener was registered.
        try { getSystemService(LocationManager.class).removeUpdates(this); }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public void onProviderEnabled(String p) {}

    @Override public void onProviderDisabled(String p) {}
}
