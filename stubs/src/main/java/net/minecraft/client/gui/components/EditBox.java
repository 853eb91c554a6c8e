/** Stand-in for Minecraft's EditBox. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /**
     * Only truncates to the maximum length; Minecraft's EditBox also applies its filter and
     * notifies its responder.
     */
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; setValue(value); }
}
