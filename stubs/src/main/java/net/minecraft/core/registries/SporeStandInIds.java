// Stand-in for Spore's registrations: every spore: entity id the mod names (one line each) and the remnant block.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class SporeStandInIds {
    public static final List<String> ENTITY_IDS = List.of(
            "proto", "hivetumor", "mound",
            "sieger", "howitzer", "stahl", "hohlfresser", "gazenbreacher", "kraken", "grakensenker",
            "leviathan", "hindenburg", "verfall", "verfalldrache",
            "berserker", "bloater", "braiomil", "braurei", "brot", "brute", "charger", "clicker", "delusioner",
            "goliath", "hevoker", "hindrac", "illager_sieger", "inf_drowned", "inf_evoker", "inf_hazmat",
            "inf_human", "inf_pillager", "inf_player", "inf_villager", "inf_vindicator", "inf_wanderer",
            "inf_witch", "inquisitor", "knight", "leaper", "ogre", "scamper", "spitter", "stahlmorder",
            "stalker", "umagi", "vanguard", "vigil", "wendigo");

    private SporeStandInIds() {
    }

    static void registerAll() {
        for (String id : ENTITY_IDS) {
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("spore", id),
                    EntityType.Builder.<SporeMob>of(SporeMob::new, MobCategory.MONSTER).sized(0.6F, 1.8F).build(id));
        }
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("spore", "brain_remnants"),
                new Block(true, null));
    }

    /** A plain spore mob: Spore's own behaviour is not part of the stand-in. */
    public static class SporeMob extends PathfinderMob {
        public SporeMob(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }
}
