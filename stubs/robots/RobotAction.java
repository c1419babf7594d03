/*
 * STAND-IN for a UPnP device's action: no UPnP hardware exists here. invoke checks that every
 * input argument is given with the type and within the bounds of its state variable, lets the
 * action compute its outputs from the input and the service's state, and then has the service
 * send an event for the evented variables that changed.
 */
package robots;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Action of a stand-in robot service.
 */
public abstract class RobotAction implements UPnPAction {

	private String name;
	private String[] inputs;
	private String[] outputs;

	/**
	 * Argument name to state variable name.
	 */
	private Hashtable argVars = new Hashtable();

	/**
	 * The service whose state the action reads and changes.
	 */
	protected RobotService service;

	/**
	 * @param arguments - pairs of argument name and state variable name, inputs first.
	 */
	public RobotAction(String name, int inputCount, String[] arguments) {
		this.name = name;
		inputs = new String[inputCount];
		outputs = new String[arguments.length / 2 - inputCount];
		for (int i = 0; i < arguments.length / 2; i++) {
			argVars.put(arguments[2 * i], arguments[2 * i + 1]);
			if (i < inputCount) {
				inputs[i] = arguments[2 * i];
			} else {
				outputs[i - inputCount] = arguments[2 * i];
			}
		}
	}

	/**
	 * Computes the output arguments from the checked input.
	 */
	protected abstract Dictionary compute(Dictionary in);

	public String getName() {
		return name;
	}

	public String getReturnArgumentName() {
		return null;
	}

	public String[] getInputArgumentNames() {
		return inputs.length == 0 ? null : inputs;
	}

	public String[] getOutputArgumentNames() {
		return outputs.length == 0 ? null : outputs;
	}

	public UPnPStateVariable getStateVariable(String argumentName) {
		return service.getStateVariable((String) argVars.get(argumentName));
	}

	public Dictionary invoke(Dictionary args) throws Exception {
		for (int i = 0; i < inputs.length; i++) {
			Object value = args == null ? null : args.get(inputs[i]);
			UPnPStateVariable var = getStateVariable(inputs[i]);
			if (!var.getJavaDataType().isInstance(value)) {
				throw new IllegalArgumentException("Argument " + inputs[i] + " needs a "
						+ var.getJavaDataType().getName());
			}
			if (var.getMinimum() != null && (((Number) value).doubleValue() < var.getMinimum().doubleValue()
					|| ((Number) value).doubleValue() > var.getMaximum().doubleValue())) {
				throw new IllegalArgumentException("Argument " + inputs[i] + " must be from "
						+ var.getMinimum() + " to " + var.getMaximum());
			}
		}
		synchronized (service) {
			Dictionary out = compute(args);
			service.sendEvents();
			return out;
		}
	}

}
