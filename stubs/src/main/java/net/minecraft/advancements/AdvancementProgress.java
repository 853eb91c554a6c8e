// Stand-in for Minecraft's AdvancementProgress.
package net.minecraft.advancements;

import java.util.*;

public class AdvancementProgress {
    private final Set<String> remaining;

    public AdvancementProgress(Advancement advancement) { remaining = new HashSet<>(advancement.criteria()); }

    public boolean grantProgress(String criterion) { return remaining.remove(criterion); }
    /**
     * Every criterion must be granted here, unlike Minecraft, where one criterion of each
     * requirement group is enough.
     */
    public boolean isDone() { return remaining.isEmpty(); }
}
