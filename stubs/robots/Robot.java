/*
 * STAND-IN for UPnP robot hardware: no UPnP device exists here. A Robot is a UPnPDevice with the
 * registration properties that the command group filters on; all() builds the robots the
 * launcher offers: two root devices and a child device. When an action changes an evented state
 * variable, the device notifies every UPnPEventListener service whose "upnp.filter" matches it.
 */
package robots;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Stand-in robot device.
 */
public class Robot implements UPnPDevice {

	private BundleContext bc;
	private RobotService[] services;

	/**
	 * Registration properties of the device.
	 */
	final Hashtable props = new Hashtable();

	public Robot(BundleContext bc, String UDN, String parentUDN, String name, String type,
			String model, RobotService[] services) {
		this.bc = bc;
		this.services = services;
		props.put(UPnPDevice.UDN, UDN);
		props.put(UPnPDevice.FRIENDLY_NAME, name);
		props.put(UPnPDevice.TYPE, type);
		props.put(UPnPDevice.MODEL_NAME, model);
		props.put(UPnPDevice.MANUFACTURER, "Stand-in Robotics");
		if (parentUDN != null) {
			props.put(UPnPDevice.PARENT_UDN, parentUDN);
		}
		String[] ids = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].device = this;
			ids[i] = services[i].getId();
		}
		props.put(UPnPService.ID, ids);
	}

	/**
	 * @return Returns the robot arm, its wrist sensor and the line follower.
	 */
	public static Robot[] all(BundleContext bc) {
		RobotService joint = new RobotService("urn:upnp-org:serviceId:Joint",
			"urn:schemas-upnp-org:service:Joint:1", new StateVar[] {
				new StateVar("Angle", Integer.class, "i4", Integer.valueOf(0), Integer.valueOf(180), true, Integer.valueOf(90)),
				new StateVar("Speed", Integer.class, "ui1", Integer.valueOf(1), Integer.valueOf(10), false, Integer.valueOf(5)),
				new StateVar("Gripped", Boolean.class, "boolean", null, null, true, Boolean.FALSE),
				new StateVar("Travel", Integer.class, "ui2", Integer.valueOf(0), Integer.valueOf(180), false, Integer.valueOf(0))
			}, new RobotAction[] {
				new RobotAction("Rotate", 2, new String[] {"Angle", "Angle", "Speed", "Speed",
						"Travel", "Travel", "Previous", "Angle"}) {
					protected Dictionary compute(Dictionary in) {
						int previous = ((Integer) service.get("Angle")).intValue();
						int angle = ((Integer) in.get("Angle")).intValue();
						service.set("Speed", in.get("Speed"));
						service.set("Angle", in.get("Angle"));
						service.set("Travel", Integer.valueOf(Math.abs(angle - previous)));
						return outputs(new Object[] {"Travel", service.get("Travel"), "Previous", Integer.valueOf(previous)});
					}
				},
				new RobotAction("Grip", 1, new String[] {"Close", "Gripped", "Changed", "Gripped"}) {
					protected Dictionary compute(Dictionary in) {
						Boolean changed = Boolean.valueOf(!in.get("Close").equals(service.get("Gripped")));
						service.set("Gripped", in.get("Close"));
						return outputs(new Object[] {"Changed", changed});
					}
				},
				new RobotAction("Home", 0, new String[] {"Travel", "Travel"}) {
					protected Dictionary compute(Dictionary in) {
						int previous = ((Integer) service.get("Angle")).intValue();
						service.set("Angle", Integer.valueOf(90));
						return outputs(new Object[] {"Travel", Integer.valueOf(Math.abs(90 - previous))});
					}
				}
			});
		RobotService sensor = new RobotService("urn:upnp-org:serviceId:Sensor",
			"urn:schemas-upnp-org:service:Sensor:1", new StateVar[] {
				new StateVar("Temperature", Integer.class, "i2", Integer.valueOf(-40), Integer.valueOf(125), true, Integer.valueOf(21)),
				new StateVar("Offset", Integer.class, "i1", Integer.valueOf(-10), Integer.valueOf(10), false, Integer.valueOf(0)),
				new StateVar("Label", String.class, "string", null, null, true, "wrist"),
				new StateVar("Length", Integer.class, "ui2", null, null, false, Integer.valueOf(5))
			}, new RobotAction[] {
				new RobotAction("Calibrate", 1, new String[] {"Offset", "Offset", "Temperature", "Temperature"}) {
					protected Dictionary compute(Dictionary in) {
						int temperature = ((Integer) service.get("Temperature")).intValue();
						service.set("Offset", in.get("Offset"));
						service.set("Temperature", Integer.valueOf(temperature + ((Integer) in.get("Offset")).intValue()));
						return outputs(new Object[] {"Temperature", service.get("Temperature")});
					}
				},
				new RobotAction("SetLabel", 1, new String[] {"Text", "Label", "Length", "Length"}) {
					protected Dictionary compute(Dictionary in) {
						service.set("Label", in.get("Text"));
						service.set("Length", Integer.valueOf(((String) in.get("Text")).length()));
						return outputs(new Object[] {"Length", service.get("Length")});
					}
				}
			});
		RobotService drive = new RobotService("urn:upnp-org:serviceId:Drive",
			"urn:schemas-upnp-org:service:Drive:1", new StateVar[] {
				new StateVar("Speed", Integer.class, "ui1", Integer.valueOf(0), Integer.valueOf(100), true, Integer.valueOf(0)),
				new StateVar("Forward", Boolean.class, "boolean", null, null, true, Boolean.TRUE),
				new StateVar("Velocity", Integer.class, "i1", Integer.valueOf(-100), Integer.valueOf(100), false, Integer.valueOf(0))
			}, new RobotAction[] {
				new RobotAction("Drive", 2, new String[] {"Speed", "Speed", "Forward", "Forward",
						"Velocity", "Velocity"}) {
					protected Dictionary compute(Dictionary in) {
						int speed = ((Integer) in.get("Speed")).intValue();
						service.set("Speed", in.get("Speed"));
						service.set("Forward", in.get("Forward"));
						service.set("Velocity", Integer.valueOf(((Boolean) in.get("Forward")).booleanValue() ? speed : -speed));
						return outputs(new Object[] {"Velocity", service.get("Velocity")});
					}
				},
				new RobotAction("Stop", 0, new String[] {"Velocity", "Velocity"}) {
					protected Dictionary compute(Dictionary in) {
						Object velocity = service.get("Velocity");
						service.set("Speed", Integer.valueOf(0));
						service.set("Velocity", Integer.valueOf(0));
						return outputs(new Object[] {"Velocity", velocity});
					}
				}
			});
		return new Robot[] {
			new Robot(bc, "uuid:robot-arm-1", null, "Robot Arm", "urn:schemas-upnp-org:device:RobotArm:1",
				"Arm 6", new RobotService[] {joint}),
			new Robot(bc, "uuid:robot-arm-1-wrist", "uuid:robot-arm-1", "Wrist Sensor",
				"urn:schemas-upnp-org:device:Sensor:1", "Wrist 2", new RobotService[] {sensor}),
			new Robot(bc, "uuid:line-bot-2", null, "Line Follower", "urn:schemas-upnp-org:device:LineFollower:1",
				"Line 3", new RobotService[] {drive})
		};
	}

	/**
	 * @return Returns a table of the given pairs of name and value.
	 */
	static Dictionary outputs(Object[] pairs) {
		Hashtable out = new Hashtable();
		for (int i = 0; i < pairs.length; i += 2) {
			out.put(pairs[i], pairs[i + 1]);
		}
		return out;
	}

	/**
	 * Sends the changed variables of the service to the listeners whose filter matches.
	 */
	void notifyListeners(RobotService service, Dictionary changes) {
		Hashtable source = new Hashtable();
		source.put(UPnPDevice.UDN, props.get(UPnPDevice.UDN));
		source.put(UPnPDevice.TYPE, props.get(UPnPDevice.TYPE));
		source.put(UPnPService.ID, service.getId());
		source.put(UPnPService.TYPE, service.getType());
		ServiceReference[] refs = null;
		try {
			refs = bc.getServiceReferences(UPnPEventListener.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e.getMessage());
		}
		for (int i = 0; refs != null && i < refs.length; i++) {
			Filter filter = (Filter) refs[i].getProperty(UPnPEventListener.UPNP_FILTER);
			UPnPEventListener listener = (UPnPEventListener) bc.getService(refs[i]);
			if (listener != null && (filter == null || filter.match(source))) {
				listener.notifyUPnPEvent((String) props.get(UPnPDevice.UDN), service.getId(), changes);
			}
			bc.ungetService(refs[i]);
		}
	}

	public UPnPService getService(String serviceId) {
		for (int i = 0; i < services.length; i++) {
			if (services[i].getId().equals(serviceId)) {
				return services[i];
			}
		}
		return null;
	}

	public UPnPService[] getServices() {
		return services;
	}

	public UPnPIcon[] getIcons(String locale) {
		return null;
	}

	/**
	 * This ignores the locale and returns the registration properties, whereas the OSGi UPnPDevice
	 * contract returns the property values localized for the given locale.
	 */
	public Dictionary getDescriptions(String locale) {
		return props;
	}

}
