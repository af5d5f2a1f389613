// Stand-in for the Bukkit/Paper API (org.bukkit.command.Command).
package org.bukkit.command;

public class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
