package de.evrizo.utils.location;

import android.location.Location;

/**
 * Finds the best location fix the device already has, without waiting for a new one.
 */
public interface ILastLocationFinder {

    /**
     * @param minDistance the accuracy in metres the caller would like
     * @param minTime     the age in milliseconds up to which a fix counts as current
     * @return the most accurate current fix; if no fix is current, the newest one; null if the
     *         device has no fix at all
     */
    Location getLastBestLocation(int minDistance, long minTime);
}
