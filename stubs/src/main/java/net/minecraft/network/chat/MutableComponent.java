// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    /**
     * Styles are ignored here, unlike Minecraft.
     */
    public MutableComponent withStyle(ChatFormatting... formats) { return this; }
    public MutableComponent append(String sibling) { text.append(sibling); return this; }

    @Override
    public String getString() { return text.toString(); }

    @Override
    public String toString() { return getString(); }
}
