/*
 * Normalizes spore unit ids, decides which ones can be deployed, and gives each a tactical role
 * from a built-in table.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SporeUnitCatalog {
    public enum TacticalRole {
        ASSAULT, INFANTRY, SKIRMISHER, RANGED, SUPPORT, SIEGE
    }

    private static final Map<String, TacticalRole> BUILT_IN_ROLES = new HashMap<>();

    static {
        roles(TacticalRole.INFANTRY, "inf_human inf_villager inf_pillager inf_vindicator inf_evoker inf_wanderer"
                + " inf_drowned inf_hazmat inf_player inf_witch clicker");
        roles(TacticalRole.SKIRMISHER, "scamper leaper stalker");
        roles(TacticalRole.RANGED, "spitter vigil bloater");
        roles(TacticalRole.ASSAULT, "knight vanguard charger wendigo brute berserker ogre goliath");
        roles(TacticalRole.SUPPORT, "mound braiomil braurei delusioner inquisitor hevoker brot hindrac");
        roles(TacticalRole.SIEGE, "howitzer hindenburg sieger illager_sieger gazenbreacher hohlfresser kraken"
                + " grakensenker stahl stahlmorder leviathan verfall verfalldrache umagi");
    }

    private SporeUnitCatalog() {
    }

    /**
     * Paths are space-separated and get the "spore:" prefix; a path listed under two roles would
     * keep the later one.
     */
    private static void roles(TacticalRole role, String paths) {
        for (String path : paths.split(" ")) {
            BUILT_IN_ROLES.put("spore:" + path, role);
        }
    }

    public static String canonicalizeId(String unitId) {
        String id = unitId.trim().toLowerCase(Locale.ROOT);
        // " Leaper " becomes "spore:leaper", "minecraft:zombie" keeps its namespace, and a blank
        // string stays empty.
        return id.isEmpty() || id.contains(":") ? id : "spore:" + id;
    }

    public static boolean isDeployableUnit(String unitId) {
        String id = canonicalizeId(unitId);
        // Only the spore namespace qualifies, minus proto and any id containing "tumor".
        return id.startsWith("spore:") && !id.equals("spore:proto") && !id.contains("tumor");
    }

    public static TacticalRole builtInTacticalRoleFor(String unitId) {
        // Ids missing from the table fall back to INFANTRY.
        return BUILT_IN_ROLES.getOrDefault(canonicalizeId(unitId), TacticalRole.INFANTRY);
    }
}
