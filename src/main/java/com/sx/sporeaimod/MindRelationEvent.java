/*
 * One relation event between two minds, which can be tied to a player; each type carries a tension
 * weight and a serious flag.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MindRelationEvent(Type type, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {

    public enum Type {
        UNIT_ATTACK(2.0D, false),
        UNIT_KILL(5.0D, false),
        MIND_GIRL_ATTACK(15.0D, true),
        CORE_ATTACK(12.0D, true),
        /**
         * The heaviest type, worth 20 unit attacks.
         */
        CORE_DESTROYED(40.0D, true),
        PLAYER_SIDED(8.0D, false),
        TERRITORY_INCURSION(3.0D, false);

        final double weight;
        final boolean serious;

        Type(double weight, boolean serious) {
            this.weight = weight;
            this.serious = serious;
        }
    }
}
