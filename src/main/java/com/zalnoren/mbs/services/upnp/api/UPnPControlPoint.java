/*
 * The control point service that the upnp command group drives: it keeps a cache of the devices
 * found on the network and can be told to forget one or to search again.
 */
package com.zalnoren.mbs.services.upnp.api;

/**
 * UPnP Control Point service interface.
 */
public interface UPnPControlPoint {

	/**
	 * Processes the device with the given UDN as expired, so it leaves the control point's cache.
	 * @param UDN - unique device name of the device.
	 */
	public void forceRemoveDeviceFromCache(String UDN);

	/**
	 * Initiates a new M-SEARCH requests sequence; the devices found are registered again.
	 */
	public void forceSearch();

}
