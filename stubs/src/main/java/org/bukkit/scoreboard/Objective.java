// Stands in for the Paper server API: an objective, its title, slot and scores.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Objective {
    private final String title;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot slot;

    public Objective(String title) {
        this.title = title;
    }

    public String getDisplayName() { return title; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, key -> new Score());
    }

    // The entries from the highest score down, as a sidebar lists them.
    public List<String> getEntries() {
        List<String> entries = new ArrayList<>(scores.keySet());
        entries.sort((a, b) -> Integer.compare(scores.get(b).getScore(), scores.get(a).getScore()));
        return entries;
    }
}
