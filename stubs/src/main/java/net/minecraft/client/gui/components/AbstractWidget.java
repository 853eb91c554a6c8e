/** Stand-in for Minecraft's AbstractWidget. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    /**
     * Position and size are dropped here, unlike Minecraft, which keeps them.
     */
    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.message = message; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }
}
