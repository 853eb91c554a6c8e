// Stand-in example: boots the mod on the stand-in server and prints what a player talking to the mind is sent.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.sx.sporeaimod.HiveConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

/** Run: {@code mvn -B -q compile exec:java} (game directory {@code run}, configs in run/config). */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        // The stand-in saves no entities, so each run starts a new world (the configs in run/config stay).
        if (Files.exists(Path.of("run", "world"))) {
            try (Stream<Path> files = Files.walk(Path.of("run", "world"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ChatCompletionServer chat = ChatCompletionServer.start();
        StandInHost host = StandInHost.boot(Path.of("run"));
        try {
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("stand-in-key");
            ServerPlayer player = host.addPlayer("Steve");
            host.startServer();
            host.tick();
            host.overworld().getAllEntities().forEach(entity -> System.out.println("[example] "
                    + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " at " + entity.blockPosition()));
            System.out.println("[example] <Steve> 你好，你是谁？");
            host.chat(player, "你好，你是谁？");
            // The answer is asked off the server thread and handed back to it: tick until it lands.
            for (int i = 0; i < 250 && player.sentMessages().isEmpty(); i++) {
                host.tick();
                Thread.sleep(20L);
            }
            player.sentMessages().forEach(line -> System.out.println("[example] chat: " + line.getString()));
            player.actionBarMessages().forEach(line -> System.out.println("[example] action bar: " + line.getString()));
        } finally {
            host.close();
            chat.close();
        }
    }
}
