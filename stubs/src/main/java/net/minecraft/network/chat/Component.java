// Stand-in for Minecraft's Component.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    /**
     * The key itself becomes the text and args are dropped, unlike Minecraft, which translates it.
     */
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key); }

    static MutableComponent empty() { return literal(""); }
}
