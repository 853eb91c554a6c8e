/*
 * Decides while the mixin configuration loads which mixins to apply, skipping those whose target
 * classes are absent. onLoad probes the class loader once for a marker class per group and stores
 * four flags. shouldApplyMixin then checks each mixin's simple name against four name sets and
 * consults the matching flag. The framework calls onLoad before it asks about any single mixin, so
 * the flags are already set.
 */
package com.sx.sporeaimod.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SporeAiMixinPlugin implements IMixinConfigPlugin {
    /**
     * Holds simple class names, not fully qualified ones, because shouldApplyMixin strips the
     * package before comparing.
     */
    private static final Set<String> TACZ_MIXINS = Set.of(
            "HumanoidMindEntityCombatFoodMixin",
            "HumanoidMindEntityTaczMixin",
            "RangedCombatGoalTaczMixin"
    );
    private static final Set<String> SPORE_MIXINS = Set.of(
            "InfectedPillagerArrowPersistenceMixin",
            "SporeInfectionAffiliationMixin",
            "SporeEvolutionAffiliationMixin",
            "SporeHazmatEvolutionAffiliationMixin",
            "SporeStarvationAchievementMixin"
    );
    private static final Set<String> VERFALL_MIXINS = Set.of(
            "VerfalldrachenAttackAuthorityMixin",
            "VerfalldrachenGoalLifecycleMixin"
    );
    private static final Set<String> CREATE_MIXINS = Set.of(
            "CreateSeatMindGirlOffsetMixin",
            "CreateSeatMindGirlReseatMixin"
    );

    private boolean taczAvailable;
    private boolean sporeAvailable;
    private boolean verfalldracheAvailable;
    private boolean createAvailable;

    @Override
    public void onLoad(String mixinPackage) {
        ClassLoader loader = getClass().getClassLoader();
        this.taczAvailable = classResourceExists(loader, "com.tacz.guns.api.item.IGun");
        this.sporeAvailable = classResourceExists(loader, "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager");
        this.verfalldracheAvailable = classResourceExists(loader, "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen");
        this.createAvailable = classResourceExists(loader, "com.simibubi.create.content.contraptions.actors.seat.SeatEntity");
    }

    /**
     * Looks up the .class file as a resource instead of loading the class, so the probe loads no
     * class before mixins can transform it; 'a.b.C' is checked as 'a/b/C.class'.
     */
    private static boolean classResourceExists(ClassLoader loader, String binaryName) {
        String resourceName = binaryName.replace('.', '/') + ".class";
        return loader.getResource(resourceName) != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // 'com.sx.sporeaimod.mixin.HumanoidMindEntityTaczMixin' yields
        // 'HumanoidMindEntityTaczMixin', which is in TACZ_MIXINS, so it applies only if
        // taczAvailable is set; a name found in none of the sets always applies.
        int separator = mixinClassName.lastIndexOf('.');
        String simpleName = separator >= 0 ? mixinClassName.substring(separator + 1) : mixinClassName;
        return (!TACZ_MIXINS.contains(simpleName) || taczAvailable)
                && (!SPORE_MIXINS.contains(simpleName) || sporeAvailable)
                && (!VERFALL_MIXINS.contains(simpleName) || verfalldracheAvailable)
                && (!CREATE_MIXINS.contains(simpleName) || createAvailable);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond the mixin configuration's own list.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
