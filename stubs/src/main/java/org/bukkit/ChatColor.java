// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), GREEN('a'), YELLOW('e'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
