/** Stand-in for Minecraft's Screen. */
package net.minecraft.client.gui.screens;

import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    private final List<AbstractWidget> children = new ArrayList<>();

    /**
     * The title is dropped here, unlike Minecraft, which keeps it.
     */
    protected Screen(Component title) { }

    /**
     * The height is ignored here, unlike Minecraft, which stores it.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        children.clear();
        init();
    }

    protected void init() { }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); return widget; }

    public List<AbstractWidget> children() { return children; }

    public void onClose() { minecraft.setScreen(null); }
}
