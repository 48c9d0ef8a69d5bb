/*
 * Reads the last fix each location provider already holds and returns the best one, requesting no
 * update. Fixes no older than minTime count as current, and among them the smallest accuracy
 * radius wins; if none is current, the newest older fix is returned. minDistance never rejects a
 * fix and only adds a log line when the chosen fix is coarser.
 */
package de.evrizo.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.evrizo.utils.Logger;

import java.util.List;

/**
 * Picks the best of the last known locations of all location providers (LocationManager). It
 * reads only the fixes the providers already hold and requests no update.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    private final LocationManager locationManager;

    public LegacyLastLocationFinder(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        if (locationManager == null) {
            return null;
        }
        // Fixes timed at or after this instant are current: with now 100000 and minTime 60000 it
        // is 40000, so a fix from 45000 is current and one from 39999 is old.
        long oldestCurrentTime = System.currentTimeMillis() - minTime;

        Location bestCurrent = null;
        Location newestOld = null;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // no permission for this provider; the others may still answer
                Logger.w("No permission for location provider " + provider);
                continue;
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (location == null) {
                continue;
            }
            if (location.getTime() >= oldestCurrentTime) {
                if (bestCurrent == null || location.getAccuracy() < bestCurrent.getAccuracy()) {
                    bestCurrent = location;
                }
            } else if (newestOld == null || location.getTime() > newestOld.getTime()) {
                newestOld = location;
            }
        }
        // Any current fix beats an old one, even a less accurate one.
        Location best = bestCurrent != null ? bestCurrent : newestOld;
        if (best != null && best.getAccuracy() > minDistance) {
            Logger.v("Best last location is less accurate than " + minDistance + " m: " + best.getAccuracy() + " m");
        }
        return best;
    }
}
