// Stand-in for Minecraft's ChatFormatting (the formats the mod uses; the stand-in renders none).
package net.minecraft;

public enum ChatFormatting {
    DARK_RED, DARK_PURPLE, GRAY, LIGHT_PURPLE, ITALIC
}
