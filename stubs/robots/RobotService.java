/*
 * STAND-IN for a UPnP device's service: no UPnP hardware exists here. It holds the state
 * variables and actions of one service, and collects the changes of evented variables that an
 * action makes so that its device can send them to the event listeners.
 */
package robots;

import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Service of a stand-in robot device.
 */
public class RobotService implements UPnPService {

	private String id;
	private String type;
	private StateVar[] vars;
	private RobotAction[] actions;

	/**
	 * The device that sends this service's events; set when the device is built.
	 */
	Robot device;

	/**
	 * Evented variables changed by the running action, by name.
	 */
	private Hashtable changes = new Hashtable();

	public RobotService(String id, String type, StateVar[] vars, RobotAction[] actions) {
		this.id = id;
		this.type = type;
		this.vars = vars;
		this.actions = actions;
		for (int i = 0; i < actions.length; i++) {
			actions[i].service = this;
		}
	}

	/**
	 * @return Returns the current value of the named state variable.
	 */
	public Object get(String varName) {
		return ((StateVar) getStateVariable(varName)).value;
	}

	/**
	 * Changes the named state variable; a changed evented variable is sent by sendEvents.
	 */
	public void set(String varName, Object value) {
		StateVar var = (StateVar) getStateVariable(varName);
		if (var.sendsEvents() && !value.equals(var.value)) {
			changes.put(varName, value);
		}
		var.value = value;
	}

	/**
	 * Sends the collected changes to the device's event listeners.
	 */
	void sendEvents() {
		if (!changes.isEmpty()) {
			device.notifyListeners(this, changes);
			changes = new Hashtable();
		}
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return "1";
	}

	public UPnPAction getAction(String name) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getName().equals(name)) {
				return actions[i];
			}
		}
		return null;
	}

	public UPnPAction[] getActions() {
		return actions;
	}

	public UPnPStateVariable[] getStateVariables() {
		return vars;
	}

	public UPnPStateVariable getStateVariable(String name) {
		for (int i = 0; i < vars.length; i++) {
			if (vars[i].getName().equals(name)) {
				return vars[i];
			}
		}
		return null;
	}

}
