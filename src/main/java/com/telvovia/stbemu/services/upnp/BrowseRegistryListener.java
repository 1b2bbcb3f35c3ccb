/*
 * Keeps a list of remote UPnP devices in step with the registry's add and remove callbacks. Each
 * callback logs at once but posts the list change to the activity's UI thread, so the list is only
 * mutated there. getDevices returns that live list, not a copy.
 */
package com.telvovia.stbemu.services.upnp;

import com.telvovia.stbemu.STB;
import com.telvovia.stbemu.logger.AbstractLogger;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the UPnP devices the registry reports. The list is changed on the activity's UI
 * thread only, so it is read there.
 */
public class BrowseRegistryListener implements RegistryListener {
	private static final AbstractLogger logger = AbstractLogger.createLogger(BrowseRegistryListener.class);

	private final STB activity;
	private final List<Device> devices = new ArrayList<>();

	public BrowseRegistryListener(STB activity) {
		this.activity = activity;
	}

	@Override
	public void remoteDeviceAdded(Registry registry, final Device device) {
		logger.debug("UPnP device added: " + device.getDisplayString());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				devices.add(device);
			}
		});
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, final Device device) {
		logger.debug("UPnP device removed: " + device.getDisplayString());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ArrayList.remove matches by equals, so removing a device that never reached the
				// list leaves it unchanged.
				devices.remove(device);
			}
		});
	}

	public List<Device> getDevices() {
		return devices;
	}
}
