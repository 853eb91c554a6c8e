/** Stand-in for NeoForge's RegisterPayloadHandlersEvent; each one starts a new registration round. */
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() { NetworkRegistry.reset(); }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}
