/*
 * Data for one core destruction: the mind, its death count, its remaining lives, its recovery
 * state and its respawn time.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MindCoreLifecycleEvent(Type type, UUID mindId, UUID coreEntityId, long gameTime, int deathCount,
        int remainingLives, State state, long respawnAt) {
    public enum Type { CORE_DESTROYED }

    public enum State { REMNANT_RECOVERY }
}
