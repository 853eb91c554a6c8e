/*
 * Maps spore unit ids to Chinese display names. The map is used to build a short, cost-annotated
 * unit list for AI prompts, to localize ids, and to resolve raw input to an id.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SporeEntityCatalog {
    private static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        // The string alternates path and name; the loop reads it two items at a time, so a path
        // without a name would throw during class initialization.
        String[] pairs = ("inf_human 感染者 inf_villager 感染村民 inf_pillager 感染掠夺者 inf_vindicator 感染卫道士"
                + " inf_evoker 感染唤魔者 inf_wanderer 感染流浪商人 inf_drowned 感染溺尸 inf_hazmat 感染防化兵"
                + " inf_player 感染玩家 inf_witch 感染女巫 scamper 疾行者 vigil 守望者 clicker 咔哒者"
                + " spitter 喷吐者 leaper 跃袭者 stalker 潜猎者 mound 菌丘"
                + " knight 菌骑士 vanguard 先锋 braiomil 布雷奥米尔 braurei 布劳雷 delusioner 幻惑者"
                + " bloater 膨胀者 charger 冲锋者"
                + " wendigo 温迪戈 brute 蛮兽 berserker 狂战士 ogre 食人魔 inquisitor 审判者"
                + " hevoker 异化唤魔者 brot 布罗特 goliath 歌利亚 hindrac 欣德拉克"
                + " howitzer 榴弹巨兽 hindenburg 兴登堡 sieger 攻城者 gazenbreacher 破墙者"
                + " hohlfresser 空洞吞噬者 kraken 克拉肯 stahl 钢甲 leviathan 利维坦 verfall 腐朽者"
                + " umagi 乌玛吉 illager_sieger 掠夺攻城者 grakensenker 深渊沉没者 stahlmorder 钢铁屠夫"
                + " verfalldrache 腐朽之龙").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            // Every key gets the "spore:" prefix, and LinkedHashMap keeps the listed order.
            NAMES.put("spore:" + pairs[i], pairs[i + 1]);
        }
    }

    private SporeEntityCatalog() {
    }

    public record AiCatalogSelection(String text, int count) {
    }

    public static AiCatalogSelection selectAiCatalog(String query, int limit) {
        String text = query.toLowerCase(Locale.ROOT);
        // The sort key is false for units whose path (the id after the 6-character "spore:"
        // prefix) or Chinese name appears in the query. false sorts before true and the sort is
        // stable, so mentioned units come first in catalog order, then the rest, up to limit. For
        // "send a leaper", spore:leaper comes first.
        List<String> chosen = NAMES.keySet().stream().sorted(Comparator.comparing(
                id -> !text.contains(id.substring(6)) && !text.contains(NAMES.get(id)))).limit(limit).toList();
        StringBuilder lines = new StringBuilder();
        for (String id : chosen) {
            // Each line reads "- id（name）" followed by the unit's nutrient cost from
            // UnitNutrientCostService.
            lines.append("- ").append(id).append("（").append(NAMES.get(id)).append("）消耗 ")
                    .append(UnitNutrientCostService.cost(id)).append(" 养分\n");
        }
        // strip drops the final newline; count is the number of units listed.
        return new AiCatalogSelection(lines.toString().strip(), chosen.size());
    }

    public static String getLocalizedName(String id) {
        // The id is canonicalized first, so a bare path such as "leaper" also resolves; unknown
        // ids come back unchanged.
        return NAMES.getOrDefault(SporeUnitCatalog.canonicalizeId(id), id);
    }

    public static String fuzzyMatchId(String raw) {
        String clean = raw.trim().toLowerCase(Locale.ROOT);
        String id = SporeUnitCatalog.canonicalizeId(clean);
        // Tries the canonical id first, then an exact Chinese name, and otherwise returns the
        // cleaned input; " Leaper " gives spore:leaper and 疾行者 gives spore:scamper.
        return NAMES.containsKey(id) ? id : NAMES.keySet().stream().filter(unit -> NAMES.get(unit).equals(clean)).findFirst().orElse(clean);
    }
}
