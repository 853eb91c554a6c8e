package com.sx.sporeaimod;

/**
 * How strongly a war wave favours a unit: front-line roles first, stronger tiers more, and a role
 * set by config counts double so overrides steer the wave. Always at least 1.
 */
public final class WarTacticalRolePolicy {
    private WarTacticalRolePolicy() {
    }

    public static int selectionWeight(SporeUnitCatalog.TacticalRole effective,
                                      SporeUnitCatalog.TacticalRole builtIn,
                                      WarMilitaryTier tier) {
        int roleWeight = switch (effective) {
            case ASSAULT -> 6;
            case INFANTRY -> 5;
            case SKIRMISHER -> 4;
            case RANGED -> 3;
            case SUPPORT -> 2;
            case SIEGE -> 1;
        };
        return (effective != builtIn ? 2 * roleWeight : roleWeight) + tier.level();
    }
}
