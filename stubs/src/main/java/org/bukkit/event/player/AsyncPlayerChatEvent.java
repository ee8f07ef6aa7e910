// Stands in for the Paper server API: a player is about to chat; the format takes the name and the message.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;
    private String format = "<%1$s> %2$s";

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public void setFormat(String format) { this.format = format; }

    /**
     * Only this stub has getLine; it formats with getName, where the server formats chat with the
     * display name.
     */
    public String getLine() {
        return String.format(format, getPlayer().getName(), message);
    }
}
