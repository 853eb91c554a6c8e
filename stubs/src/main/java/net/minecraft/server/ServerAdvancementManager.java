// Stand-in for Minecraft's ServerAdvancementManager.
package net.minecraft.server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import com.google.gson.JsonParser;
import net.minecraft.advancements.*;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    /**
     * Rereads classpath JSON per call; Minecraft returns already loaded advancements.
     */
    public AdvancementHolder get(ResourceLocation id) {
        try (InputStream in = getClass().getResourceAsStream("/data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json")) {
            return in == null ? null : new AdvancementHolder(id, new Advancement(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("criteria").keySet()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
