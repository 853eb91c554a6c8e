// Stand-in example: boots the mod and prints what the player is sent.
package stubhost;

import java.io.File;
import java.nio.file.*;
import java.util.Comparator;
import com.sx.sporeaimod.HiveConfig;
import net.minecraft.server.level.ServerPlayer;

public final class ExampleServer {
    private ExampleServer() { }

    public static void main(String[] args) throws Exception {
        if (Files.exists(Path.of("run", "world"))) {
            Files.walk(Path.of("run", "world")).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        try (ChatCompletionServer chat = ChatCompletionServer.start(); StandInHost host = StandInHost.boot(Path.of("run"))) {
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("stand-in-key");
            ServerPlayer player = host.addPlayer("Steve");
            host.startServer();
            host.tick();
            System.out.println("[example] <Steve> 你好，你是谁？");
            host.chat(player, "你好，你是谁？");
            // Waits at most 250 ticks of 20 ms, about five seconds, for the player to be sent any
            // message.
            for (int i = 0; i < 250 && player.sentMessages().isEmpty(); i++) {
                host.tick();
                Thread.sleep(20L);
            }
            player.sentMessages().forEach(line -> System.out.println("[example] chat: " + line.getString()));
            player.actionBarMessages().forEach(line -> System.out.println("[example] action bar: " + line.getString()));
        }
    }
}
