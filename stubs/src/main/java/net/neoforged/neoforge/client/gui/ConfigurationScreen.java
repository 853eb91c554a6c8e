// Stand-in for NeoForge's generic config UI: a button per config file of the mod opening the factory's section screen.
// Sections become buttons, enums and booleans cycle buttons, other values read-only labels. No rendering or undo.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.data.models.blockstates.PropertyDispatch.QuadFunction;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.Range;
import net.neoforged.neoforge.common.ModConfigSpec.ValueSpec;

public final class ConfigurationScreen extends Screen {
    private static final String SECTION = "neoforge.configuration.uitext.section";
    private final ModContainer mod;
    private final Screen parent;
    private final QuadFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen;

    public ConfigurationScreen(ModContainer mod, Screen parent,
                               QuadFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.mod = mod;
        this.parent = parent;
        this.sectionScreen = sectionScreen;
    }

    @Override
    protected void init() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig modConfig : ConfigTracker.INSTANCE.configSet(type)) {
                if (!modConfig.getModId().equals(mod.getModId())) continue;
                Component title = Component.literal(modConfig.getFileName());
                addRenderableWidget(Button.builder(Component.translatable(SECTION, title),
                        b -> minecraft.setScreen(sectionScreen.apply(this, type, modConfig, title))).width(310).build())
                        .active = ((ModConfigSpec) modConfig.getSpec()).isLoaded();
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    public static class ConfigurationSectionScreen extends Screen {
        public record Context(String modId, Screen parent, ModConfigSpec modSpec,
                              Set<? extends UnmodifiableConfig.Entry> entries, Map<String, Object> valueSpecs) {
        }

        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
            public Element(Component name, Component tooltip, AbstractWidget widget) {
                this(name, tooltip, widget, true);
            }
        }

        protected final Context context;
        protected boolean changed = false;
        private final Map<String, Element> elements = new LinkedHashMap<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            this(new Context(modConfig.getModId(), parent, (ModConfigSpec) modConfig.getSpec(),
                    ((ModConfigSpec) modConfig.getSpec()).getValues().entrySet(),
                    ((ModConfigSpec) modConfig.getSpec()).getSpec().valueMap()), title);
        }

        protected ConfigurationSectionScreen(Context context, Component title) {
            super(title);
            this.context = context;
        }

        /** Stand-in accessor: the listed elements by config key, in config order. */
        public Map<String, Element> elements() {
            return elements;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void init() {
            elements.clear();
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                String key = entry.getKey();
                Object spec = context.valueSpecs().get(key);
                Element element;
                if (entry.getRawValue() instanceof ModConfigSpec.EnumValue ev) {
                    element = createEnumValue(key, (ValueSpec) spec, (Supplier) ev::get, (Consumer) ev::set);
                } else if (entry.getRawValue() instanceof ModConfigSpec.BooleanValue bv) {
                    element = cycle(key, List.of(true, false), bv::get, bv::set);
                } else if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv) {
                    element = new Element(getTranslationComponent(key), getTooltipComponent(key, null),
                            new StringWidget(150, 20, Component.literal(String.valueOf(cv.get())), font), false);
                } else {
                    element = createSection(key, (UnmodifiableConfig) spec, (UnmodifiableConfig) entry.getRawValue());
                }
                if (element != null) {
                    elements.put(key, element);
                    addRenderableWidget(element.widget());
                }
            }
        }

        protected Component getTranslationComponent(String key) {
            return Component.translatable(context.modId() + ".configuration." + key);
        }

        protected Component getTooltipComponent(String key, Range<?> range) {
            return Component.translatable(context.modId() + ".configuration." + key + ".tooltip");
        }

        protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            if (subconfig.isEmpty()) return null;
            return new Element(Component.translatable(SECTION, getTranslationComponent(key)), getTooltipComponent(key, null),
                    Button.builder(Component.translatable(context.modId() + ".configuration." + key + ".button"),
                            b -> minecraft.setScreen(new ConfigurationSectionScreen(new Context(context.modId(), this,
                                    context.modSpec(), subsection.entrySet(), subconfig.valueMap()), getTranslationComponent(key))))
                            .build(), false);
        }

        protected <T extends Enum<T>> Element createEnumValue(String key, ValueSpec spec, Supplier<T> source, Consumer<T> target) {
            return cycle(key, List.of(source.get().getDeclaringClass().getEnumConstants()), source, target);
        }

        private <T> Element cycle(String key, List<T> values, Supplier<T> source, Consumer<T> target) {
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null),
                    Button.builder(Component.literal(String.valueOf(source.get())), b -> {
                        target.accept(values.get((values.indexOf(source.get()) + 1) % values.size()));
                        changed = true;
                        b.setMessage(Component.literal(String.valueOf(source.get())));
                    }).build());
        }

        /** Changes are saved when the top section closes. */
        @Override
        public void onClose() {
            if (changed && context.parent() instanceof ConfigurationSectionScreen parent) {
                parent.changed = true;
            } else if (changed) {
                context.modSpec().save();
            }
            minecraft.setScreen(context.parent());
        }
    }
}
