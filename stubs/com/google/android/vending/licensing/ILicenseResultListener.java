/*
 * STAND-IN for com.google.android.vending.licensing.ILicenseResultListener, the callback
 * interface of the Google Play licensing service (License Verification Library, built from
 * ILicenseResultListener.aidl), which no registry serves. ImplusLicenseChecker's ResultListener
 * extends its Stub; ILicensingService hands the (always refusing) answer to verifyLicense.
 */
package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface {

    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
