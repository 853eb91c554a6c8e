// Stand-in for Minecraft's DefaultAttributes: the attribute suppliers per entity type (filled from EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Stand-in hook: the host sets what EntityAttributeCreationEvent collected. */
    public static void set(Map<EntityType<?>, AttributeSupplier> suppliers) {
        SUPPLIERS.clear();
        SUPPLIERS.putAll(suppliers);
    }
}
