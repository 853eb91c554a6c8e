package com.sx.sporeaimod;

public final class MindRecoveryAchievementRules {
    private MindRecoveryAchievementRules() {
    }

    /** A fallback counts when recovery really ended with a life lost and the mind still lives. */
    public static boolean fallbackEligible(boolean wasNativeRecovery, boolean recoveryActiveAfter,
                                           int livesBefore, int livesAfter, boolean permanentlyDeadAfter) {
        return wasNativeRecovery && !recoveryActiveAfter && livesAfter < livesBefore && !permanentlyDeadAfter;
    }

    /** A completion counts when recovery from the tumor stage really ended with no life lost. */
    public static boolean nativeCompletionEligible(boolean wasTumorRecovery, boolean recoveryActiveAfter,
                                                   int livesBefore, int livesAfter) {
        return wasTumorRecovery && !recoveryActiveAfter && livesAfter == livesBefore;
    }
}
