// Stand-in for Minecraft's Advancement: its criteria (name to trigger id).
package net.minecraft.advancements;

import java.util.Map;

public record Advancement(Map<String, String> criteria) {
}
