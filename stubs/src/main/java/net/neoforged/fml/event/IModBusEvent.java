// Stand-in for FML's IModBusEvent marker: events posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
