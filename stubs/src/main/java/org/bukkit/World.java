// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;

public class World {
	private final List<Entity> entities = new CopyOnWriteArrayList<>();

	public List<Entity> getEntities() {
		return entities;
	}

	public <T extends Entity> T spawn(T entity) {
		entity.world = this;
		entities.add(entity);
		return entity;
	}
}
