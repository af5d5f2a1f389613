// Stand-in for the Bukkit/Paper API (org.bukkit.command.Command): ReferralX takes it as a parameter only.
package org.bukkit.command;

public class Command {
}
