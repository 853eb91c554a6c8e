// Stand-in for Minecraft's DataFixTypes (no data fixing is stood in for).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
