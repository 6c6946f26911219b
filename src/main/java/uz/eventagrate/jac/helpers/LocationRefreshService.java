/*
 * Keeps the logged-in Parse user's stored location current while the service runs. onCreate gets
 * the LocationManager. Each start command registers one shared listener for GPS and network
 * updates, but only if a user is logged in. onDestroy unregisters that listener. On each fix the
 * listener writes a geo point to the user's Location field and saves it in the background, but
 * only while the user's AllowsLocation flag is true.
 */
package uz.eventagrate.jac.helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

public class LocationRefreshService extends Service {

    private LocationManager locationManager;

    private boolean isAllowed = false;

    /**
     * Returns null, so clients cannot bind; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both providers share this one listener instance, so the single removeUpdates call in
     * onDestroy stops GPS and network updates alike.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            
            ParseUser user = ParseUser.getCurrentUser();
            // The flag is read on every fix rather than once at start, so clearing it stops
            // further writes without restarting the service.
            if(user != null && user.getBoolean("AllowsLocation")){
                // check is allowed or not
                user.put("Location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
                user.saveInBackground();
                Log.i("JAC", "Location changed in service");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationRefreshService() {
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onStartCommand, so locationManager is set before startRefresh
        // and onDestroy use it.
        super.onCreate();
        //Initialize location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("JAC", "Location service start");
        startRefresh();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startRefresh() {
        ParseUser user = ParseUser.getCurrentUser();

        // With no logged-in user nothing is registered, and another start command is needed before
        // any updates begin.
        if(user != null){
            //Request GPS and network location updates every ten seconds
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 100, locationListener);
            // In both calls 100 is the minimum distance in metres between updates.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 100, locationListener);

            isAllowed = user.getBoolean("AllowsLocation");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("JAC", "Location service destroed");

        //Stop location updates when the service is destroyed
        locationManager.removeUpdates(locationListener);
    }
}
