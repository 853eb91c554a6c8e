package com.sx.sporeaimod;

public final class MindLifecycleRules {
    private MindLifecycleRules() {
    }

    /** Remnants of a permanently dead mind can no longer grow it back. */
    public static boolean canLineageRegenerate(boolean permanentlyDead) {
        return !permanentlyDead;
    }
}
