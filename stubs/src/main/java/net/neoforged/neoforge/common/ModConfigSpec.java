// Stand-in for NeoForge's ModConfigSpec: a tree of typed values with defaults, ranges and comments. The values live
// in the night-config CommentedConfig that ConfigTracker loads from the TOML file and save() writes back.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.InMemoryCommentedFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final CommentedConfig spec = CommentedConfig.of(LinkedHashMap::new, InMemoryCommentedFormat.withUniversalSupport());
    private final CommentedConfig values = CommentedConfig.of(LinkedHashMap::new, InMemoryCommentedFormat.withUniversalSupport());
    private final Map<List<String>, String> levelComments = new HashMap<>();
    private final List<ConfigValue<?>> defined = new ArrayList<>();
    private ILoadedConfig loadedConfig;

    private ModConfigSpec() {
    }

    /** The ValueSpec of each value (getValues: its ConfigValue), sections as sub-configs. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        loadedConfig = config;
    }

    public void save() {
        loadedConfig.save();
    }

    private CommentedConfig data() {
        if (loadedConfig == null) throw new IllegalStateException("Config is not loaded yet");
        return loadedConfig.config();
    }

    @Override
    public void correct(CommentedConfig config) {
        for (ConfigValue<?> value : defined) {
            ValueSpec valueSpec = spec.get(value.path);
            config.set(value.path, valueSpec.correct(config.get(value.path)));
            if (valueSpec.comment != null) config.setComment(value.path, valueSpec.comment);
        }
        levelComments.forEach(config::setComment);
    }

    public static class Builder {
        private final ModConfigSpec built = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            if (comment != null) built.levelComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(), path, defaultValue, null, defaultValue.getClass()::isInstance);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, null, Boolean.class::isInstance);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(new IntValue(), path, defaultValue, range, range::test);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(new DoubleValue(), path, defaultValue, range, range::test);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(clazz), path, defaultValue, null, clazz::isInstance);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                    Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), path, List.copyOf(defaultValue), null,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        private <T, V extends ConfigValue<T>> V add(V value, String path, T defaultValue, Range<?> range, Predicate<Object> validator) {
            List<String> key = new ArrayList<>(currentPath);
            key.add(path);
            value.path = List.copyOf(key);
            value.spec = built;
            built.spec.set(value.path, new ValueSpec(comment, range, defaultValue, validator));
            built.values.set(value.path, value);
            built.defined.add(value);
            comment = null;
            return value;
        }

        public ModConfigSpec build() {
            return built;
        }
    }

    public record Range<V extends Comparable<? super V>>(Class<V> clazz, V min, V max) {
        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            return clazz.isInstance(value) && clazz.cast(value).compareTo(min) >= 0 && clazz.cast(value).compareTo(max) <= 0;
        }
    }

    public record ValueSpec(String comment, Range<?> range, Object defaultValue, Predicate<Object> validator) {
        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        /** The value as stored (numbers in the value's type, enums by name), or the default when invalid. */
        public Object correct(Object value) {
            Object v = value instanceof Number n && defaultValue instanceof Double ? n.doubleValue() : value;
            for (Object c : defaultValue instanceof Enum<?> e ? e.getDeclaringClass().getEnumConstants() : new Object[0]) {
                if (((Enum<?>) c).name().equalsIgnoreCase(String.valueOf(value))) v = c;
            }
            Object result = test(v) ? v : defaultValue;
            return result instanceof Enum<?> e ? e.name() : result;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        ModConfigSpec spec;

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) spec.data().get(path);
        }

        public void set(T value) {
            spec.data().set(path, value instanceof Enum<?> e ? e.name() : value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T get() {
            return Enum.valueOf(clazz, (String) spec.data().get(path));
        }
    }
}
