// Stand-in for NeoForge's NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.*;

public final class NeoForge {
    static {
        // Switches log4j to its simple logger, which NeoForge's class does not do.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static IEventBus EVENT_BUS = newBus();

    private NeoForge() { }

    public static IEventBus newBus() { return BusBuilder.builder().build(); }
}
