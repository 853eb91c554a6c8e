package com.sx.sporeaimod;

public final class WarTacticalRolePolicy {
    private WarTacticalRolePolicy() {
    }

    public static int selectionWeight(SporeUnitCatalog.TacticalRole effective,
                                      SporeUnitCatalog.TacticalRole builtIn,
                                      WarMilitaryTier tier) {
        return (effective != builtIn ? 2 : 1) * (6 - effective.ordinal()) + tier.level();
    }
}
