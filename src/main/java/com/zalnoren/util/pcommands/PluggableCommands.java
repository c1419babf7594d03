/*
 * A group of console shell commands. A bundle registers one as a service, and the shell
 * dispatches each line typed as "group command params" to the group's executeCommand.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * Console shell commands group.
 */
public interface PluggableCommands {

	/**
	 * Executes a command of this group.
	 * @param command - the command name or alias.
	 * @param params - the command parameters, an empty array when there are none.
	 * @param writer - stream that receives the command output.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer);

	/**
	 * @return Returns the names, help and parameters of every command of the group.
	 */
	public CommandInfo[] getCommandsInfo();

	/**
	 * @return Returns the description of the group.
	 */
	public String getGroupHelpMessage();

	/**
	 * @return Returns the name that prefixes the group's commands.
	 */
	public String getGroupName();

}
