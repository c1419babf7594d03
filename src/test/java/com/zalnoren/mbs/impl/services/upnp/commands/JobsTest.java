/*
 * Each test boots a fresh Felix framework through Launcher, which registers a control point and
 * its three robot devices: Robot Arm with its child Wrist Sensor, and Line Follower. It then
 * starts the Activator on the system bundle's context and takes the upnp command group back from
 * the registry. Commands are sent in one of two ways: run calls executeCommand directly and
 * captures the shared console, while type feeds lines through a new Shell. Most tests chain calls,
 * because listings number the devices, services and actions, and index reads those numbers for
 * later commands.
 */
package com.zalnoren.mbs.impl.services.upnp.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.upnp.UPnPEventListener;

import console.Launcher;
import console.Shell;

/**
 * One test a job of the upnp command group, then the rules they rest on: the framework, the
 * robots and the control point of the launcher, the Activator started on it and the commands
 * taken from the service registry.
 */
public class JobsTest {

	/**
	 * Each test gets its own new folder for the framework cache, so no bundle state carries over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Framework framework;
	private BundleContext bc;
	/**
	 * This same instance is stopped by hand in stopUnregistersGroupAndListeners, so it must be the
	 * one that was started in start.
	 */
	private Activator activator = new Activator();
	private PluggableCommands upnp;

	@Before
	public void start() throws Exception {
		framework = Launcher.boot(storage.getRoot());
		bc = framework.getBundleContext();
		// The activator runs on the system bundle's context without being installed as a bundle,
		// so its registrations are made through bc.
		activator.start(bc);
		upnp = (PluggableCommands) bc.getService(bc.getServiceReference(PluggableCommands.class.getName()));
	}

	@After
	public void stop() throws Exception {
		// waitForStop(0) waits with no timeout, so the framework and everything registered on it
		// are gone before the next test boots.
		framework.stop();
		framework.waitForStop(0);
	}

	/** The console: listeners keep the stream they were made with, as in the shell. */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream console = new PrintStream(out, true);

	/** Runs a command and returns what it printed, events included. */
	private String run(String command, String... params) {
		// The buffer is reset rather than replaced, so events that listeners made in an earlier
		// run print during a later command show up in that later command's result.
		out.reset();
		upnp.executeCommand(command, params, console);
		return out.toString();
	}

	/** Types lines into the shell and returns what it printed. */
	private String type(String lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The shell writes to its own buffer, not to console, so listener events do not appear in
		// what type returns.
		new Shell(bc).run(new BufferedReader(new StringReader(lines)), new PrintStream(out, true));
		return out.toString();
	}

	/** The number printed before the line that ends with the text. */
	private static String index(String listing, String text) {
		for (String line : listing.split("\n")) {
			if (line.endsWith(text)) {
				// This takes the first token of the matching line; for example "  1     Wrist
				// Sensor" gives "1".
				return line.trim().split("\\s+")[0];
			}
		}
		// The error carries the whole listing so that a failure shows which entries were printed.
		throw new AssertionError(text + " is not in:\n" + listing);
	}

	/** Selects the arm, lists its services and uses the first one. */
	private void useJoint() {
		run("device", index(run("root"), "Robot Arm"));
		// Services are listed first because their numbering gives the index that use takes.
		run("use", index(run("services"), "serviceId:Joint"));
	}

	@Test
	public void startListsTheGroup() throws Exception {
		assertTrue(type("help\n").contains("upnp - UPnP related commands"));
	}

	@Test
	public void groupHelpListsEveryCommand() throws Exception {
		String help = type("help upnp\n");
		// The group must report exactly 15 commands.
		assertEquals(15, upnp.getCommandsInfo().length);
		assertTrue(help.contains("treeview, tree, t\tPrints all devices in the current context."));
		assertTrue(help.contains("-r {n}\tUPnP device with number {n} will be processed as expired."));
	}

	@Test
	public void rootListsRootDevicesOnly() {
		String roots = run("r");
		assertTrue(roots.contains("Robot Arm") && roots.contains("Line Follower"));
		assertFalse(roots.contains("Wrist Sensor"));
		// "r" and "root" must print the same listing.
		assertEquals(roots, run("root"));
	}

	@Test
	public void listShowsLevelAllAndProperties() {
		// Without -a the listing leaves out the child Wrist Sensor, and -p adds each device's
		// properties.
		assertFalse(run("ls").contains("Wrist Sensor"));
		assertTrue(run("list", "-a").contains("Wrist Sensor"));
		assertTrue(run("ls", "-p").contains("'s UPnP.device.UDN"));
		assertTrue(run("ls", "-a", "-p").contains("uuid:robot-arm-1-wrist"));
	}

	@Test
	public void deviceSelectsAndListsChildren() {
		String roots = run("root");
		assertTrue(run("dev", index(roots, "Robot Arm")).contains("Wrist Sensor"));
		// The parameter "p" steps back up to the root level and prints the same listing as root.
		assertEquals(roots, run("dev", "p"));
		assertEquals(Commands.MESSAGE_NO_CHILDREN + "\n", run("device", index(roots, "Line Follower")));
		assertEquals(Commands.MESSAGE_INVALID_ARG + "\n", run("dev", "x"));
	}

	@Test
	public void treeNumbersSelectDevices() {
		String tree = run("tree");
		assertTrue(tree.contains("/---Wrist Sensor"));
		run("device", index(tree, "/---Wrist Sensor"));
		assertTrue(run("p").contains("uuid:robot-arm-1-wrist"));
		// Once the wrist sensor is selected, the tree holds only that device and numbers it 1.
		assertEquals("  1     Wrist Sensor\n", run("t"));
	}

	@Test
	public void propertiesOfSelectedOrIndexedDevice() {
		assertEquals(Commands.MESSAGE_NO_DEVICE + "\n", run("properties"));
		String roots = run("root");
		assertTrue(run("p", index(roots, "Line Follower")).contains("uuid:line-bot-2"));
		run("dev", index(roots, "Robot Arm"));
		assertTrue(run("p").contains("urn:schemas-upnp-org:device:RobotArm:1"));
	}

	@Test
	public void servicesOfSelectedIndexedOrAllDevices() {
		String roots = run("root");
		assertTrue(run("serv", "-a").contains("Service: urn:upnp-org:serviceId:Drive"));
		assertTrue(run("serv", index(roots, "Line Follower")).contains("Provider: Line Follower: uuid:line-bot-2"));
		run("dev", index(roots, "Robot Arm"));
		assertTrue(run("services").contains("Service: urn:upnp-org:serviceId:Joint"));
	}

	@Test
	public void useServiceChecksTheIndex() {
		run("device", index(run("root"), "Robot Arm"));
		run("services");
		// The arm has a single service, so index 2 is rejected. A missing or null parameter array
		// gives the invalid-argument message, and a valid use prints nothing.
		assertEquals(Commands.MESSAGE_INVALID_SERVICE + "\n", run("use", "2"));
		assertEquals(Commands.MESSAGE_INVALID_ARG + "\n", run("use"));
		assertEquals(Commands.MESSAGE_INVALID_ARG + "\n", run("use", (String[]) null));
		assertEquals("", run("useservice", "1"));
	}

	@Test
	public void actionsOfTheUsedService() {
		assertEquals(Commands.MESSAGE_NO_ACTIONS + "\n", run("actions"));
		useJoint();
		String actions = run("actions");
		assertTrue(actions.contains("Rotate") && actions.contains("Grip") && actions.contains("Home"));
	}

	@Test
	public void actionInfoShowsEveryArgument() {
		useJoint();
		String info = run("action", index(run("actions"), "Rotate"));
		assertTrue(info.contains("Angle associated with var: Angle"));
		assertTrue(info.contains("Speed associated with var: Speed"));
		assertTrue(info.contains("java.lang.Integer"));
		assertEquals(Commands.MESSAGE_MISSING_ACTION + "\n", run("action", "9"));
	}

	@Test
	public void invokeReturnsComputedOutput() {
		useJoint();
		String actions = run("actions");
		String rotate = index(actions, "Rotate");
		String out = run("invoke", rotate, "Angle=120", "Speed=3");
		assertTrue(out.startsWith(Commands.MESSAGE_ACTION_SUCCESS));
		// Angle starts at 90, so Rotate to 120 gives Previous 90 and Travel |120-90| = 30. Home
		// then returns from 120 to 90, which is again a Travel of 30. Leaving out Speed raises an
		// IllegalArgumentException, and its message quotes the action command.
		assertTrue(out.matches("(?s).*Previous +90\n.*Travel +30\n"));
		assertTrue(run("invoke", index(actions, "Home")).contains("Travel     30"));
		out = run("invoke", rotate, "Angle=120");
		assertTrue(out.startsWith(Commands.MESSAGE_EXCEPTION));
		assertTrue(out.contains("IllegalArgumentException") && out.contains("\"action " + rotate + "\""));
	}

	@Test
	public void varsListTypesAndBounds() {
		assertEquals(Commands.MESSAGE_NO_VARS + "\n", run("vars"));
		useJoint();
		assertTrue(run("v").contains("Angle java.lang.Integer higher than 0 lower than 180"));
	}

	@Test
	public void watchPrintsEventsOfMatchingListenersOnly() {
		String roots = run("root");
		// The first watch on the Line Follower becomes listener number 1.
		assertTrue(run("w", index(roots, "Line Follower")).startsWith(Commands.MESSAGE_ADDING_LISTENER + "1."));
		useJoint();
		run("services");
		run("w", "-s", "1");
		String out = run("invoke", index(run("actions"), "Grip"), "Close=true");
		// Gripped starts false, so Close=true changes it and produces exactly one event. It comes
		// from the Joint service listener, because the Line Follower listener's filter does not
		// match the arm.
		assertTrue(out.contains("New Event: \nDevice: uuid:robot-arm-1\nService: urn:upnp-org:serviceId:Joint\n"));
		assertTrue(out.contains("Variable: Gripped    Value:      true"));
		assertEquals(1, out.split("New Event").length - 1);
		run("use", "1");
		out = run("invoke", index(run("actions"), "Grip"), "Close=true");
		assertFalse("an unchanged variable sends no event", out.contains("New Event"));
	}

	@Test
	public void listenersNameWhatTheyWatch() {
		assertEquals(Commands.MESSAGE_NO_LISTENERS + "\n", run("listeners"));
		run("watch", "all");
		run("device", index(run("root"), "Robot Arm"));
		run("w");
		String listeners = run("l");
		// The listing names what each listener watches: all events, or the device UDN that was
		// selected when w ran.
		assertTrue(listeners.contains("1     Listener for all UPnP events"));
		assertTrue(listeners.contains("2     Device Listener for uuid:robot-arm-1"));
	}

	@Test
	public void unwatchStopsTheEvents() {
		run("w", "all");
		String out = run("u", "1");
		// Unwatching the only listener prints success followed by the empty-listeners message.
		assertTrue(out.startsWith(Commands.MESSAGE_SUCCESSFUL_UNREG + "\n" + Commands.MESSAGE_NO_LISTENERS));
		useJoint();
		assertFalse(run("invoke", index(run("actions"), "Grip"), "Close=true").contains("New Event"));
		assertEquals(Commands.MESSAGE_INVALID_ARG + "\n", run("unw"));
		assertEquals(Commands.MESSAGE_INVALID_ARG + "\n", run("unw", (String[]) null));
		// A non-numeric index does not raise the invalid-argument message; it is reported as an
		// unsuccessful unregistration.
		assertTrue(run("unwatch", "x").startsWith(Commands.MESSAGE_UNSUCCESSFUL_UNREG));
	}

	@Test
	public void controlPointRemovesAndSearches() {
		String all = run("ls", "-a");
		// Removing the arm prints nothing, and the launcher's control point also drops its child.
		// After a search, every missing robot is registered again, so the full listing regains its
		// original line count.
		assertEquals("", run("c", "-r", index(all, "Robot Arm")));
		assertFalse(run("ls", "-a").contains("Robot Arm"));
		assertFalse("children leave with their parent", run("ls", "-a").contains("Wrist Sensor"));
		assertEquals("M-SEARCH requests sequence will be sent asynchronously.\n", run("control", "-s"));
		assertEquals(all.split("\n").length, run("ls", "-a").split("\n").length);
		assertEquals("There is no device with the given index.\n", run("c", "-r", "9"));
	}

	/**
	 * This framework is started without Launcher, so it has no control point. Commands is built
	 * directly over a DeviceFinder on that framework.
	 */
	@Test
	public void controlWithoutControlPoint() throws Exception {
		HashMap config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.newFolder().getPath());
		Framework bare = new FrameworkFactory().newFramework(config);
		bare.start();
		DeviceFinder finder = new DeviceFinder(bare.getBundleContext());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Commands(finder).executeCommand("c", new String[] {"-s"}, new PrintStream(out, true));
		assertEquals("UPnP Control Point can not be found!\n", out.toString());
		bare.stop();
		bare.waitForStop(0);
	}

	@Test
	public void invalidCommands() {
		assertEquals("Invalid command: xyz!\n", run("xyz"));
		// "action" given without an index is reported as an invalid command, not as an invalid
		// argument.
		assertEquals("Invalid command: action!\n", run("action"));
	}

	@Test
	public void stopUnregistersGroupAndListeners() throws Exception {
		run("w", "all");
		// The shell stops at "exit", so "upnp w all" never runs and nothing is printed.
		assertEquals("", type("exit\nupnp w all\n"));
		// Stopping the activator must remove both the group and the listener that "w all"
		// registered.
		activator.stop(bc);
		assertNull(bc.getServiceReference(PluggableCommands.class.getName()));
		assertNull(bc.getServiceReference(UPnPEventListener.class.getName()));
	}

	@Test
	public void invokeParsesEachJavaType() {
		run("device", index(run("root"), "Line Follower"));
		run("serv");
		run("use", "1");
		String actions = run("actions");
		// Forward=false with Speed=30 gives Velocity -30, and Stop reports the velocity it had
		// before setting it to zero. "fast" is not an Integer, so that invoke prints only the
		// invalid-argument message.
		assertTrue(run("invoke", index(actions, "Drive"), "Forward=false", "Speed=30").contains("Velocity     -30"));
		assertTrue(run("invoke", index(actions, "Stop")).contains("Velocity     -30"));
		assertTrue(run("invoke", index(actions, "Drive"), "Speed=30", "Backward=true").contains("Missing argument: Forward"));
		assertTrue(run("invoke", index(actions, "Drive"), "Speed=fast", "Forward=true").equals(Commands.MESSAGE_INVALID_ARG + "\n"));
		run("device", index(run("root"), "Robot Arm"));
		// With the arm selected, its only child, Wrist Sensor, is numbered 1. "gripper" then gives
		// a Length of 7.
		run("device", "1");
		run("serv");
		run("use", "1");
		actions = run("actions");
		assertTrue(run("invoke", index(actions, "SetLabel"), "Text=gripper").contains("Length     7"));
	}

}
