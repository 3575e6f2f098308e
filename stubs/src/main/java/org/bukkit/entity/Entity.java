// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import org.bukkit.World;

public class Entity {
	public World world;

	public void remove() {
		world.getEntities().remove(this);
	}
}
