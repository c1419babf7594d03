/*
 * Implements the "upnp" console command group on top of one DeviceFinder shared with Activator.
 * executeCommand first hands the caller's stream to that finder, then switches on the command's
 * first character and compares full names and aliases inside each case. Any case that breaks out
 * of the switch ends in the invalid-command message. Numeric arguments are parsed here and passed
 * to the finder as indexes, whose select, use and listen calls set what later commands read. Most
 * results come back as tables printed through printInfo, which prints a case-specific message
 * instead when a result is null or empty.
 */
package com.zalnoren.mbs.impl.services.upnp.commands;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * UPnP shell commands implementation.
 */
class Commands implements PluggableCommands {

	/**
	 * The name of the bundle shell command group.
	 */
	private static final String GROUP_NAME = "upnp";

	/**
	 * The description of the bundle shell command group.
	 */
	private static final String GROUP_HELP =
		"UPnP related commands";

	/** 
	 * Output strings common for several commands.
	 */
	public static final String MESSAGE_NO_ACTIONS = 
		"No actions available in the current context. Make sure you have a device and one" +
		" of its services selected.";
	
	/**
	 * Shown by 'action N' when getActionInfo returns null or an empty table.
	 */
	public static final String MESSAGE_MISSING_ACTION = 
		"Please input a valid action index.";
	
	public static final String MESSAGE_INVALID_ARG = 
		"Invalid(or missing) argument.";
	
	public static final String MESSAGE_NO_CHILDREN = 
		"No child devices found.";
	
	public static final String MESSAGE_EXCEPTION = 
		"Error while executing command: ";
	
	public static final String MESSAGE_ACTION_SUCCESS = 
		"Action completed and returned:";
	
	public static final String MESSAGE_EMPTY = 
		"Empty output.";
	
	public static final String MESSAGE_NO_LISTENERS =
		"No registered listeners.";

	/**
	 * Shown by 'properties' without arguments when getCurrentDeviceProps returns null or an empty
	 * table.
	 */
	public static final String MESSAGE_NO_DEVICE = 
		"No device selected. (Or selected device disappeared).";
	
	public static final String MESSAGE_NO_DEVICES =
		"No devices found.";
	
	public static final String MESSAGE_NO_SERVICES =
		"No device services.";
	
	public static final String MESSAGE_UNSUCCESSFUL_UNREG =
		"Unsuccessful unregistration.";
	
	public static final String MESSAGE_SUCCESSFUL_UNREG =
		"Successful unregistration.";
	
	public static final String MESSAGE_INVALID_SERVICE =
		"Please input a valid service index.";
	
	public static final String MESSAGE_NO_VARS = 
		"No variables available in the current context. Make sure you have a device and one" +
		" of its services selected.";
	
	public static final String MESSAGE_ADDING_LISTENER =
		"Adding listener with index ";
	
	/**
	 * Prefix for the fallback line at the end of executeCommand, which every case that breaks out
	 * of the switch reaches.
	 */
	public static final String MESSAGE_INVALID_COMMAND =
		"Invalid command: ";
	
	/**
	 * Control command, its short form and its parameters.
	 */
	private static final String COMMAND_CONTROL = "control";
	/**
	 * A char so it can serve as a case label in executeCommand's switch; every command starting
	 * with 'c' reaches that case and is then checked for being exactly 'c' or 'control'.
	 */
	private static final char COMMAND_C = 'c';
	/**
	 * Passed to paramSearch, so -s is found at any position, while -r is only honoured as the
	 * first parameter.
	 */
	private static final String PARAM_S = "-s";
	private static final String PARAM_R = "-r";
	
	/**
	 * DeviceFinder instance.
	 */
	private DeviceFinder df;
	
	/**
	 * Array with information about commands and their parameters.
	 */
	private final static CommandInfo[] INFOS =
		new CommandInfo[]{
			new CommandInfo(new String[] {
					"actions"
				}, "Lists the actions provided by the currently selected service."
				, null),
			new CommandInfo(new String[] {
					"action"
				}, "Displays information about an action."
				, new String[] {
					"N", "The number of the action."
				}),
			new CommandInfo(new String[] {
					"device", "dev"
				}, "Selects a device and lists its children."
				, new String[] {
					"N", "The number of the device."
				}),
			new CommandInfo(new String[] {
					"invoke"
				}, "Invokes an action."
				, new String[] {
					"N", "The number of the action.", "[KEY=VAL {KEY=VAL}]", "Arguments to be passed " +
							"to the action. KEY - an argument name, VAL - a correct value."
				}),
			new CommandInfo(new String[] {
					"list", "ls"
				}, "Displays devices."
				, new String[] {
					"-a", "Lists all devices.",
					"-p", "Lists devices with their properties."
				}),
			new CommandInfo(new String[] {
					"listeners", "l"
				}, "Displays the active listeners."
				, null),
			new CommandInfo(new String[] {
					"properties", "p"
				}, "Displays the currently selected device's properties."
				, new String[] {
					"{n}", "Displays the properties of device number n instead."
				}),
			new CommandInfo(new String[] {
					"root", "r"
				}, "Clears the context - returns you to the root."
				, null),
			new CommandInfo(new String[] {
					"services", "serv"
				}, "Lists the services of the currently selected device."
				, new String[] {
					"{n}", "Lists the services provided by device number n instead. You cannot use a" +
							" service from this list.",
					"-a", "Lists all services. You cannot use a service from this list."
				}),
			new CommandInfo(new String[] {
					"treeview", "tree", "t"
				}, "Prints all devices in the current context."
				, null),
			new CommandInfo(new String[] {
					"unwatch", "unw", "u"
				}, "Unregisters a listener."
				, new String[] {
					"N", "The number of the listener you want to unregister."
				}),
			new CommandInfo(new String[] {
					"useservice", "use"
				}, "Selects service number N. This command enables \"actions\" and \"vars\"," +
						" to use a service you must have its device selected."
				, new String[] {
					"N", "The number of the service you want to use."
				}),
			new CommandInfo(new String[] {
					"vars", "v"
				}, "Lists the state variables of the currently selected service."
				, null),
			new CommandInfo(new String[] {
					"watch", "w"
				}, "Registers a listener."
				, new String[] {
					"all", "Registers a listener for all UPnP events.",
					"-s {n}", "Registers a listener for service number n.",
					"{n}", "Registers a listener for device number n."
				}),
		    new CommandInfo(new String[] { 
		    		COMMAND_CONTROL, String.valueOf(COMMAND_C) 
		    }, "Provides UPnP Control Point actions." 
		    , new String[] { 
		    		PARAM_S, "Initiates a new M-SEARCH requests sequence.",
		    		PARAM_R +" {n}", "UPnP device with number {n} will be processed as expired." 
		    })
		};

	/**
	 * Construct Commands.
	 */
	Commands(DeviceFinder df) {
		// The field is assigned only here, so every command works on the same finder that
		// Activator cleans on stop.
		this.df = df;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		
		// Set before any other call on the finder so that it holds the stream of the command
		// currently being run.
		df.setWriter(writer);
		
		// Dispatches on the first character only; each case then matches the full name or an
		// alias, and an unmatched name breaks to the invalid-command line at the end.
		switch(command.charAt(0)) {
			case 'a' : {
				if ("actions".equals(command)) {
					Hashtable result = df.getActions();
					printInfo(writer, result, MESSAGE_NO_ACTIONS);
					return;
				}
				// 'action' without parameters is not handled here and ends in the invalid-command
				// message.
				if ("action".equals(command) && params != null && params.length > 0) {
					int index = -1;
					try {
						index = Integer.parseInt(params[0]);
					} catch(NumberFormatException e) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					}
					// Any parsed number goes to getActionInfo as is; a null or empty answer prints
					// MESSAGE_MISSING_ACTION.
					Hashtable result = df.getActionInfo(index);
					printInfo(writer, result, MESSAGE_MISSING_ACTION);
					return;
				}
				break;
			}
			case 'd' : {
				if (!("device".equals(command) || "dev".equals(command))
						|| params == null
						|| params.length <= 0) {
					break;
				}
				// 'device p' or 'device parent' moves the selection up instead of parsing an
				// index; either way the children of the new selection are listed next.
				if ("parent".equals(params[0]) || "p".equals(params[0])) {
					df.selectParent();
				} else {
					int index = -1;
					try {
						index = Integer.parseInt(params[0]);
					} catch(NumberFormatException e) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					}
					// The parsed index is passed unchecked; range handling is left to
					// selectIndexedDevice.
					df.selectIndexedDevice(index);
				}
				Hashtable result = df.listNames(true);
				printInfo(writer, result, MESSAGE_NO_CHILDREN);
				return;
			}
			case 'i' : {
				if ("invoke".equals(command)
						&& params != null
						&& params.length > 0) {
					// Starts as an empty table and is replaced by invokeAction's result; a null or
					// empty result prints MESSAGE_EMPTY after the success line.
					Dictionary result = new Hashtable();
					int index = -1;
					try {
					index = Integer.parseInt(params[0]);
					// The whole params array, index included, is passed on, so 'invoke 2 a=1 b=2'
					// gives invokeAction 2 and {"2","a=1","b=2"}. Any exception from the
					// invocation is printed with its stack trace instead of the success line.
					result = df.invokeAction(index, params);
					} catch(NumberFormatException e1) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					} catch(Exception e2) {
						writer.println(MESSAGE_EXCEPTION);
						e2.printStackTrace(writer);
						return;
					}
					writer.println(MESSAGE_ACTION_SUCCESS);
					printInfo(writer, result, MESSAGE_EMPTY);
					return;
				}
				break;
			}
			case 'l' : {
				if ("ls".equals(command) || "list".equals(command)) {
					// Flags are searched anywhere in params, so 'ls -p -a' and 'ls -a -p' both
					// take the first branch.
					boolean props = paramSearch("-p", params);
					boolean all = paramSearch("-a", params);
					Hashtable result;
					if (props && all) {
						// Both -a branches call getAll first and then list with false; without -a
						// the listing is called with true.
						df.getAll();
						result = df.listWithProps(false);
					} else if (all) {
						df.getAll();
						result = df.listNames(false);
					} else if (props) {
						result = df.listWithProps(true);
					} else {
						result = df.listNames(true);
					}
					printInfo(writer, result, MESSAGE_NO_CHILDREN);
					return;
				}
				// The one-letter alias 'l' is also what watch and unwatch call recursively to
				// print the listener table after a change.
				if ("listeners".equals(command) || "l".equals(command)) {
					Hashtable result = df.listListeners();
					printInfo(writer, result, MESSAGE_NO_LISTENERS);
					return;
				}
				break;
			}
			case 'p' : {
				if (!("p".equals(command) || "properties".equals(command))) {
					break;
				}
				// With no parameters the current device is shown; with one, the number selects a
				// device, and a null or empty answer prints MESSAGE_INVALID_ARG.
				int index = -1;
				if (params != null && params.length > 0) {
					try {
						index = Integer.parseInt(params[0]);
					} catch(NumberFormatException e1) {
						writer.println(MESSAGE_INVALID_ARG);
						e1.printStackTrace(writer);
						return;
					} catch(Exception e2) {
						writer.println(MESSAGE_EXCEPTION);
						e2.printStackTrace(writer);
						return;
					}
					Hashtable result = df.getPropsByIndex(index);
					printInfo(writer, result, MESSAGE_INVALID_ARG);
					return;
				}
				Hashtable result = df.getCurrentDeviceProps();
				printInfo(writer, result, MESSAGE_NO_DEVICE);
				return;
			}
			case 'r' : {
				if (!("r".equals(command) || "root".equals(command))) {
					break;
				}
				// getRoot runs before listNames(true), so the listing reflects the context after
				// the reset.
				df.getRoot();
				Hashtable result = df.listNames(true);
				printInfo(writer, result, MESSAGE_NO_DEVICES);
				return;
			}
			case 's' : {
				if ("services".equals(command) || "serv".equals(command)) {
					Hashtable result = null;
					// -a is checked first wherever it appears, so 'services 3 -a' lists all
					// context services and ignores the 3.
					if (paramSearch("-a", params)) {
						result = df.getAllContextServices();
					} else if (params != null && params.length > 0) {
						int index = -1;
						try {
							index = Integer.parseInt(params[0]);
							result = df.getDeviceServicesByIndex(index);
						} catch(NumberFormatException e1) {
							writer.println(MESSAGE_INVALID_ARG);
							return;
						} catch(Exception e2) {
							writer.println(MESSAGE_EXCEPTION);
							e2.printStackTrace(writer);
							return;
						}
					} else {
						result = df.getSelectedDeviceServices();
					}
					// A null result prints MESSAGE_INVALID_ARG, while an empty table prints
					// MESSAGE_NO_SERVICES.
					printInfo(writer, result, null == result ? MESSAGE_INVALID_ARG : MESSAGE_NO_SERVICES);
					return;
				}
				break;
			}
			case 't' : {
				if ("t".equals(command) || "tree".equals(command) || "treeview".equals(command)) {
					// treeView is called before getTree, whose table is what gets printed.
					df.treeView();
					Hashtable result = df.getTree();
					printInfo(writer, result, MESSAGE_NO_DEVICES);
					return;
				}
				break;
			}
			case 'u' : {
				if ("unwatch".equals(command) || "unw".equals(command) || "u".equals(command)) {
					// A missing or empty argument list is rejected before any parsing.
					if (null == params || 0 == params.length) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					}
					int index = -1;
					try {
						index = Integer.parseInt(params[0]);
						// After a successful unregistration, and also after a non-numeric index,
						// the listener table is printed again so the remaining indexes are
						// visible.
						df.unregisterListener(index);
					} catch(NumberFormatException e) {
						writer.println(MESSAGE_UNSUCCESSFUL_UNREG);
						writer.println(MESSAGE_INVALID_ARG);
						executeCommand("l", null, writer);
						return;
					}
					writer.println(MESSAGE_SUCCESSFUL_UNREG);
					executeCommand("l", null, writer);
					return;
				}
				if ("use".equals(command) || "useservice".equals(command)) {
					if (null == params || 0 == params.length) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					}
					int index = -1;
					try {
						index = Integer.parseInt(params[0]);
					} catch(NumberFormatException e1) {
						writer.println(MESSAGE_INVALID_ARG);
						return;
					} catch(Exception e2) {
						writer.println(MESSAGE_EXCEPTION);
						e2.printStackTrace(writer);
						return;
					}
					// useService's boolean decides the outcome: false prints
					// MESSAGE_INVALID_SERVICE, true prints nothing.
					if (!(params.length > 0 && df.useService(index))) {
						writer.println(MESSAGE_INVALID_SERVICE);
					}
					return;
				}
				break;
			}
			case 'v' : {
				if ("vars".equals(command) || "v".equals(command)) {
					Hashtable result = df.getStateVars();
					printInfo(writer, result, MESSAGE_NO_VARS);
					return;
				}
				break;
			}
			case 'w' : {
				if ("watch".equals(command) || "w".equals(command)) {
					// Only a positive result is announced, followed by the listener table; zero or
					// less prints nothing.
					int listenerIndex = 0;
					// Branches are tried in order: no parameters watches the selected device, one
					// parameter other than 'all' is a device number, '-s n' is a service number,
					// and 'all' anywhere else watches everything. For example, 'watch -s' alone
					// has one parameter, so it is parsed as a device number and prints
					// MESSAGE_INVALID_ARG.
					if (params == null || params.length == 0) {
						listenerIndex = df.listenToSelectedDevice();
						if (listenerIndex > 0) {
							writer.println(MESSAGE_ADDING_LISTENER + listenerIndex + ".");
							executeCommand("l", null, writer);
						}
					} else if (params.length == 1 && !"all".equals(params[0])) {
						int index = -1;
						try {
							index = Integer.parseInt(params[0]);
							listenerIndex = df.listenToDevice(index);
						} catch (NumberFormatException e1) {
							writer.println(MESSAGE_INVALID_ARG);
							return;
						} catch(Exception e2) {
							writer.println(MESSAGE_EXCEPTION);
							e2.printStackTrace(writer);
							return;
						}
						if (listenerIndex > 0) {
							writer.println(MESSAGE_ADDING_LISTENER + listenerIndex + ".");
							executeCommand("l", null, writer);
						}
					} else if (params.length > 1 && "-s".equals(params[0])) {
						int index = -1;
						try {
							// The service number is the second parameter; a non-number here prints
							// MESSAGE_INVALID_SERVICE rather than MESSAGE_INVALID_ARG.
							index = Integer.parseInt(params[1]);
							listenerIndex = df.listenToService(index);
						} catch (NumberFormatException e1) {
							writer.println(MESSAGE_INVALID_SERVICE);
							return;
						} catch (Exception e2) {
							writer.println(MESSAGE_EXCEPTION);
							e2.printStackTrace(writer);
							return;
						}
						if (listenerIndex > 0) {
							writer.println(MESSAGE_ADDING_LISTENER + listenerIndex + ".");
							executeCommand("l", null, writer);
						}
					} else if (paramSearch("all", params)) {
						listenerIndex = df.listenToAll();
						if (listenerIndex > 0) {
							writer.println(MESSAGE_ADDING_LISTENER + listenerIndex + ".");
							executeCommand("l", null, writer);
						}
					} else {
						writer.println(MESSAGE_INVALID_ARG);
					}
					return;
				}
				break;
			}
		    case COMMAND_C : {
		       // Only 'c' or 'control' with at least one parameter is handled; 'control' with no
		       // parameters, or a longer word starting with 'c', ends in the invalid-command
		       // message.
		       if (!(1 == command.length()
		    	          || COMMAND_CONTROL.equals(command))
		    	          || null == params || params.length <= 0) {
		    	          break;
		    	      }
		    	      // -s takes precedence wherever it appears; -r must come first and be
		    	      // followed by the device number, as in 'c -r 4'. Neither action prints a
		    	      // confirmation.
		    	      if (paramSearch(PARAM_S, params)) {
		    	          df.forceSearch();
		    	          return;
		    	      } else if (PARAM_R.equals(params[0]) && params.length > 1)  {
		    	    	  int deviceIndex;
		    	    	  try {
		    	    		  deviceIndex = Integer.parseInt(params[1]);
		    	    	  } catch (NumberFormatException nfe) {
		    	    		  writer.println(MESSAGE_INVALID_ARG);
		    	    		  return;
		    	    	  }
		    	          // The parsed number goes to removeIndexedDevice without a range check
		    	          // here.
		    	          df.removeIndexedDevice(deviceIndex);
		    	          return;
		    	      }
		    	      break;
		    	  }
		}
		// Reached only through a break above; every handled command returns earlier.
		writer.println(MESSAGE_INVALID_COMMAND + command + "!");
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
	 */
	public final CommandInfo[] getCommandsInfo() {
		// Returns the shared static array itself, not a copy.
		return INFOS;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
	 */
	public final String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
	 */
	public final String getGroupName() {
		return GROUP_NAME;
	}
	
	/**
	 * Search for a parameter in parameters list.
	 * @param name - parameter to search.
	 * @param params - parameter list.
	 * @return Returns true if parameter found and false if not.
	 */
	private boolean paramSearch(String name, String[] params) {
		// Null params count as no match, so callers need not check first.
		if (params == null) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			if (name.equals(params[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Formats output to string and prints it.
	 * @param writer - PrintStream instance.
	 * @param events - Information to print.
	 * @param errorString - String to print instead if the Dictionary given is null or empty.
	 */
	public static void printInfo(PrintStream writer, Dictionary events, String errorString) {
		// Null and empty input are treated alike: only errorString is printed.
		if (events == null || events.isEmpty()) {
			writer.println(errorString);
		} else {
			// Copies into a new table with each value replaced by its toString text; every key
			// must be a String, or the cast below throws ClassCastException.
			Hashtable result = new Hashtable();
			Enumeration keys = events.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = events.get(key).toString();
				result.put(key, value);
			}
			// The copy is handed to PCommandsUtils.printDictionary with fixed formatting
			// arguments.
			PCommandsUtils.printDictionary(result, writer, true, 5, true, 100, true);
		}
	}
}
