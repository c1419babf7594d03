/*
 * Keeps a browsing context over the UPnPDevice services in the OSGi registry for a set of
 * shell-style commands. Device lookups fill serviceRefs, and later calls pick entries from it by
 * one-based index. Selecting a device replaces that batch with the device's children and makes it
 * the current device. Services, actions and state variables are resolved in stages, each filling
 * an array the next index-based call reads, so the order is: list services, useService, then
 * getActions or getStateVars, then getActionInfo or invokeAction. Event listeners are registered
 * as UPnPEventListener services under small integer IDs. setWriter must be called before any path
 * that prints.
 */
package com.zalnoren.mbs.impl.services.upnp.commands;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Class which implements the logic behind the commands for interaction with
 * UPnP devices, services and event listeners.
 */
public class DeviceFinder {

	// constants
	private static final String FILTER_ALL_UPNP_EVENTS = "(|"
		+ "(UPnP.device.UDN=*)"
		+ "(UPnP.service.id=*)"
		+ ")";

	/**
	 * Opens an LDAP conjunction; wrapDeviceFilter appends the matching ')' itself.
	 */
	private static final String FILTER_PREFIX_AND = "(&";
    /**
     * Each of these five presence tests requires one device property; wrapDeviceFilter adds only
     * those that the caller's filter does not name.
     */
    private final static String DEVICE_INTEGRITY_FRIENDLY_NAME = "(UPnP.device.friendlyName=*)";
    private final static String DEVICE_INTEGRITY_MODEL_NAME = "(UPnP.device.modelName=*)";
    private final static String DEVICE_INTEGRITY_MANUFACTURER = "(UPnP.device.manufacturer=*)";
    private final static String DEVICE_INTEGRITY_UDN = "(UPnP.device.UDN=*)";
    private final static String DEVICE_INTEGRITY_TYPE = "(UPnP.device.type=*)";

	//messages
	private static final String MESSAGE_INCORRECT_ACTION1 = "Incorrect number of arguments were passed! Please use \"action ";
	/**
	 * Together with MESSAGE_INCORRECT_ACTION1 it surrounds the action index, giving a hint to look
	 * up that action's argument count.
	 */
	private static final String MESSAGE_INCORRECT_ACTION2 = "\" to find the correct number.";
	private static final String MESSAGE_MISSING_ARG = "Missing argument: ";
	private static final String MESSAGE_NO_CP = "UPnP Control Point can not be found!";
    private static final String MESSAGE_SEND_MSEARCH = "M-SEARCH requests sequence will be sent asynchronously.";
	private static final String MESSAGE_NO_DEVICE = "There is no device with the given index.";

	/**
	 * Every registry lookup, service get/unget and listener registration goes through this
	 * context.
	 */
	private BundleContext bc;
	/**
	 * Opened in the constructor and closed in clean(); only getUPnPControlPoint reads it.
	 */
	private final ServiceTracker upnpCPTracker;
    /**
     * Target of all messages and stack traces; it stays null until setWriter is called, so
     * printing before that fails.
     */
    private PrintStream writer;

	//holds currently selected device/reference
	private UPnPDevice selectedDevice = null;
	/**
	 * Reference of the current device; null means the browsing level is the root devices.
	 * selectedDevice is filled from it only by getSelected.
	 */
	private ServiceReference selectedDeviceServRef = null;

	//holds all devices in current execution batch
	private ServiceReference[] serviceRefs = null;

	//used by treeView()
	private Vector treeListNames;
	/**
	 * Appended once per nesting level beyond the first by indentation().
	 */
	private String indentString = "\t";

	//hold services
	private String[] upnpServiceIds = null;

	//holds the service selected by index
	private UPnPService usedService = null;

	//holds actions of a used service
	private UPnPAction[] actions = null;

	//holds state variables of a used service
	private UPnPStateVariable[] stateVars = null;

	//holds event listeners
	private Hashtable listeners = null;
	/**
	 * Keyed by the same Integer ID as listeners, so one ID finds both the listener object and its
	 * registration.
	 */
	private Hashtable listenerServRegs = null;
	/**
	 * Kept equal to the number of entries in listeners; it bounds the ID search in
	 * findFreeListenerID, and listListeners treats zero as no listeners.
	 */
	private int numberOfListeners = 0;


//------------------------------------------------------------------------------------------------------

	/**
	 * Stores the references to the current selection (device)
	 * so that multiple commands can be performed on one device/service
	 * until another device/service is selected.
	 */

	public DeviceFinder(BundleContext bc){
		this.bc = bc;
        // Tracks the control point by its class name; opening it at once lets getUPnPControlPoint
        // return a service as soon as one is registered.
        this.upnpCPTracker = new ServiceTracker(bc,
                UPnPControlPoint.class.getName(), null);
        this.upnpCPTracker.open();
		listeners = new Hashtable();
		listenerServRegs = new Hashtable();
	}

//------------------------------------------------------------------------------------------------------

	//executes a filtered UPnPDevice search by the given filter,
	//storing the result in serviceRefs
	private void getDevices(String filter){
		try {
			// When nothing matches, the registry returns null, so serviceRefs becomes null and
			// callers treat that as an empty batch. If the call throws instead, serviceRefs keeps
			// its previous value.
			serviceRefs = bc.getServiceReferences(UPnPDevice.class.getName(), wrapDeviceFilter(filter));
		} catch (Exception e) { e.printStackTrace(writer); }
	}

	// selects the device with the given index as current device
	// and loads its children
	// does nothing if selected index is out of bounds
	public void selectIndexedDevice(int index){
		// With no batch yet, refresh loads the root devices, or the children of the current
		// device.
		if (serviceRefs == null) refresh();
		if (serviceRefs == null) return;
		ServiceReference sref;
		try {
			// Indices are one-based, so index 1 reads serviceRefs[0]; index 0 or a value past the
			// end throws ArrayIndexOutOfBoundsException and the call does nothing.
			sref = serviceRefs[index-1];
		} catch (IndexOutOfBoundsException e){
			return;
		}
		// The UDN is read before selectDevice replaces serviceRefs with this device's children.
		String UDN = new String((String)sref.getProperty("UPnP.device.UDN"));
		selectDevice(UDN);
	}

	// loads the children of the given device and selects
	// it as current device
	private void selectDevice(String UDN){
		// Releases any device acquired through getSelected and drops the staged service, action
		// and state-variable arrays that belonged to the old selection.
		cleanSelected();
		// Afterwards the batch holds the children of the device, not the device itself, so index 1
		// now means its first child.
		getChildren(UDN);
		ServiceReference[] arr = null;
		try {
			// A second query finds the device by UDN; the first match becomes the current device,
			// and none is selected when the device has left.
			arr = bc.getServiceReferences( UPnPDevice.class.getName(),
                    "(UPnP.device.UDN="+UDN+')');
			selectedDeviceServRef = (arr == null) ? null : arr[0];
		} catch (InvalidSyntaxException e) { e.printStackTrace(writer); }
	}

	// loads the children of the given device
	private void getChildren(String UDN){
		getDevices("(UPnP.device.parentUDN="+UDN+')');
	}

	// selects parent of current device
	// selects the root devices if none such exists
	public void selectParent(){
		if ( selectedDeviceServRef == null ){
			getRoot();
			return;
		} else {
			String UDN;
			try {
				// A root device has no parentUDN property; new String(null) then throws and the
				// catch falls back to the root list.
				UDN = new String((String)selectedDeviceServRef.getProperty("UPnP.device.parentUDN"));
			} catch (Exception e) {
				selectedDeviceServRef = null;
				getRoot();
				return;
			}
			// Cleared first so that if the parent lookup throws InvalidSyntaxException the
			// selection ends up at root level rather than on the child.
			selectedDeviceServRef = null;
			selectDevice(UDN);
		}
	}

	/**
	 * Lists every device carrying all five required properties, nested or not. cleanSelected
	 * leaves selectedDeviceServRef as it is, so a later refresh re-reads the current device's
	 * children instead of this list.
	 */
	public void getAll(){
		cleanSelected();
		getDevices(null);
	}

	// selects all root devices
	public void getRoot(){
		cleanSelected();
		selectedDeviceServRef = null;
		// Root devices are those without a parentUDN property.
		getDevices("(!(UPnP.device.parentUDN=*))");
	}

	public Hashtable listNames(boolean refresh){
		if (refresh) refresh();
		if (serviceRefs == null) return null;
		Hashtable result = new Hashtable();
		// Keys are the index padded to three characters, for example 7 becomes "  7", 42 becomes "
		// 42" and 123 stays "123".
		for ( int i = 1; i <= serviceRefs.length; i++)
			result.put(
					((i<100) ? " " : "")
					+((i<10) ? " " : "")
					+(new Integer(i).toString()),
					serviceRefs[i-1].getProperty("UPnP.device.friendlyName")  );
		return result;
	}

    /**
     * Helper method for nicely printing out DeviceFinder operation result.
     */
	public Hashtable listWithProps(boolean refresh){
		if (refresh) refresh();
		if (serviceRefs == null) return null;
		Hashtable result = new Hashtable();
		for ( int i = 1; i <= serviceRefs.length; i++){
			// Adds an entry keyed "  1's <key>" for every property of every device, plus one entry
			// keyed by the bare index that holds the friendly name.
			final String[] keys = serviceRefs[i-1].getPropertyKeys();
			for (int j = 0; j < keys.length; j++) {
				String formattedProp = "";
				try {
					// A String[] value is written one element per line with a tab indent, so
					// {"a","b"} gives "\n \ta\n \tb", while {"a"} gives just "a". An empty array
					// gives "" and is skipped below.
					String[] prop = (String[])serviceRefs[i-1].getProperty(keys[j]);
					if (prop.length > 1) formattedProp = "\n \t";
					for (int k = 0; k < prop.length; k++)
						formattedProp += prop[k] +(k == prop.length -1  ? "" : "\n \t");
				} catch (ClassCastException e) {
					// Values that are not String[] throw ClassCastException and fall back to
					// toString().
					formattedProp = serviceRefs[i-1].getProperty(keys[j]).toString();
				}
				if ( formattedProp.length() != 0)
					result.put(
							((i<100) ? " " : "")
							+((i<10) ? " " : "")
							+(new Integer(i).toString())
							+"'s " +keys[j] ,
							":   " + formattedProp);
			}
			result.put(
					((i<100) ? " " : "")
					+((i<10) ? " " : "")
					+(new Integer(i).toString()),
					serviceRefs[i-1].getProperty("UPnP.device.friendlyName")  );
		}
		return result;
	}

	public Hashtable getPropsByIndex(int index){
		// A negative index selects the current device instead of an entry in the batch.
		if (index < 0) return getProps(selectedDeviceServRef);
		try {
			// Index 0 or past the end returns null through IndexOutOfBoundsException; a missing
			// batch returns null through NullPointerException.
			return getProps(serviceRefs[index-1]);
		} catch (IndexOutOfBoundsException e1){
			return null;
		} catch (NullPointerException e2){
			return null;
		}
	}

	public Hashtable getCurrentDeviceProps(){
		return getProps( selectedDeviceServRef );
	}

	private Hashtable getProps(ServiceReference sref){
		if ( sref == null )	return null;
		String[] keys = sref.getPropertyKeys();
		// Sized to the key count with load factor 1, so filling it needs no rehash.
		Hashtable result = new Hashtable(keys.length, 1);
		for (int j = 0; j < keys.length; j++) {
			String formattedProp = "";
			try {
				String[] prop = (String[])sref.getProperty(keys[j]);
				if (prop.length > 1) formattedProp = "\n \t";
				for (int k = 0; k < prop.length; k++)
					formattedProp += prop[k] +(k == prop.length -1  ? "" : "\n \t");
			} catch (ClassCastException e) {
				formattedProp = sref.getProperty(keys[j]).toString();
			}
			if ( formattedProp.length() != 0)
				result.put(keys[j] ,":   " + formattedProp);
		}
		return result;
	}

	public void treeView(){
		ServiceReference[] rootDevices = null;
		// The tree starts from the root devices when nothing is selected, and from the current
		// device alone otherwise.
		if (selectedDeviceServRef == null)
			try {
				rootDevices = bc.getServiceReferences(
						UPnPDevice.class.getName(),
                                wrapDeviceFilter("(!(UPnP.device.parentUDN=*))"));
			} catch (InvalidSyntaxException e) { e.printStackTrace(writer); }
		else {
			final String UDN = (String)selectedDeviceServRef.getProperty("UPnP.device.UDN");
			try {
				rootDevices = bc.getServiceReferences(UPnPDevice.class.getName(),
                            "(UPnP.device.UDN="+UDN+')');
			} catch (InvalidSyntaxException e) { e.printStackTrace(writer); }
		}
		// When there is nothing to show, serviceRefs and treeListNames keep their previous
		// contents.
		if (rootDevices == null || rootDevices.length == 0) return;
		Vector devices = new Vector();
		Vector newServiceRefs = new Vector();
		// Walks depth first and adds each name and reference in the same order, so tree number i+1
		// and serviceRefs[i] are the same device and selectIndexedDevice can use the numbers shown
		// by getTree.
		for ( int i = 0; i < rootDevices.length; i++){
			devices.add(rootDevices[i].getProperty("UPnP.device.friendlyName"));
			newServiceRefs.add(rootDevices[i]);
			recurseAdd(devices, newServiceRefs, (String)rootDevices[i].getProperty("UPnP.device.UDN"), 1);
		}
		// Replaces the batch with the whole subtree in display order.
		serviceRefs = new ServiceReference[newServiceRefs.size()];
		newServiceRefs.toArray(serviceRefs);
		treeListNames = devices;
	}

	/**
	 * Adds every descendant of parentUDN in pre-order, one recursion level per level of nesting.
	 * Here the child query is not passed through wrapDeviceFilter.
	 */
	private void recurseAdd(Vector devices, Vector newServiceRefs, String parentUDN, int ind){
		ServiceReference[] children = null;
		try {
			children = bc.getServiceReferences(UPnPDevice.class.getName(),
                        "(UPnP.device.parentUDN="+parentUDN+')');
		} catch (InvalidSyntaxException e) { e.printStackTrace(writer); }
		if (children == null) return;
		for (int i = 0; i < children.length; i++) {
			// The prefix grows with depth: ind 1 gives "/---" and ind 2 gives "\t/---".
			devices.add(indentation(ind)+children[i].getProperty("UPnP.device.friendlyName"));
			newServiceRefs.add(children[i]);
			recurseAdd(devices, newServiceRefs, (String)children[i].getProperty("UPnP.device.UDN"), ind+1);
		}
	}

	/**
	 * Returns the names from the last treeView call, or null before the first one.
	 */
	public Hashtable getTree(){
		if (treeListNames == null)	return null;
		Hashtable result = new Hashtable();
		for ( int i = 0; i < treeListNames.size(); i++){
			result.put(
					((i+1<100) ? " " : "")
					+((i+1<10) ? " " : "")
					+(new Integer(i+1).toString()),
					treeListNames.elementAt(i)  );
		}
		return result;
	}

	public Hashtable getSelectedDeviceServices(){
		return getDeviceServices(selectedDeviceServRef);
	}

	public Hashtable getDeviceServicesByIndex(int i){
		if (serviceRefs == null) refresh();
		if (serviceRefs == null) return null;
		try {
			return getDeviceServices(serviceRefs[i-1]);
		} catch (IndexOutOfBoundsException e){
			return null;
		}
	}

	/**
	 * Gets the device service for the duration of the call and releases it before returning. When
	 * the device is gone, it returns null and leaves upnpServiceIds untouched.
	 */
	private Hashtable getDeviceServices(ServiceReference ref){
		if (ref == null) return null;
		UPnPDevice device = (UPnPDevice) bc.getService(ref);
		if ( null == device ) return null;
		UPnPService[] services = device.getServices();
		Hashtable result = new Hashtable();
		if ( null != services){
			// Overwrites upnpServiceIds, so useService and listenToService afterwards index into
			// this device's services.
			upnpServiceIds = new String[services.length];
			for (int i = 1; i <= services.length; i++){
				// parseId later recovers the ID by cutting between the "Service: " prefix and "\n
				// Provider".
				upnpServiceIds[i-1] = "Service: " +services[i-1].getId() +"\n Provider: " +ref.getProperty("UPnP.device.friendlyName") +": " +ref.getProperty("UPnP.device.UDN");
				result.put(
						((i<100) ? " " : "")
						+((i<10) ? " " : "")
						+(new Integer(i).toString()),
						upnpServiceIds[i-1] );
			}
		}
		bc.ungetService(ref);
		return result;
	}

	/**
	 * Returns Hashtable[index, service description]
	 */
	public Hashtable getAllContextServices(){
		// Unlike getDeviceServicesByIndex, this returns an empty table rather than null when there
		// is no batch.
		if (serviceRefs == null) refresh();
		Hashtable result = new Hashtable();
		if (null == serviceRefs) return result;
		Vector newServiceIds = new Vector();
		// Numbering runs across all devices in the batch; two devices with two and three services
		// give indices 1 to 5.
		for (int j = 0; j < serviceRefs.length; j++){
			UPnPService[] services = ((UPnPDevice) bc.getService(serviceRefs[j])).getServices();
			if ( null != services){
				for (int k = 0; k < services.length; k++){
					newServiceIds.add("Service: " +services[k].getId() +"\n Provider: " +serviceRefs[j].getProperty("UPnP.device.friendlyName") +": " +serviceRefs[j].getProperty("UPnP.device.UDN"));
				}
			}
			bc.ungetService(serviceRefs[j]);
		}
		upnpServiceIds = new String[newServiceIds.size()];
		newServiceIds.toArray(upnpServiceIds);
		for (int i = 1; i <= upnpServiceIds.length; i++){
			result.put(
					((i<100) ? " " : "")
					+((i<10) ? " " : "")
					+(new Integer(i).toString()),
					upnpServiceIds[i-1] );
		}
		return result;
	}

	/**
	 * 	Registers an event listener for the device with the given index.
	 *  Returns a number<0 in case of error.
	 *  Otherwise returns in-shell reference number of the EventListener.
	 */
	public int listenToDevice(int index){
		String ID= null;
		try{
			// Any failure, such as no batch or an index out of range, prints a message and returns
			// -3.
			ID = (String) serviceRefs[index-1].getProperty("UPnP.device.UDN");
		} catch (Exception e){
			writer.println("Invalid(or missing) argument.");
			return -3;
		}
		return listenToDeviceById(ID);
	}

	/**
	 * Registers a event listener for the indexed service.
	 *	Returns a number<0 in case of error.
	 *  Otherwise returns in-shell reference number of the EventListener.
	 */
	public int listenToService(int index){
		String ID= null;
		try{
			// parseId takes the service ID from the stored description string.
			ID = parseId(upnpServiceIds[index-1]);
		} catch (Exception e){
			writer.println("Please input a valid service index.");
			return -3;
		}
		return listenToServiceById(ID);
	}

	/**
	 * Registers a event listener for the selected device.
	 *	Returns a number<0 in case of error.
	 *  Otherwise returns in-shell reference number of the EventListener.
	 */
	public int listenToSelectedDevice(){
		if (selectedDeviceServRef == null) {
			writer.println("No device selected. (Or selected device disappeared).");
			return -3;
		}
		String ID =(String)selectedDeviceServRef.getProperty("UPnP.device.UDN");
		return listenToDeviceById(ID);
	}

	/**
	 * Registers a event listener for the provided ID (as UDN)
	 * and returns in-shell reference number of the EventListener.
	 */
	private int listenToDeviceById(String ID){
		// Increments the counter before the ID search; findFreeListenerID returns the lowest
		// unused ID, so with listeners 1 and 3 registered, the next one gets 2.
		numberOfListeners++;
		int listenerID = -1;
		EventListener listener = new EventListener(writer,"Device Listener for "+ID);
		listenerID = findFreeListenerID();
		listeners.put(new Integer(listenerID), listener);
		// The filter is registered as the upnp.filter property, so only events from the device
		// with this UDN reach the listener.
		listenerServRegs.put(new Integer(listenerID),
						bc.registerService(UPnPEventListener.class.getName(),
                                            listener, prepareListenerRegProps("(UPnP.device.UDN="+ID+')')) );
		return listenerID;
	}

	/**
	 * Registers a event listener for the provided Service ID
	 * and returns in-shell reference number of the EventListener.
	 */
	private int listenToServiceById(String ID){
		numberOfListeners++;
		int listenerID = -1;
		EventListener listener = new EventListener(writer, "Service Listener for "+ID);
		listenerID = findFreeListenerID();
		listeners.put(new Integer(listenerID), listener);
		listenerServRegs.put(new Integer(listenerID),
						bc.registerService(UPnPEventListener.class.getName(),
                                            listener, prepareListenerRegProps("(UPnP.service.id="+ID+')')) );
		return listenerID;
	}

	public Hashtable listListeners(){
		if (numberOfListeners == 0) return null;
		Hashtable result = new Hashtable();
		Enumeration keys = listeners.keys();
		while (keys.hasMoreElements()){
			Integer i = (Integer) keys.nextElement();
			// Padded like the other tables, using the listener ID instead of a position.
			result.put( ((i.intValue()<100) ? " " : "")
						+((i.intValue()<10) ? " " : "")
						+i,
						((EventListener)listeners.get(i)).name );
		}
		return result;
	}

	/**
	 * Unregisters the service first, then drops both table entries and decrements the counter. An
	 * ID with no registration makes the cast-and-call throw NullPointerException before any state
	 * changes.
	 */
	public void unregisterListener(int index){
		((ServiceRegistration)listenerServRegs.get(new Integer(index))).unregister();
		listenerServRegs.remove(new Integer(index));
		listeners.remove(new Integer(index));
		numberOfListeners--;
	}

	/**
	 * Registers a event listener for all UPnPEvents
	 * and returns in-shell reference number of the EventListener.
	 */
	public int listenToAll(){
		// FILTER_ALL_UPNP_EVENTS matches any event source that has either a device UDN or a
		// service ID.
		numberOfListeners++;
		int listenerID = findFreeListenerID();
		EventListener listener = new EventListener(writer, "Listener for all UPnP events");
		listeners.put(new Integer(listenerID), listener);
		ServiceRegistration sr = bc.registerService(UPnPEventListener.class.getName(),
                    				listener, prepareListenerRegProps(FILTER_ALL_UPNP_EVENTS) );
		listenerServRegs.put(new Integer(listenerID), sr);
		return listenerID;
	}

	//identifies the given service and invokes UPnPDevice.getService(String)
	public boolean useService(int index){
		// Needs services listed and a device selected; an index larger than the listed count
		// returns false.
		if (upnpServiceIds == null || selectedDeviceServRef == null || upnpServiceIds.length < index) return false;
		usedService = null;
		// Acquires the device service into selectedDevice once; cleanSelected later releases it.
		// A device that has been unregistered gives false.
		if (getSelected() == null) return false;
		String ID = parseId(upnpServiceIds[index-1]);
		// The ID is looked up on the selected device only, and usedService holds whatever that
		// lookup returns; true is returned either way.
		usedService = selectedDevice.getService(ID);
		return true;
	}

	//returns Hashtable[index, action name]
	public Hashtable getActions(){
		if (usedService == null)	return null;
		Hashtable result = new Hashtable();
		// Stores the actions so that getActionInfo and invokeAction can address them by the same
		// one-based index.
		actions = usedService.getActions();
		if (actions == null || actions.length == 0)	return null;
		for ( int i = 1; i <= actions.length; i++){
			result.put(
					((i<100) ? " " : "")
					+((i<10) ? " " : "")
					+(new Integer(i).toString()),
					actions[i-1].getName()  );
		}
		return result;
	}

	public Hashtable getActionInfo(int index){
		// Null when actions were not loaded or the index is past the end.
		if ( actions == null || actions.length < index
						|| actions[index-1] == null)
			return null;
		UPnPAction action = actions[index-1];
		Hashtable result = new Hashtable();
		result.put("Name :", action.getName());
		String[] argNames = action.getInputArgumentNames();
		if (argNames != null && argNames.length > 0){
			for (int i = 0; i < argNames.length; i++){
				result.put("{argument " + (i + 1) + "}: ", argNames[i]+" associated with var: "
					+ action.getStateVariable(argNames[i]).getName()
					+ "\n\twhich takes a value of type: "
					+ action.getStateVariable(argNames[i]).getUPnPDataType()
					+ "\n\t(associated with "
					+ action.getStateVariable(argNames[i]).getJavaDataType()
					+ ")."
				);
			}
		}
		return result;
	}

	/**
	 * params[0] is never read as an argument; each later entry has the argument name followed by
	 * one separator character and a value, for example "Speed=5" for the argument Speed yields
	 * "5".
	 */
	public Dictionary invokeAction(int index, String[] params) throws Exception{
		if ( actions == null || actions.length < index) return null;
		UPnPAction action = actions[index-1];
		//here we handle ONLY input key-value pairs.
		if (params.length == 1) return action.invoke(null);
		Dictionary args = new Hashtable();
		// args should be filled-in
			String[] argNames = action.getInputArgumentNames();
			final int size = argNames.length;
			// The number of given arguments must equal the action's input argument count exactly.
			if ( params.length - 1 != size )
				throw new IllegalArgumentException(
						MESSAGE_INCORRECT_ACTION1 + index
						+ MESSAGE_INCORRECT_ACTION2);

			for ( int i = 1; i <= size; i++){
				final String key = argNames[i-1];
				Object value = null;
					// The first entry that starts with the argument name and '=' supplies its value.
					// The text is converted to the Java type of the argument's state variable.
					for( int j = 1; j < size+1; j++)
						if ( params[j].startsWith(key + '=')){
							value = parseStringToObj( params[j].substring(key.length()+1),
								action.getStateVariable(key).getJavaDataType());
							break;
						}
				// The value is null when no entry matched or the type is not one that
				// parseStringToObj handles; both are reported as a missing argument.
				if(value == null) {
					throw new IllegalArgumentException(
						MESSAGE_MISSING_ARG + argNames[i-1]);
				}
				args.put(key, value);
			}
		return action.invoke(args);
	}

	//returns Hashtable[index, state variable description]
	public Hashtable getStateVars(){
		if (usedService == null)	return null;
		Hashtable result = new Hashtable();
		// Stores the variables and describes each by name, Java type and bounds, for example
		// "Volume java.lang.Integer higher than 0 lower than 100".
		stateVars = usedService.getStateVariables();
		for ( int i = 1; i <= stateVars.length; i++){
			String value = stateVars[i-1].getName()+" "+stateVars[i-1].getJavaDataType().getName();
			if ( stateVars[i-1].getMinimum() != null)
				value += " higher than "+stateVars[i-1].getMinimum().toString();
			if ( stateVars[i-1].getMaximum() != null)
				value += " lower than "+stateVars[i-1].getMaximum().toString();
			result.put(
					((i<100) ? " " : "")
					+((i<10) ? " " : "")
					+(new Integer(i).toString()),
					value );
		}
		return result;
	}

	//discards and re-reads service references for the current selection
	private void refresh(){
		// Re-reads the root list, or the children of the current device, which also clears the
		// staged service state.
		if (selectedDeviceServRef == null)	getRoot();
		else selectDevice((String)selectedDeviceServRef.getProperty("UPnP.device.UDN"));
	}

	public void cleanSelected(){
		// Releases the device only if getSelected acquired it; selectedDeviceServRef itself is
		// kept.
		if ( selectedDevice != null && selectedDeviceServRef != null )
			bc.ungetService(selectedDeviceServRef);
		selectedDevice = null;
		cleanServices();
	}

	public UPnPDevice getSelected(){
		if ( selectedDeviceServRef == null )	return null;
		if ( selectedDevice == null )
			selectedDevice = (UPnPDevice) bc.getService(selectedDeviceServRef);
		return selectedDevice;
	}

	public void clean(){
		// Unregisters every listener registration; the tables themselves are not emptied.
		Enumeration keys = listenerServRegs.keys();
		while (keys.hasMoreElements())
			((ServiceRegistration)listenerServRegs.get(keys.nextElement())).unregister();
		cleanSelected();
        // After this, the control-point commands find no service.
        this.upnpCPTracker.close();
	}

	/**
	 * Removes the specified device from UPnP Control Point's cache.
	 */
	public void removeIndexedDevice(int index) {
		// When no control point is available, getUPnPControlPoint has already printed a message.
		UPnPControlPoint upnpCP = this.getUPnPControlPoint();
		if (null == upnpCP) {
			return;
		}
		if (serviceRefs == null) {
			refresh();
		}
		if (serviceRefs == null) {
			this.writer.println(MESSAGE_NO_DEVICE);
			return;
		}
		ServiceReference sref;
		try {
			sref = serviceRefs[index - 1];
		} catch (IndexOutOfBoundsException e){
			this.writer.println(MESSAGE_NO_DEVICE);
			return;
		}
		String UDN = new String((String)sref.getProperty("UPnP.device.UDN"));
		// The index is resolved against the current batch, and the control point is given only the
		// device's UDN.
		upnpCP.forceRemoveDeviceFromCache(UDN);
	}

	public void forceSearch() {
		UPnPControlPoint upnpCP = this.getUPnPControlPoint();
		if (null == upnpCP) {
			return;
		}
    	upnpCP.forceSearch();
    	this.writer.println(MESSAGE_SEND_MSEARCH);
	}

//----------------------------------------------------------------------------------------------------------

	private Dictionary prepareListenerRegProps (String filterStr){
		Filter filter = null;
		try {
			// Converts the filter string once; a syntax error is printed and then raised as
			// IllegalStateException.
			filter = bc.createFilter(filterStr);
		} catch (InvalidSyntaxException ise) {
			writer.println("Error while executing command: ");
			ise.printStackTrace(writer);
			throw new IllegalStateException(ise.getMessage());
		}
		Dictionary regProps = new Hashtable(1,1);
		regProps.put("upnp.filter", filter);
		return regProps;
	}

	/**
	 * Compares class names against the supported wrapper types and returns null for any other
	 * type. A Character takes only the first character, so empty text throws; a Boolean is true
	 * only for "true" in any letter case.
	 */
	private Object parseStringToObj(String text, Class clazz){
		if (clazz.getName().equals(Integer.class.getName()))
			return new Integer(Integer.parseInt(text));
		else if (clazz.getName().equals(Long.class.getName()))
			return new Long(Long.parseLong(text));
		else if (clazz.getName().equals(Float.class.getName()))
			return new Float(Float.parseFloat(text));
		else if (clazz.getName().equals(Double.class.getName()))
			return new Double(Double.parseDouble(text));
		else if (clazz.getName().equals(Character.class.getName()))
			return new Character(text.charAt(0));
		else if (clazz.getName().equals(String.class.getName()))
			return text;
		else if (clazz.getName().equals(Boolean.class.getName()))
			return Boolean.valueOf(text);
		else
			return null;
	}

	// extracts the service id between "Service: " and "\n Provider"
	private String parseId(String ID){
		int idx = ID.indexOf("\n Provider");
		// 9 is the length of the "Service: " prefix; "Service: x\n Provider: ..." gives "x". Text
		// without "\n Provider" makes substring throw.
		return ID.substring(9, idx);
	}

	private String indentation(int ind){
		StringBuffer buff  = new StringBuffer();
		// Writes ind-1 tabs and then the "/---" marker.
		for ( int i = 0; i < ind-1; i++)
			buff.append(indentString);
		buff.append("/---");
		return buff.toString();
	}

	/**
	 * Dropping the staged arrays stops index-based calls from reaching the services, actions or
	 * variables of a previous selection.
	 */
	private void cleanServices(){
		upnpServiceIds = null;
		usedService = null;
		actions = null;
		stateVars = null;
	}

	private int findFreeListenerID(){
		// Scans IDs from 1 upwards and returns the first one not in listeners.
		for (int i = 1; i < numberOfListeners+2; i++){
			if (listeners.containsKey(new Integer(i))) continue;
			else return i;
		}
		return -2;
	}

	public void setWriter(PrintStream writer){
		this.writer = writer;
	}

	// requires every mandatory device property that the given filter does not mention
	private static String wrapDeviceFilter(final String deviceFilter) {
	    // With no filter, it requires all five properties: "(&" followed by the five presence
	    // tests and ")".
	    StringBuffer filterWrapper = new StringBuffer();
	    if (null == deviceFilter) {
            filterWrapper.append(FILTER_PREFIX_AND);
            filterWrapper.append(DEVICE_INTEGRITY_MANUFACTURER);
            filterWrapper.append(DEVICE_INTEGRITY_MODEL_NAME);
            filterWrapper.append(DEVICE_INTEGRITY_FRIENDLY_NAME);
            filterWrapper.append(DEVICE_INTEGRITY_UDN);
            filterWrapper.append(DEVICE_INTEGRITY_TYPE);
            filterWrapper.append(')');
	        return filterWrapper.toString();
	    }
        // A name counts as mentioned if it occurs anywhere in the filter text, even inside a
        // negation.
        if (-1 == deviceFilter.indexOf("UPnP.device.manufacturer")) {
            filterWrapper.append(DEVICE_INTEGRITY_MANUFACTURER);
        }
        if (-1 == deviceFilter.indexOf("UPnP.device.modelName")) {
            filterWrapper.append(DEVICE_INTEGRITY_MODEL_NAME);
        }
        if (-1 == deviceFilter.indexOf("UPnP.device.friendlyName")) {
            filterWrapper.append(DEVICE_INTEGRITY_FRIENDLY_NAME);
        }
        if (-1 == deviceFilter.indexOf("UPnP.device.UDN")) {
            filterWrapper.append(DEVICE_INTEGRITY_UDN);
        }
        if (-1 == deviceFilter.indexOf("UPnP.device.type")) {
            filterWrapper.append(DEVICE_INTEGRITY_TYPE);
        }
        // A filter that already names all five properties is returned unchanged.
        if (0 == filterWrapper.length()) {
            return deviceFilter;
        } else {
            // Builds "(&(&" + tests + ")" + filter + ")"; for "(!(UPnP.device.parentUDN=*))",
            // which names none of the five, all five tests are added.
            filterWrapper.insert(0, FILTER_PREFIX_AND);
            filterWrapper.insert(0, FILTER_PREFIX_AND);
            filterWrapper.append(')');
            filterWrapper.append(deviceFilter);
            filterWrapper.append(')');
        }
        return filterWrapper.toString();
	}

	private UPnPControlPoint getUPnPControlPoint() {
        UPnPControlPoint upnpCP =
            (UPnPControlPoint) this.upnpCPTracker.getService();
        // Prints the message but still returns null, so callers must check.
        if (null == upnpCP) {
            this.writer.println(MESSAGE_NO_CP);
        }
        return upnpCP;
	}

}// class DeviceFinder
