/*
 * STAND-IN for a UPnP device's state variable: no UPnP hardware exists here. It holds the current
 * value that the stand-in actions read and change, its Java and UPnP types, bounds and whether a
 * change is evented.
 */
package robots;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * State variable of a stand-in robot service.
 */
public class StateVar implements UPnPStateVariable {

	private String name;
	private Class javaType;
	private String upnpType;
	private Number min;
	private Number max;
	private boolean evented;

	/**
	 * Current value of the variable.
	 */
	Object value;

	public StateVar(String name, Class javaType, String upnpType, Number min, Number max,
			boolean evented, Object value) {
		this.name = name;
		this.javaType = javaType;
		this.upnpType = upnpType;
		this.min = min;
		this.max = max;
		this.evented = evented;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Class getJavaDataType() {
		return javaType;
	}

	public String getUPnPDataType() {
		return upnpType;
	}

	public Object getDefaultValue() {
		return null;
	}

	public String[] getAllowedValues() {
		return null;
	}

	public Number getMinimum() {
		return min;
	}

	public Number getMaximum() {
		return max;
	}

	public Number getStep() {
		return null;
	}

	public boolean sendsEvents() {
		return evented;
	}

}
