package com.telvovia.stbemu.services.upnp;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * The UPnP service the main activity binds to browse media servers of the network.
 */
public class BrowserUpnpService extends AndroidUpnpServiceImpl {
}
