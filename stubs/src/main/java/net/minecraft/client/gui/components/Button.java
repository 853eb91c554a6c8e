/** Stand-in for Minecraft's Button. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(new Button(0, 0, 150, 20, message, onPress));
    }

    public void onPress() { onPress.onPress(this); }

    public interface OnPress {
        void onPress(Button button);
    }

    /**
     * tooltip, width and bounds ignore their arguments here, unlike Minecraft's builder, which
     * applies them.
     */
    public record Builder(Button build) {
        public Builder tooltip(Tooltip tooltip) { return this; }

        public Builder width(int width) { return this; }

        public Builder bounds(int x, int y, int width, int height) { return this; }
    }
}
