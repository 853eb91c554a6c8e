package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import stubhost.StandInHost;

class ModStartTest {
    @TempDir
    Path gameDir;

    @Test
    void bootedModCreatesOneProtoWithAMindOnTheFirstTick() {
        StandInHost host = StandInHost.boot(gameDir);
        host.addPlayer("Steve");
        host.startServer();
        assertTrue(protos(host).isEmpty());

        host.tick();
        List<Entity> protos = protos(host);
        assertEquals(1, protos.size());
        assertNotNull(MindIdentityManager.peekMindId(protos.get(0)));
        assertTrue(HiveWorldData.get(host.overworld()).isTrackedProto(MindIdentityManager.peekMindId(protos.get(0)),
                protos.get(0)));
        assertTrue(Files.exists(gameDir.resolve("config/spore_ai-common.toml")));

        host.tick(20);
        assertEquals(1, protos(host).size());
        host.close();
    }

    private static List<Entity> protos(StandInHost host) {
        List<Entity> protos = new ArrayList<>();
        for (Entity entity : host.overworld().getAllEntities()) {
            if ("spore:proto".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
                protos.add(entity);
            }
        }
        return protos;
    }
}
