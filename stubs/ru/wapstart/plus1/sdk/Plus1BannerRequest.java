/*
 * STAND-IN for ru.wapstart.plus1.sdk.Plus1BannerRequest of the WapStart Plus1 ad SDK, which no
 * registry serves: the targeting of a banner request. Plain stand-in: it is sent nowhere, so its
 * values are ignored.
 */
package ru.wapstart.plus1.sdk;

import android.location.Location;

public class Plus1BannerRequest {

    public enum Gender {
        Male,
        Female
    }

    public static Plus1BannerRequest create() {
        return new Plus1BannerRequest();
    }

    public Plus1BannerRequest setApplicationId(int applicationId) {
        return this;
    }

    public Plus1BannerRequest setGender(Gender gender) {
        return this;
    }

    public Plus1BannerRequest setAge(long age) {
        return this;
    }

    public Plus1BannerRequest setLocation(Location location) {
        return this;
    }
}
