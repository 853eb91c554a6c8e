/** Stand-in for NeoForge's ConfigurationScreen. */
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.*;
import java.util.function.*;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.data.models.blockstates.PropertyDispatch.QuadFunction;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.*;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final QuadFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen;

    /**
     * The parent is ignored here and in the section screen, while NeoForge's screens return to it
     * when closed.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent,
            QuadFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.mod = mod;
        this.sectionScreen = sectionScreen;
    }

    protected void init() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : ConfigTracker.INSTANCE.configSet(type)) {
                Component title = Component.literal(config.getFileName());
                if (config.getModId().equals(mod.getModId())) addRenderableWidget(Button.builder(title,
                        b -> minecraft.setScreen(sectionScreen.apply(this, type, config, title))).build());
            }
        }
    }

    public static class ConfigurationSectionScreen extends Screen {
        public record Context(String modId, ModConfigSpec modSpec, Set<? extends UnmodifiableConfig.Entry> entries,
                Map<String, Object> valueSpecs) {
        }

        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) { }

        protected final Context context;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            this(new Context(modConfig.getModId(), (ModConfigSpec) modConfig.getSpec(),
                    ((ModConfigSpec) modConfig.getSpec()).getValues().entrySet(),
                    ((ModConfigSpec) modConfig.getSpec()).getSpec().valueMap()), title);
        }

        private ConfigurationSectionScreen(Context context, Component title) { super(title); this.context = context; }

        protected void init() {
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                String key = entry.getKey();
                Object spec = context.valueSpecs().get(key);
                // Each non-enum value becomes a read-only text label here, where NeoForge builds
                // editable widgets such as toggles and edit boxes.
                Element element = entry.getRawValue() instanceof ModConfigSpec.EnumValue ev
                        ? createEnumValue(key, (ModConfigSpec.ValueSpec) spec, ev::get, ev::set)
                        : entry.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv ? label(key, cv.get())
                        : createSection(key, (UnmodifiableConfig) spec, entry.getValue());
                if (element != null) addRenderableWidget(element.widget());
            }
        }

        protected Component getTooltipComponent(String key, ModConfigSpec.Range<?> range) {
            return Component.translatable(context.modId() + ".configuration." + key + ".tooltip");
        }

        protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            Component name = Component.translatable(context.modId() + ".configuration." + key);
            return subconfig.isEmpty() ? null : new Element(name, getTooltipComponent(key, null), Button.builder(name,
                    b -> minecraft.setScreen(new ConfigurationSectionScreen(new Context(context.modId(), context.modSpec(),
                            subsection.entrySet(), subconfig.valueMap()), name))).build(), false);
        }

        /**
         * Only shows the current value as a label and never calls target, unlike NeoForge, which
         * offers a cycling button that writes the chosen constant.
         */
        protected <T extends Enum<T>> Element createEnumValue(String key, ModConfigSpec.ValueSpec spec, Supplier<T> source,
                Consumer<T> target) {
            return label(key, source.get());
        }

        private Element label(String key, Object value) {
            return new Element(Component.translatable(context.modId() + ".configuration." + key), getTooltipComponent(key, null),
                    new StringWidget(0, 0, 150, 20, Component.literal(String.valueOf(value)), font), false);
        }
    }
}
