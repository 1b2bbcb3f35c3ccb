/*
 * Stand-in for the Cling UPnP library's RegistryListener (not served by a public registry): told
 * by a Registry when a device appears or goes away.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

public interface RegistryListener {

    void remoteDeviceAdded(Registry registry, Device device);

    void remoteDeviceRemoved(Registry registry, Device device);
}
