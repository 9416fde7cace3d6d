/*
 * Checks that the "main" and "client" entrypoints resolve to exactly BranoMexMod and
 * BranoMexClient, that Host.initialize writes the initialized line to standard error, and that a
 * leaf in a warm client world draws no rain drips while no rain has been seen.
 */
package com.branomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import org.junit.jupiter.api.Test;

/** Nothing here rains: this class has a JVM of its own, so no rain has been seen in it. */
class BranoMexModTest {

    @Test
    void entrypointsAreTheModsClassesAndMainLogsInitialized() throws Exception {
        assertEquals(List.of(BranoMexMod.class), Host.entrypoints("main").stream().map(Object::getClass).toList());
        assertEquals(List.of(BranoMexClient.class), Host.entrypoints("client").stream().map(Object::getClass).toList());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is swapped for a buffer so the log line can be read, and the finally
        // block puts it back even if initialize throws.
        System.setErr(new PrintStream(log, true));
        try {
            Host.initialize();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("INFO branomex - BranoMex initialized!"), log.toString());
    }

    @Test
    void noPostRainWindowBeforeAnyRainWasSeen() {
        class_1937 world = new class_1937(true, 0.8f);
        world.time = 1000; // within 2400 ticks of the history's first rain end, 0
        class_2338 pos = new class_2338(0, 64, 0);
        world.setBlock(pos, new class_2397());
        class_5819 random = new class_5819(1);
        class_2680 state = world.method_8320(pos);
        for (int i = 0; i < 200; i++) {
            state.method_26204().randomDisplayTick(state, world, pos, random);
        }
        // Only the hasRainedInSession gate keeps these 200 ticks out of the post-rain handler,
        // whose drips are field_11232; the ticks fall in the dew window, whose particles are of
        // other types.
        assertTrue(world.shown.stream().noneMatch(s -> s instanceof class_1937.Particle p && p.type() == class_2398.field_11232));
    }
}
