/*
 * Describes one command of a PluggableCommands group for the shell's help: its name and aliases,
 * its help text and its parameters.
 */
package com.zalnoren.util.pcommands;

/**
 * Information about a command and its parameters.
 */
public class CommandInfo {

	/**
	 * The command name followed by its aliases.
	 */
	public final String[] names;

	/**
	 * The help text of the command.
	 */
	public final String help;

	/**
	 * Pairs of parameter and its description, or null when the command takes no parameters.
	 */
	public final String[] params;

	/**
	 * Construct CommandInfo.
	 */
	public CommandInfo(String[] names, String help, String[] params) {
		this.names = names;
		this.help = help;
		this.params = params;
	}

}
