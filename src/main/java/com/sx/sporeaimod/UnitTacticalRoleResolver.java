package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

public final class UnitTacticalRoleResolver {
    private UnitTacticalRoleResolver() {
    }

    public static SporeUnitCatalog.TacticalRole effectiveRole(String unitId, List<? extends String> overrides) {
        String id = SporeUnitCatalog.canonicalizeId(unitId);
        for (String entry : overrides) {
            int split = entry.indexOf('=');
            if (split > 0 && id.equals(SporeUnitCatalog.canonicalizeId(entry.substring(0, split)))) {
                try {
                    return SporeUnitCatalog.TacticalRole.valueOf(entry.substring(split + 1).trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return SporeUnitCatalog.builtInTacticalRoleFor(id);
    }
}
