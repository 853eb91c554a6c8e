/*
 * Immutable snapshot of the conflict settings. fromConfig reads every MultiMindConfig value once
 * into this record, so code holding one tuning sees a single consistent set for as long as it
 * keeps it.
 */
package com.sx.sporeaimod;

public record MindConflictTuning(
        boolean enabled, boolean jealousyEnabled, boolean territoryEnabled, boolean dialogueEnabled,
        boolean hostileBorderDefense, double intensity, double coreRadius, double warningRadius,
        double tensionDecayPerMinute, int conflictTimeoutMinutes, double hostileThreshold, double warThreshold,
        int truceMinimumMinutes) {
    public static MindConflictTuning fromConfig() {
        // Arguments must follow the record component order exactly, because several neighbouring
        // components share a type and a swap would still compile, for example the two thresholds
        // or the radii.
        return new MindConflictTuning(
                MultiMindConfig.CONFLICT_ENABLED.get(), MultiMindConfig.CONFLICT_JEALOUSY_ENABLED.get(),
                MultiMindConfig.CONFLICT_TERRITORY_ENABLED.get(), MultiMindConfig.CONFLICT_DIALOGUE_ENABLED.get(),
                MultiMindConfig.CONFLICT_HOSTILE_BORDER_DEFENSE.get(), MultiMindConfig.CONFLICT_INTENSITY.get(),
                MultiMindConfig.CONFLICT_CORE_RADIUS.get(), MultiMindConfig.CONFLICT_WARNING_RADIUS.get(),
                MultiMindConfig.CONFLICT_TENSION_DECAY_PER_MINUTE.get(),
                MultiMindConfig.CONFLICT_TIMEOUT_MINUTES.get(), MultiMindConfig.CONFLICT_HOSTILE_THRESHOLD.get(),
                MultiMindConfig.CONFLICT_WAR_THRESHOLD.get(), MultiMindConfig.CONFLICT_TRUCE_MINIMUM_MINUTES.get());
    }
}
