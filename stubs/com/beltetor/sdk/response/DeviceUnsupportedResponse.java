/*
 * STAND-IN for com.beltetor.sdk.response.DeviceUnsupportedResponse of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * The store does not support the device. The stand-in never sends it.
 */
package com.beltetor.sdk.response;

import java.util.Map;

public class DeviceUnsupportedResponse {

    private final Map<String, String> deviceMetadata;

    private DeviceUnsupportedResponse(Map<String, String> deviceMetadata) {
        this.deviceMetadata = deviceMetadata;
    }

    public Map<String, String> getDeviceMetadata() {
        return deviceMetadata;
    }
}
