// Stand-in for Minecraft's GoalSelector: holds the goals by priority (the stand-in does not run them).
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoalSelector {
    private final Map<Goal, Integer> goals = new LinkedHashMap<>();

    public void addGoal(int priority, Goal goal) { goals.put(goal, priority); }

    /** Stand-in accessor: goal to priority. */
    public Map<Goal, Integer> getGoals() { return goals; }
}
