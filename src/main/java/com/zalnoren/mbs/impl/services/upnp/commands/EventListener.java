/*
 * Prints UPnP events to a console stream as they arrive. Each notification writes a header with
 * the device and service ids, then prints the variables and their values as a table through
 * Commands.printInfo. The public name field carries a label set by whoever creates the listener.
 */
package com.zalnoren.mbs.impl.services.upnp.commands;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPEventListener;

public class EventListener implements UPnPEventListener {
	
	
	private PrintStream writer;
	/**
	 * Per-instance lock, so two events delivered to the same listener at once do not interleave
	 * their lines.
	 */
	private Object lock = new Object();
	
	/**
	 * Name of the listener. Contains info about watched UPnP object.
	 */
	public String name;
	
	/*
	 * Construct EventListener.
	 */
	public EventListener(PrintStream writer, String lName) {
		name = lName;
		this.writer = writer;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.upnp.UPnPEventListener#notifyUPnPEvent(java.lang.String, java.lang.String, java.util.Dictionary)
	 */
	public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {
			synchronized(lock) {
				writer.println();
				writer.print("New Event: \n" + "Device: " + deviceId + "\n" + "Service: " + serviceId + "\n");
				Enumeration keys = events.keys();
				// Format additional event info to hashtable.
				Hashtable result = new Hashtable();
				while (keys.hasMoreElements()) {
					String ssvName = (String)keys.nextElement();
					Object value = events.get(ssvName);
					// The label is folded into the key so the printed table reads as name and
					// value pairs; printInfo converts each value with toString, and an empty
					// events table prints "Event provided no info." instead.
					result.put("Variable: " + ssvName + "    Value: ", value);				
				}
				Commands.printInfo(writer, result, "Event provided no info.");
			}
	}

}
