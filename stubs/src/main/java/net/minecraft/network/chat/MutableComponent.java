// Stand-in for Minecraft's MutableComponent: text, siblings and formatting; getString is the plain text
// (a translatable component reads as its key, as on a server without the mod's language files).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting... formats) { style.addAll(List.of(formats)); return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String sibling) { return append(Component.literal(sibling)); }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
