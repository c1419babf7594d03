/*
 * STAND-IN for the console shell that hosts PluggableCommands groups. It reads lines, lists the
 * registered groups and their commands on "help", and dispatches "group command params" to the
 * group registered with that "group" property. It ends on "exit" or at the end of input.
 */
package console;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in console shell.
 */
public class Shell {

	private BundleContext bc;

	public Shell(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Executes the lines read until "exit" or the end of input.
	 */
	public void run(BufferedReader in, PrintStream out) throws IOException {
		String line;
		while ((line = in.readLine()) != null && !"exit".equals(line.trim())) {
			String[] words = line.trim().split("\\s+");
			if (words[0].length() > 0) {
				execute(words, out);
			}
		}
	}

	/**
	 * Executes one line split into words.
	 */
	public void execute(String[] words, PrintStream out) {
		try {
			if ("help".equals(words[0])) {
				help(words.length > 1 ? words[1] : "*", out);
				return;
			}
			ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(),
					"(group=" + words[0] + ")");
			if (refs == null || words.length < 2) {
				out.println("Unknown command: " + String.join(" ", words) + ". Type help.");
				return;
			}
			String[] params = new String[words.length - 2];
			System.arraycopy(words, 2, params, 0, params.length);
			((PluggableCommands) bc.getService(refs[0])).executeCommand(words[1], params, out);
			bc.ungetService(refs[0]);
		} catch (Exception e) {
			out.println(e);
		}
	}

	/**
	 * Lists the groups matching the name, and the commands of a group named in full.
	 */
	private void help(String group, PrintStream out) throws InvalidSyntaxException {
		ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(),
				"(group=" + group + ")");
		for (int i = 0; refs != null && i < refs.length; i++) {
			out.println(refs[i].getProperty("group") + " - " + refs[i].getProperty("description"));
			if ("*".equals(group)) {
				continue;
			}
			CommandInfo[] infos = ((PluggableCommands) bc.getService(refs[i])).getCommandsInfo();
			for (int j = 0; j < infos.length; j++) {
				out.println("  " + String.join(", ", infos[j].names) + "\t" + infos[j].help);
				for (int k = 0; infos[j].params != null && k < infos[j].params.length; k += 2) {
					out.println("      " + infos[j].params[k] + "\t" + infos[j].params[k + 1]);
				}
			}
			bc.ungetService(refs[i]);
		}
	}

}
