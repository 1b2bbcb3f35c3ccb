/*
 * Stand-in for the Cling UPnP library's Registry (not served by a public registry): keeps the
 * known devices by identity and tells its listeners when one is added or removed.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are told only about a device whose identity is new.
     */
    public synchronized void addDevice(Device device) {
        if (devices.put(device.getIdentity(), device) == null) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceAdded(this, device);
            }
        }
    }

    /**
     * Returns false, telling no listener, when the device was not known.
     */
    public synchronized boolean removeDevice(Device device) {
        Device removed = devices.remove(device.getIdentity());
        if (removed != null) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceRemoved(this, removed);
            }
        }
        return removed != null;
    }
}
