/*
 * Reads before-and-after values of a recovery to decide which achievement it earned.
 */
package com.sx.sporeaimod;

public final class MindRecoveryAchievementRules {
    private MindRecoveryAchievementRules() {
    }

    public static boolean fallbackEligible(boolean wasNativeRecovery, boolean recoveryActiveAfter, int livesBefore,
            int livesAfter, boolean permanentlyDeadAfter) {
        // A native recovery that has ended and cost a life without permanent death; lives 3 to 2
        // qualifies.
        return wasNativeRecovery && !recoveryActiveAfter && livesAfter < livesBefore && !permanentlyDeadAfter;
    }

    public static boolean nativeCompletionEligible(boolean wasTumorRecovery, boolean recoveryActiveAfter, int livesBefore,
            int livesAfter) {
        return wasTumorRecovery && !recoveryActiveAfter && livesAfter == livesBefore;
    }
}
