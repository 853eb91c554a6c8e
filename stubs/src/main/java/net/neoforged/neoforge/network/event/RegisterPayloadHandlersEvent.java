package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on the mod bus to collect payloads and handlers. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A new registration round: the payloads of an earlier boot are forgotten. */
    public RegisterPayloadHandlersEvent() {
        NetworkRegistry.reset();
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
