package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Stand-in for NeoForge's IPayloadContext: the player on the receiving side, and main-thread work. */
public interface IPayloadContext {
    Player player();

    /** Handlers already run on the main thread here, so the work runs at once (a failure reaches the sender). */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
