/** Stand-in for FML's ModConfig. */
package net.neoforged.fml.config;

public record ModConfig(ModConfig.Type getType, IConfigSpec getSpec, String getModId, String getFileName) {
    public enum Type {
        /**
         * Only COMMON exists here, while FML also has client and server types.
         */
        COMMON;

        public String extension() { return "common"; }
    }
}
