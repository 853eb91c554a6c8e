package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The deployable Spore units with their Chinese names, as offered to the AI and shown to players.
 */
public final class SporeEntityCatalog {
    /** Unit id to Chinese name, in tier order (the units of WarUnitTierCatalog). */
    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        String[] pairs = {
                "inf_human 感染者", "inf_villager 感染村民", "inf_pillager 感染掠夺者", "inf_vindicator 感染卫道士",
                "inf_evoker 感染唤魔者", "inf_wanderer 感染流浪商人", "inf_drowned 感染溺尸", "inf_hazmat 感染防化兵",
                "inf_player 感染玩家", "inf_witch 感染女巫", "scamper 疾行者", "vigil 守望者", "clicker 咔哒者",
                "spitter 喷吐者", "leaper 跃袭者", "stalker 潜猎者", "mound 菌丘",
                "knight 菌骑士", "vanguard 先锋", "braiomil 布雷奥米尔", "braurei 布劳雷", "delusioner 幻惑者",
                "bloater 膨胀者", "charger 冲锋者",
                "wendigo 温迪戈", "brute 蛮兽", "berserker 狂战士", "ogre 食人魔", "inquisitor 审判者",
                "hevoker 异化唤魔者", "brot 布罗特", "goliath 歌利亚", "hindrac 欣德拉克",
                "howitzer 榴弹巨兽", "hindenburg 兴登堡", "sieger 攻城者", "gazenbreacher 破墙者",
                "hohlfresser 空洞吞噬者", "kraken 克拉肯", "stahl 钢甲", "leviathan 利维坦", "verfall 腐朽者",
                "umagi 乌玛吉", "illager_sieger 掠夺攻城者", "grakensenker 深渊沉没者", "stahlmorder 钢铁屠夫",
                "verfalldrache 腐朽之龙"
        };
        for (String pair : pairs) {
            String[] parts = pair.split(" ");
            NAMES.put("spore:" + parts[0], parts[1]);
        }
    }

    private SporeEntityCatalog() {
    }

    public record AiCatalogSelection(String text, int count) {
    }

    /**
     * Up to limit units, those the query names by id, path or Chinese name first, then the rest in
     * tier order. One line each: id, name and nutrient cost.
     */
    public static AiCatalogSelection selectAiCatalog(String query, int limit) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<String> named = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, String> unit : NAMES.entrySet()) {
            String path = unit.getKey().substring("spore:".length());
            boolean mentioned = text.contains(unit.getKey()) || text.contains(path) || text.contains(unit.getValue());
            (mentioned ? named : others).add(unit.getKey());
        }
        named.addAll(others);
        List<String> chosen = named.subList(0, Math.min(limit, named.size()));
        StringBuilder lines = new StringBuilder();
        for (String id : chosen) {
            lines.append("- ").append(id).append("（").append(NAMES.get(id)).append("）消耗 ")
                    .append(UnitNutrientCostService.cost(id)).append(" 养分\n");
        }
        return new AiCatalogSelection(lines.toString().strip(), chosen.size());
    }

    public static String getLocalizedName(String id) {
        String name = NAMES.get(SporeUnitCatalog.canonicalizeId(id));
        return name == null ? id : name;
    }

    /**
     * A unit id from a full id, a bare path or a Chinese name; anything else comes back trimmed and
     * lower-cased.
     */
    public static String fuzzyMatchId(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        String id = SporeUnitCatalog.canonicalizeId(clean);
        if (NAMES.containsKey(id)) {
            return id;
        }
        for (Map.Entry<String, String> unit : NAMES.entrySet()) {
            if (unit.getValue().equals(clean)) {
                return unit.getKey();
            }
        }
        return clean;
    }
}
