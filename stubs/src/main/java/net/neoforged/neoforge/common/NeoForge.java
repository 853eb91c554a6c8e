// Stand-in for NeoForge's NeoForge: the game bus (a real bus; the stand-in host makes a new one per boot).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    static {
        // No log4j-core here: the bus logs through log4j-api's simple logger instead of warning about it.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static IEventBus EVENT_BUS = newBus();

    private NeoForge() {
    }

    /** Stand-in hook: a fresh, empty game bus. */
    public static IEventBus newBus() {
        return BusBuilder.builder().build();
    }
}
