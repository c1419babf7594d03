/*
 * Starts and stops the UPnP console command group. On start it builds one DeviceFinder from the
 * bundle context, wraps it in a Commands object and registers that object as a PluggableCommands
 * service tagged with the group name and help text. On stop it undoes both steps in reverse order.
 */
package com.zalnoren.mbs.impl.services.upnp.commands;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Console shell commands groups activator.
 */
public class Activator implements BundleActivator {

	/**
	 * Registration of the PluggableCommands service.
	 */
	private ServiceRegistration reg;
	
	/**
	 * Bundle context.
	 */
	private BundleContext bc;

	/** 
	 * DeviceFinder instance.
	 */
	private DeviceFinder df;
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		this.bc = context;
		df = new DeviceFinder(this.bc);
		Commands commands = new Commands(df);
		// Capacity 3 with load factor 1 holds the two properties below without rehashing.
		Dictionary props = new Hashtable(3, 1);
		props.put("group", commands.getGroupName());
		props.put("description", commands.getGroupHelpMessage());
		this.reg = this.bc.registerService(PluggableCommands.class.getName(), commands, props);
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) {
		// Unregistering first stops the shell from dispatching commands to Commands before its
		// DeviceFinder is cleaned; both fields are nulled, so a second stop does nothing.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		if (df != null) {
			df.clean();
			df = null;
		}
	}
	
}
