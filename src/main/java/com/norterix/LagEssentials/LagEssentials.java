/*
 * Measures the server's ticks per second, reports it through the lag command, and removes dropped
 * items, experience orbs and creature mobs from every world, either on demand with le clear or
 * automatically. A one-tick repeating task counts ticks per wall-clock second into ticksPS, and
 * the automation timer and both commands read that shared value on the main server thread. The
 * automation task's handle is kept in autoTask so a player-issued reload can start or cancel it
 * when automation.enabled changes. Every removal pass reads its three settings.clearlag flags from
 * the config at the moment it runs.
 */
package com.norterix.LagEssentials;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class LagEssentials extends JavaPlugin {
	/**
	 * Smoothed ticks-per-second figure read by the lag command and the automation check; it stays
	 * 0 until a full second has been counted, so an early lag check reports 0 and "Poor".
	 */
	public int ticksPS = 0;
	/**
	 * Epoch second the counter is currently filling, computed as currentTimeMillis divided by
	 * 1000.
	 */
	public long curSecond = 0L;
	
	public final Logger logger = Logger.getLogger("Minecraft");
	
	/**
	 * Handle of the automatic clearing timer, null until one is scheduled; kept so the reload
	 * command can cancel it.
	 */
	BukkitTask autoTask = null;
	
	@Override
	public void onEnable() {
		// Writes the bundled config.yml only when none exists yet, so the automation and settings
		// keys read below are present.
		saveDefaultConfig();
		
		logger.info("[LagEssentials] LagEssentials v" + this.getDescription().getVersion() + " has been enabled on your server.");
		
		// Counts ticks within each wall-clock second and keeps a running average in ticksPS
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			// cSec is recomputed on every tick; numTicks counts the ticks seen so far in
			// curSecond.
			long cSec = 0L;
			int numTicks = 0;

			@Override
			public void run() {
				cSec = System.currentTimeMillis() / 1000L;
				if (curSecond == cSec)
					numTicks++;
				else {
					curSecond = cSec;
					// When the second rolls over, the finished second's count is averaged with the
					// old value using integer division, e.g. ticksPS 20 and 17 ticks give
					// (20+17)/2 = 18; a ticksPS of 0 takes the raw count instead.
					ticksPS = (ticksPS == 0) ? numTicks : (ticksPS + numTicks) / 2;
					// Starts at 1 because the tick that noticed the new second belongs to that
					// second.
					numTicks = 1;
				}
			}
		}, 20L, 1L);
		
		// getBoolean yields false when the key is absent, so automation stays off unless it is
		// configured.
		Boolean checkAuto = getConfig().getBoolean("automation.enabled");
		
		if (checkAuto.equals(true)) {
			// This runs on the main thread every 3600 ticks, about three minutes at 20 tps, with
			// the first check after one full period.
			autoTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
				// Removes each entity of the enabled kinds in every world; the else-if chain tests
				// each entity once, and anything that is not an Item, ExperienceOrb or Creature is
				// never removed.
				public void clearLag() {
					Boolean clearItems = getConfig().getBoolean("settings.clearlag.items");
					Boolean clearXP = getConfig().getBoolean("settings.clearlag.xp");
					Boolean clearMobs = getConfig().getBoolean("settings.clearlag.mobs");
					
					for(World world: getServer().getWorlds()) {
						for(Entity entity : world.getEntities()) {
							if (entity instanceof Item) {
								if (clearItems.equals(true))
									entity.remove();
							} else if (entity instanceof ExperienceOrb) {
								if (clearXP.equals(true))
									entity.remove();
							} else if (entity instanceof Creature) {
								if (clearMobs.equals(true))
									entity.remove();
							}
						}
					}
				}

				@Override
				public void run() {
					// The threshold is read on each run, so a reload changes it without
					// rescheduling; with when set to 15, a ticksPS of 15 or less triggers
					// clearing.
					int minTPS = getConfig().getInt("automation.when");

					if (ticksPS <= minTPS) clearLag();

				}
			}, 3600L, 3600L);
		}
	}
	
	@Override
	public void onDisable() {
		logger.info("[LagEssentials] LagEssentials v" + this.getDescription().getVersion() + " has been disabled on your server.");
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Command names are matched case-insensitively.
		if (cmd.getName().equalsIgnoreCase("lag")) {
			if (sender instanceof Player) {
				Player player = (Player) sender;
				if (player.hasPermission("lag.essentials.check")) {
					String cText = "";
					ChatColor cColor;
					// Bands: 18 or more is Good, 16 and 17 are OK, and 15 or less, including the 0
					// seen before the first measured second, is Poor; the console branch below
					// uses the same bands.
					if (ticksPS >= 18) {
						cColor = ChatColor.GREEN;
						cText = "Good";
					} else if (ticksPS <= 17 && ticksPS > 15) {
						cColor = ChatColor.YELLOW;
						cText = "OK";
					} else {
						cColor = ChatColor.RED;
						cText = "Poor";
					}
					player.sendMessage(ChatColor.AQUA + "Server is currently running at: " + ticksPS + " tps.");
					player.sendMessage(ChatColor.AQUA + "Performance: " + cColor + cText);
				} else {
					player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
				}
			} else {
				
				String cText = "";
				
				if (ticksPS >= 18) {
					cText = "Good";
				} else if (ticksPS <= 17 && ticksPS > 15) {
					cText = "OK";
				} else {
					cText = "Poor";
				}
				logger.info("[LagEssentials] Server is currently running at: " + ticksPS + " tps.");
				logger.info("[LagEssentials] Performance: " + cText);
				
			}
			
			// Returning true keeps Bukkit from printing the command's usage text.
			return true;
		} else if (cmd.getName().equalsIgnoreCase("le")) {
			// Only exactly one argument selects a subcommand; no arguments or several fall through
			// to the help screen.
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("reload")) {
					if (sender instanceof Player) {
						Player player = (Player) sender;
						if (player.hasPermission("lag.essentials.reload")) {
							
							// The flag is sampled before and after the reload so only a change of
							// state starts or cancels the timer; if it stays enabled, the existing
							// task keeps running and picks up new thresholds and flags on its next
							// run.
							Boolean autoBefore = getConfig().getBoolean("automation.enabled");
							
							this.reloadConfig();
							
							Boolean autoAfter = getConfig().getBoolean("automation.enabled");
							
							if (autoBefore.equals(false) && autoAfter.equals(true)) {
								// A console reload may have left the old task running.
								if (autoTask != null)
									autoTask.cancel();
								// The new timer has the same body, 3600-tick delay and period as
								// the one scheduled in onEnable.
								autoTask = getServer().getScheduler().runTaskTimer(this, new Runnable() {
									public void clearLag() {
										Boolean clearItems = getConfig().getBoolean("settings.clearlag.items");
										Boolean clearXP = getConfig().getBoolean("settings.clearlag.xp");
										Boolean clearMobs = getConfig().getBoolean("settings.clearlag.mobs");
										
										for(World world: getServer().getWorlds()) {
											for(Entity entity : world.getEntities()) {
												if (entity instanceof Item) {
													if (clearItems.equals(true))
														entity.remove();
												} else if (entity instanceof ExperienceOrb) {
													if (clearXP.equals(true))
														entity.remove();
												} else if (entity instanceof Creature) {
													if (clearMobs.equals(true))
														entity.remove();
												}
											}
										}
									}

									@Override
									public void run() {
										int minTPS = getConfig().getInt("automation.when");

										if (ticksPS <= minTPS) clearLag();

									}
								}, 3600L, 3600L);
							} else if (autoBefore.equals(true) && autoAfter.equals(false)) {
								if (autoTask != null)
									autoTask.cancel();
							}
							
							player.sendMessage(ChatColor.AQUA + "LagEssentials config file reloaded.");
						} else {
							player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
						}
					} else {
						// The console reload rereads the config without starting or cancelling
						// autoTask; a task that is already running still reads the new values on
						// its next run.
						this.reloadConfig();
						logger.info("[LagEssentials] Config file reloaded.");
					}
				} else if (args[0].equalsIgnoreCase("clear")) {
					// The console gets a counted clear with no permission check and returns early;
					// the player path below repeats the same pass behind the lag.essentials.clear
					// permission.
					if (!(sender instanceof Player)) {
						
						Boolean clearItems = getConfig().getBoolean("settings.clearlag.items");
						Boolean clearXP = getConfig().getBoolean("settings.clearlag.xp");
						Boolean clearMobs = getConfig().getBoolean("settings.clearlag.mobs");
						
						// Counters record only entities actually removed, so a kind whose flag is
						// off reports 0.
						int itemC = 0, xpC = 0, mobC = 0;
						
						for(World world: getServer().getWorlds()) {
							for(Entity entity : world.getEntities()) {
								if (entity instanceof Item) {
									if (clearItems.equals(true)) {
										entity.remove();
										itemC++;
									}
								} else if (entity instanceof ExperienceOrb) {
									if (clearXP.equals(true)) {
										entity.remove();
										xpC++;
									}
								} else if (entity instanceof Creature) {
									if (clearMobs.equals(true)) {
										entity.remove();
										mobC++;
									}
								}
							}
						}
						
						logger.info("[LagEssentials] Cleared Lag: " + itemC + " item drops, " + xpC + " xp orbs, " + mobC + " mobs.");
						
						return true;
					}
					
					Player player = (Player) sender;
					if (player.hasPermission("lag.essentials.clear")) {
						Boolean clearItems = getConfig().getBoolean("settings.clearlag.items");
						Boolean clearXP = getConfig().getBoolean("settings.clearlag.xp");
						Boolean clearMobs = getConfig().getBoolean("settings.clearlag.mobs");
						
						int itemC = 0, xpC = 0, mobC = 0;
						
						for(World world: getServer().getWorlds()) {
							for(Entity entity : world.getEntities()) {
								if (entity instanceof Item) {
									if (clearItems.equals(true)) {
										entity.remove();
										itemC++;
									}
								} else if (entity instanceof ExperienceOrb) {
									if (clearXP.equals(true)) {
										entity.remove();
										xpC++;
									}
								} else if (entity instanceof Creature) {
									if (clearMobs.equals(true)) {
										entity.remove();
										mobC++;
									}
								}
							}
						}
						
						player.sendMessage(ChatColor.AQUA + "Cleared Lag: " + itemC + " item drops, " + xpC + " xp orbs, " + mobC + " mobs.");
					} else {
						player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
					}
				} else {
					// Reached for any single argument other than reload or clear.
					if (sender instanceof Player) {
						Player player = (Player) sender;
						player.sendMessage(ChatColor.AQUA + "[LagEssentials] Invalid arugment. Type /le for help.");
					} else {
						logger.info("[LagEssentials] Invalid arugment. Type /le for help.");
					}
				}
			} else {
				if (sender instanceof Player) {
					Player player = (Player) sender;
					
					player.sendMessage(ChatColor.AQUA + "[LagEssentials] Help Screen");
					player.sendMessage(ChatColor.AQUA + "/le reload - Reload Config");
					player.sendMessage(ChatColor.AQUA + "/le clear - Manually clear lag");
					player.sendMessage(ChatColor.AQUA + "/lag - Check server lag");
				} else {
					logger.info("[LagEssentials] Help Screen");
					logger.info("/le reload - Reload Config");
					logger.info("/le clear - Manually clear lag");
					logger.info("/lag - Check server lag");
				}
			}
			
			return true;
		}
		
		// Any other command name is left unhandled, so Bukkit shows its usage message.
		return false;
	}
}
