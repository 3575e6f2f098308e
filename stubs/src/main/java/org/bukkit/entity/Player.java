// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
	private final String name;
	public boolean op = false;

	public Player(String name) {
		this.name = name;
	}

	// An operator has every permission; nobody else has any.
	public boolean hasPermission(String permission) {
		return op;
	}

	@Override
	public void sendMessage(String message) {
		Logger.getLogger("Minecraft").info("[" + name + "] " + message);
	}
}
