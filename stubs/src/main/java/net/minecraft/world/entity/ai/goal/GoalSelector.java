// Stand-in for Minecraft's GoalSelector (goals are not run).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    public void addGoal(int priority, Goal goal) {
    }
}
