/*
 * STAND-IN for com.android.vending.billing.IInAppBillingService, the interface of the Google Play
 * store's in-app billing service (API version 3), which apps build from the store's
 * IInAppBillingService.aidl and which no registry serves. It holds only the calls that
 * de.evrizo.inappbilling.v3.BillingHelperV3 makes.
 *
 * It always answers unpaid: Stub.asInterface gives a service that owns nothing for the app
 * (getPurchases: RESPONSE_CODE 0 and empty lists), supports no billing type (isBillingSupported:
 * 3, BILLING_UNAVAILABLE) and sells nothing (getBuyIntent: RESPONSE_CODE 3 and no BUY_INTENT).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub {

        /**
         * @return null for null; for any binder, the stand-in's unpaid answers
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return new Unpaid(obj);
        }
    }

    /** The answers of the stand-in for the store's service. */
    class Unpaid implements IInAppBillingService {

        private static final int BILLING_RESPONSE_RESULT_OK = 0;
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        private final IBinder binder;

        Unpaid(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }
}
