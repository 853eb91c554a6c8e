/** Stand-in for NeoForge's ModConfigSpec. */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.Stream;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    private final List<ConfigValue<?>> defined = new ArrayList<>();
    private ILoadedConfig loadedConfig;

    public UnmodifiableConfig getSpec() { return spec; }

    public UnmodifiableConfig getValues() { return values; }

    public void acceptConfig(ILoadedConfig loaded) {
        loadedConfig = loaded;
        CommentedConfig config = loaded.config();
        for (ConfigValue<?> value : defined) {
            ValueSpec valueSpec = spec.get(value.path);
            Object v = config.get(value.path);
            v = v instanceof Number n && valueSpec.defaultValue instanceof Double ? n.doubleValue() : v;
            // Any invalid value, including an out-of-range number, falls back to the default here,
            // while NeoForge clamps an out-of-range number to the nearest bound.
            config.set(value.path, valueSpec.test(v) ? v : valueSpec.defaultValue);
        }
        save();
    }

    public void save() { loadedConfig.save(); }

    public static class Builder {
        private final ModConfigSpec built = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();

        public Builder push(String path) { currentPath.add(path); return this; }

        public Builder pop() { currentPath.remove(currentPath.size() - 1); return this; }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(), path, defaultValue, null, defaultValue.getClass()::isInstance);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, null, Boolean.class::isInstance);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, defaultValue, new Range<>(min, max), null);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, defaultValue, new Range<>(min, max), null);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            // The validator demands an exact constant name, where NeoForge by default accepts the
            // name in any letter case.
            return add(new EnumValue<>(clazz), path, defaultValue.name(), null,
                    o -> Stream.of(clazz.getEnumConstants()).anyMatch(c -> c.name().equals(o)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // newElementSupplier is ignored here, while NeoForge keeps it for adding list elements
            // in the config screen.
            return add(new ConfigValue<>(), path, defaultValue, null,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        private <V extends ConfigValue<?>> V add(V value, String path, Object defaultValue, Range<?> range,
                Predicate<Object> validator) {
            value.path = new ArrayList<>(currentPath);
            value.path.add(path);
            value.spec = built;
            built.spec.set(value.path, new ValueSpec(range, defaultValue, range == null ? validator : range::test));
            built.values.set(value.path, value);
            built.defined.add(value);
            return value;
        }

        public ModConfigSpec build() { return built; }
    }

    public record Range<V extends Comparable<? super V>>(V getMin, V getMax) {
        public boolean test(Object value) {
            return getMin.getClass().isInstance(value) && getMin.compareTo((V) value) <= 0 && getMax.compareTo((V) value) >= 0;
        }
    }

    public record ValueSpec(Range<?> range, Object defaultValue, Predicate<Object> validator) {
        public <V extends Comparable<? super V>> Range<V> getRange() { return (Range<V>) range; }

        public boolean test(Object value) { return validator.test(value); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        ModConfigSpec spec;

        /**
         * Reads the loaded file on every call with no cache; before acceptConfig the null
         * loadedConfig throws NullPointerException rather than NeoForge's IllegalStateException.
         */
        public T get() { return spec.loadedConfig.config().get(path); }

        public void set(T value) { spec.loadedConfig.config().set(path, value instanceof Enum<?> e ? e.name() : value); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Class<T> clazz) { this.clazz = clazz; }

        public T get() { return Enum.valueOf(clazz, spec.loadedConfig.config().get(path)); }
    }
}
