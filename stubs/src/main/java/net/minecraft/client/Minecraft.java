/** Stand-in for Minecraft's client. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Level level;
    public Screen screen;
    public final Font font = new Font();

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Screens always get a fixed 427 by 240 size here, unlike Minecraft, which uses the scaled
     * window size.
     */
    public void setScreen(Screen screen) { this.screen = screen; if (screen != null) screen.init(this, 427, 240); }
}
