/*
 * STAND-IN for com.google.android.vending.licensing.ILicensingService, the interface of the
 * Google Play licensing service (License Verification Library, built from
 * ILicensingService.aidl), which no registry serves. It holds only what
 * de.evrizo.inappbilling.ImplusLicenseChecker calls: Stub.asInterface and checkLicense.
 *
 * It stands in for the licence server and always refuses: every check is answered
 * NOT_LICENSED (0x1) with no signed data and no signature.
 */
package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {

    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {

        /**
         * @return null for null; for any binder, the stand-in's refusing service
         */
        public static ILicensingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return new Refusing(obj);
        }
    }

    /** The stand-in for the licence server: it never licenses. */
    class Refusing implements ILicensingService {

        private static final int NOT_LICENSED = 0x1;

        private final IBinder binder;

        Refusing(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
                throws RemoteException {
            listener.verifyLicense(NOT_LICENSED, null, null);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }
}
