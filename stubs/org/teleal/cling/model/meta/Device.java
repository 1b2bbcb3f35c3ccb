/*
 * Stand-in for the Cling UPnP library's Device (not served by a public registry): a device with
 * its identity (unique device name) and a name to show. Devices with the same identity are equal.
 */
package org.teleal.cling.model.meta;

public class Device {
    private final String identity;
    private final String displayString;

    public Device(String identity, String displayString) {
        this.identity = identity;
        this.displayString = displayString;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDisplayString() {
        return displayString;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Device && identity.equals(((Device) other).identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }
}
