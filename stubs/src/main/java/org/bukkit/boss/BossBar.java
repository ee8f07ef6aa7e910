// Stands in for the Paper server API: a boss bar; each player who sees it is shown every change.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(player);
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
        players.forEach(this::show);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        players.forEach(this::show);
    }

    private void show(Player player) {
        player.show("boss bar: " + title + " (" + Math.round(progress * 100) + "%)");
    }
}
