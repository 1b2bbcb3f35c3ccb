/*
 * Stand-in for the Cling UPnP library's AndroidUpnpServiceImpl (not served by a public registry):
 * an Android service holding a device registry, handed to bound clients through its binder. It
 * does no network discovery; devices reach the registry through Registry.addDevice.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    protected final Registry registry = new Registry();
    protected final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The binder a client receives in ServiceConnection.onServiceConnected.
     */
    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }
    }
}
