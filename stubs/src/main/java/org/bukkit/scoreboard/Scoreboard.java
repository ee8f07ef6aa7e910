// Stands in for the Paper server API: a scoreboard and its objectives.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

public class Scoreboard {
    private final List<Objective> objectives = new ArrayList<>();

    public Objective registerNewObjective(String name, String criteria, String title) {
        // Name and criteria are ignored; Bukkit also refuses a repeated name.
        Objective objective = new Objective(title);
        objectives.add(objective);
        return objective;
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives) {
            if (objective.getDisplaySlot() == slot) return objective;
        }
        return null;
    }
}
