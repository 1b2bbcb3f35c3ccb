/*
 * Links the bound UPnP service to the registry listener. On connect the binder is cast to
 * AndroidUpnpService and kept, and the listener is added to its registry. On disconnect the
 * listener is removed from that same registry and the reference is set to null. Any service passed
 * to the constructor is overwritten on connection.
 */
package com.telvovia.stbemu.services.upnp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telvovia.stbemu.logger.AbstractLogger;

import org.teleal.cling.android.AndroidUpnpService;

/**
 * Connection to BrowserUpnpService: while bound, the registry listener is registered with the
 * service's device registry.
 */
public class UPnpServiceConnection implements ServiceConnection {
	private static final AbstractLogger logger = AbstractLogger.createLogger(UPnpServiceConnection.class);

	private AndroidUpnpService upnpService;
	private final BrowseRegistryListener registryListener;

	public UPnpServiceConnection(AndroidUpnpService upnpService, BrowseRegistryListener registryListener) {
		this.upnpService = upnpService;
		this.registryListener = registryListener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		upnpService = (AndroidUpnpService) service;
		upnpService.getRegistry().addListener(registryListener);
		logger.debug("UPnP service connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The listener is removed before the field is cleared, while the registry is still
		// reachable.
		upnpService.getRegistry().removeListener(registryListener);
		upnpService = null;
		logger.debug("UPnP service disconnected");
	}
}
