/*
 * Stand-in for the Cling UPnP library's AndroidUpnpService (not served by a public registry): what
 * the binder of the UPnP service hands to a bound client.
 */
package org.teleal.cling.android;

import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {

    /**
     * The registry of the devices known to the service.
     */
    Registry getRegistry();
}
