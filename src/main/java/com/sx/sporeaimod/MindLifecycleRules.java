/*
 * A lineage can regenerate only while its mind is not permanently dead.
 */
package com.sx.sporeaimod;

public final class MindLifecycleRules {
    private MindLifecycleRules() {
    }

    public static boolean canLineageRegenerate(boolean permanentlyDead) {
        return !permanentlyDead;
    }
}
