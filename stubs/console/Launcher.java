/*
 * STAND-IN for the host program of the bundle: it embeds the real Apache Felix framework, shares
 * the API packages from the class path, offers the stand-in robots through the stand-in control
 * point, installs and starts the built bundle from target/ and runs the stand-in shell on
 * standard input. On "exit" or the end of input it stops the framework.
 */
package console;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import robots.ControlPoint;
import robots.Robot;

/**
 * Starts the framework, the bundle and the shell.
 */
public class Launcher {

	/**
	 * Packages that the bundle, the shell and the stand-ins share through the system bundle.
	 */
	private static final String SHARED_PACKAGES = "org.osgi.service.upnp;version=1.2.1,"
		+ "com.zalnoren.util.pcommands;version=1.0.0,com.zalnoren.mbs.services.upnp.api;version=1.0.0";

	/**
	 * Starts a framework with a fresh storage folder and registers the control point, which
	 * registers the robots.
	 */
	public static Framework boot(File storage) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext bc = framework.getBundleContext();
		ControlPoint controlPoint = new ControlPoint(bc, Robot.all(bc));
		bc.registerService(UPnPControlPoint.class.getName(), controlPoint, null);
		controlPoint.forceSearch();
		return framework;
	}

	public static void main(String[] args) throws Exception {
		File[] jars = new File("target").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			System.err.println("No bundle in target/: run mvn package first.");
			System.exit(1);
		}
		Framework framework = boot(new File("target/felix-cache"));
		BundleContext bc = framework.getBundleContext();
		bc.installBundle(jars[0].toURI().toString()).start();
		new Shell(bc).run(new BufferedReader(new InputStreamReader(System.in)), System.out);
		framework.stop();
		framework.waitForStop(0);
	}

}
