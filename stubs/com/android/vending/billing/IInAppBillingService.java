/*
 * Stand-in for Google Play's in-app billing AIDL interface (IInAppBillingService). A billing
 * service is not rebuilt: the interface has no purchase methods, so the app never sees a purchase
 * and stays unpaid.
 */
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends android.os.Binder implements IInAppBillingService {

        /**
         * A proxy for the bound binder (its asBinder), or null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return new IInAppBillingService() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
