/*
 * JUnit tests that boot the plug-in on the Server class in a temporary plugins folder and check
 * what it logs, writes and removes. Every message sent to the "Minecraft" logger lands in one
 * static list, whether it comes from the console sender or from a player's sendMessage. start and
 * run clear that list, so each assertion sees only its own lines. When the plug-in must see a
 * config.yml edit at enable, the test makes the edit with config before calling start. It then
 * drives the plug-in with console lines through run, advances the scheduler by hand with tick, and
 * checks message lists, plug-in fields and entity classes.
 */
package com.norterix.LagEssentials;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Server;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test loads the plug-in as the stand-in server does and drives it with console lines.
class LagEssentialsTest {
	/**
	 * Every test shares this list, and the handler is added once per class load, so start and run
	 * must clear it.
	 */
	static final List<String> log = new ArrayList<>();
	static {
		// publish is overridden to keep only each record's message text, so nothing is written to
		// a stream.
		Logger.getLogger("Minecraft").addHandler(new StreamHandler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
		});
	}
	static final String REFUSED = "§cYou do not have permission to use this command.";

	@TempDir
	File dir;
	Server server;
	LagEssentials plugin;

	/**
	 * Call this after any config edits, because the constructor loads and enables the plug-in, and
	 * enabling leaves an existing config.yml as it is.
	 */
	void start() throws Exception {
		log.clear();
		server = new Server(getClass().getClassLoader(), dir);
		plugin = (LagEssentials) server.plugin;
	}

	String bundled() throws Exception {
		return new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
	}

	// Edits the data folder's config.yml, written from the bundled one when absent, so that
	// tests starting with an edited one see it left alone.
	void config(String... edits) throws Exception {
		Path file = dir.toPath().resolve("LagEssentials/config.yml");
		String text = Files.exists(file) ? Files.readString(file) : bundled();
		// Edits come in pairs, and each pair replaces every occurrence of edits[i] with edits[i +
		// 1]; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < edits.length; i += 2)
			text = text.replace(edits[i], edits[i + 1]);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	List<String> run(String... lines) {
		log.clear();
		for (String line : lines)
			server.console(line);
		return List.copyOf(log);
	}

	void tick(int n) {
		for (int i = 0; i < n; i++)
			server.getScheduler().tick();
	}

	List<?> entities() {
		// Gives the classes in spawn order. Players spawned by op or as stay in the world, and the
		// tests expect every clear to keep them.
		return server.getWorlds().get(0).getEntities().stream().map(Object::getClass).toList();
	}

	static void nextSecond() throws InterruptedException {
		// Sleeps until 10 ms past the next whole second; at 12.345 s it sleeps 1010 - 345 = 665
		// ms, waking at 13.010 s.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
	}

	@Test
	void enableWritesConfigOnlyWhenAbsentAndDisableLogs() throws Exception {
		start();
		assertEquals(List.of("[LagEssentials] LagEssentials v1.0 has been enabled on your server."), log);
		assertEquals(bundled(), Files.readString(dir.toPath().resolve("LagEssentials/config.yml")));
		assertEquals(List.of("[LagEssentials] LagEssentials v1.0 has been disabled on your server."), run("stop"));
	}

	@Test
	void countsEveryTickOfASecondFirstReadingAsIsThenAveraged() throws Exception {
		start();
		tick(19);
		nextSecond();
		tick(10);
		nextSecond();
		tick(1);
		assertEquals(10, plugin.ticksPS);
		tick(19);
		nextSecond();
		tick(1);
		// The test expects 15, the mean of the earlier reading of 10 and the 20 ticks (1 + 19)
		// made within the following second.
		assertEquals(15, plugin.ticksPS);
	}

	@Test
	void lagReportsBandsToConsoleAndPermittedPlayers() throws Exception {
		start();
		run("op alice");
		// Console lines come plain, while a player's lines get §b, and the band's colour code
		// comes before its name.
		for (String[] band : new String[][] { { "18", "Good", "§a" }, { "16", "OK", "§e" }, { "15", "Poor", "§c" } }) {
			plugin.ticksPS = Integer.parseInt(band[0]);
			assertEquals(List.of("[LagEssentials] Server is currently running at: " + band[0] + " tps.", "[LagEssentials] Performance: " + band[1],
					"[alice] §bServer is currently running at: " + band[0] + " tps.", "[alice] §bPerformance: " + band[2] + band[1]),
					run("lag", "as alice lag"));
		}
		// bob was never opped, so Player denies him every permission.
		assertEquals(List.of("[bob] " + REFUSED), run("as bob lag"));
	}

	@Test
	void clearRemovesOnlyWhatSettingsAllowAndNeverPlayers() throws Exception {
		config("xp: true", "xp: false", "mobs: false", "mobs: true");
		start();
		run("op alice", "summon item", "summon experience_orb", "summon zombie");
		assertEquals(List.of("[LagEssentials] Cleared Lag: 1 item drops, 0 xp orbs, 1 mobs."), run("le clear"));
		assertEquals(List.of("[bob] " + REFUSED, "[alice] §bCleared Lag: 1 item drops, 0 xp orbs, 1 mobs."),
				run("summon item", "summon zombie", "as bob le clear", "as alice le clear"));
		// The orb survives because xp clearing is off, and alice and bob, spawned by op and as,
		// are never removed.
		assertEquals(List.of(Player.class, ExperienceOrb.class, Player.class), entities());
	}

	@Test
	void automaticClearEvery3600TicksAtOrBelowTheThreshold() throws Exception {
		// With a threshold that no reading reaches, the clear always fires; setting it to -1 later
		// is expected to stop it.
		config("when: 15", "when: 1000000");
		start();
		run("summon item");
		tick(3599);
		assertEquals(List.of(Item.class), entities());
		tick(1);
		assertEquals(List.of(), entities());
		config("when: 1000000", "when: -1");
		run("le reload", "summon item");
		tick(3600);
		assertEquals(List.of(Item.class), entities());
	}

	@Test
	void playersReloadStartsAndCancelsTheTaskConsolesOnlyRereads() throws Exception {
		config("enabled: true", "enabled: false", "when: 15", "when: 1000000");
		start();
		assertNull(plugin.autoTask);
		config("enabled: false", "enabled: true");
		assertEquals(List.of("[bob] " + REFUSED, "[alice] §bLagEssentials config file reloaded."),
				run("as bob le reload", "op alice", "as alice le reload", "summon item"));
		tick(3600);
		assertEquals(List.of(Player.class, Player.class), entities());
		config("enabled: true", "enabled: false");
		run("as alice le reload", "summon item");
		tick(3600);
		assertEquals(List.of(Player.class, Player.class, Item.class), entities());
		config("enabled: false", "enabled: true");
		// A console reload rereads the file, but the ticks that follow show that it starts no
		// task.
		assertEquals(List.of("[LagEssentials] Config file reloaded."), run("le reload"));
		tick(3600);
		assertEquals(List.of(Player.class, Player.class, Item.class), entities());
	}

	@Test
	void helpScreenAndInvalidArgument() throws Exception {
		start();
		List<String> help = List.of("[LagEssentials] Help Screen", "/le reload - Reload Config", "/le clear - Manually clear lag", "/lag - Check server lag");
		assertEquals(help, run("le"));
		assertEquals(help, run("le a b"));
		assertEquals(help.stream().map(line -> "[alice] §b" + line).toList(), run("as alice le"));
		// Unlike the help lines, the player's copy of this message keeps the [LagEssentials]
		// prefix.
		assertEquals(List.of("[LagEssentials] Invalid arugment. Type /le for help.", "[alice] §b[LagEssentials] Invalid arugment. Type /le for help."),
				run("le foo", "as alice le foo"));
	}
}
