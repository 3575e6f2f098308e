// Stand-in for the Bukkit server, not the real one: one plug-in, one world, a console on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creature;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private static final Logger log = Logger.getLogger("Minecraft");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final World world = new World();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = log::info;
	public final JavaPlugin plugin;
	private int rate = 20;
	private boolean running = true;

	/**
	 * Unlike Bukkit, whose Server is an interface, this class builds itself, loading and enabling
	 * its one plug-in in the constructor.
	 */
	public Server(ClassLoader loader, File pluginsDir) throws Exception {
		plugin = JavaPlugin.load(this, loader, pluginsDir);
		plugin.onEnable();
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public List<World> getWorlds() {
		// This always returns a one-element list, whereas a Bukkit server lists every loaded
		// world.
		return List.of(world);
	}

	public void console(String line) {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
			case "stop" -> {
				running = false;
				plugin.onDisable();
			}
			case "tick" -> rate = Integer.parseInt(words[2]);
			case "op" -> player(words[1]).op = true;
			case "summon" -> world.spawn(words[1].equals("item") ? new Item()
					: words[1].equals("experience_orb") ? new ExperienceOrb() : new Creature());
			case "as" -> command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			default -> command(console, words);
		}
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, n -> world.spawn(new Player(n)));
	}

	// Only the commands that plugin.yml names reach the plug-in.
	private void command(CommandSender sender, String[] words) {
		String name = words[0].toLowerCase();
		if (plugin.getDescription().get("commands." + name) == null)
			log.info("Unknown command: " + words[0]);
		else
			plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] args) throws Exception {
		System.setErr(System.out);
		System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%n");
		Server server = new Server(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }), new File("plugins"));
		Queue<String> lines = new ConcurrentLinkedQueue<>();
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// Commands run on the tick thread between ticks, as on a real server.
		for (long next = System.nanoTime(); server.running;) {
			server.scheduler.tick();
			for (String line; server.running && (line = lines.poll()) != null;)
				server.console(line);
			next += 1_000_000_000L / server.rate;
			Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
		}
		System.exit(0);
	}
}
