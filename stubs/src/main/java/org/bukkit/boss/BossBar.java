// Stands in for the Paper server API: a boss bar; each player who sees it is shown every change.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private String shown;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
        shown = line();
        player.show(shown);
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            player.show("boss bar removed");
        }
    }

    public void removeAll() {
        for (Player player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        changed();
    }

    // Players are shown the bar again only when what they see has changed.
    private void changed() {
        if (line().equals(shown)) return;
        shown = line();
        for (Player player : players) {
            player.show(shown);
        }
    }

    private String line() {
        return "boss bar: " + title + " (" + Math.round(progress * 100) + "%)";
    }
}
