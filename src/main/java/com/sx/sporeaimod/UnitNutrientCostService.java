package com.sx.sporeaimod;

public final class UnitNutrientCostService {
    private UnitNutrientCostService() {
    }

    public static int cost(String unitId) {
        return switch (WarUnitTierCatalog.tierFor(unitId, WarTuning.fromConfig())) {
            case NONE -> 0;
            case TIER_1 -> HiveConfig.COST_TIER_1.get();
            case TIER_2 -> HiveConfig.COST_TIER_2.get();
            case TIER_3 -> HiveConfig.COST_TIER_3.get();
            case TIER_4 -> HiveConfig.COST_TIER_4.get();
            case TIER_5 -> HiveConfig.COST_TIER_5.get();
        };
    }
}
