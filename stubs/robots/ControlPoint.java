/*
 * STAND-IN for the UPnP control point: there is no network to search here. Its cache is the set
 * of stand-in robots it has registered as UPnPDevice services. Removing a device unregisters it
 * and its children; a search registers again every robot that is missing.
 */
package robots;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;

/**
 * Stand-in control point over the stand-in robots.
 */
public class ControlPoint implements UPnPControlPoint {

	private BundleContext bc;
	private Robot[] robots;

	/**
	 * Registrations of the cached devices, by UDN.
	 */
	private Hashtable regs = new Hashtable();

	public ControlPoint(BundleContext bc, Robot[] robots) {
		this.bc = bc;
		this.robots = robots;
	}

	public synchronized void forceRemoveDeviceFromCache(String UDN) {
		ServiceRegistration reg = (ServiceRegistration) regs.remove(UDN);
		if (reg != null) {
			reg.unregister();
		}
		for (int i = 0; i < robots.length; i++) {
			if (UDN.equals(robots[i].props.get(UPnPDevice.PARENT_UDN))) {
				forceRemoveDeviceFromCache((String) robots[i].props.get(UPnPDevice.UDN));
			}
		}
	}

	public synchronized void forceSearch() {
		for (int i = 0; i < robots.length; i++) {
			String UDN = (String) robots[i].props.get(UPnPDevice.UDN);
			if (!regs.containsKey(UDN)) {
				regs.put(UDN, bc.registerService(UPnPDevice.class.getName(), robots[i], robots[i].props));
			}
		}
	}

}
