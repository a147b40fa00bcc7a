package de.belderen.goyoutube.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when a player has become a YouTuber: at once when online, else on the next join.
 */
public class YouTuberEvent extends Event {

	private static final HandlerList handlers = new HandlerList();
	private Player player;

	public YouTuberEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

}
