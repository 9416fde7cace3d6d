/*
 * Runs the leaf mixin and the torch blocks through randomDisplayTick and checks the records each
 * world collects in shown: particles, sounds, and an OwnDisplayTick record for each tick the
 * handler left uncancelled. tick drains shown after each call, so every list holds only that
 * call's output. The rain history is static and shared by all tests in the JVM, so tests that need
 * clear weather first call endRain, which sets the history to a known state whatever ran before.
 * The world clock stands still unless a test moves world.time itself.
 */
package com.branomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.Block;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_2527;
import net.minecraft.class_2555;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

import org.junit.jupiter.api.Test;

/** The mixins as woven into the stand-in blocks, driven as the game drives them. */
class DisplayTickTest {
    /**
     * At y 64 a snowflake spawns at 64.05 and a bottom-face drip just above 64.
     */
    private static final class_2338 POS = new class_2338(0, 64, 0);
    /**
     * JUnit makes a new instance per test, so each test starts from seed 42 and its counts repeat
     * from run to run.
     */
    private final class_5819 random = new class_5819(42);

    /**
     * A temperature of 0.15 sits exactly on the freezing threshold, so it counts as snow.
     */
    private static class_1937 world(float temperature, Block block) {
        class_1937 world = new class_1937(true, temperature);
        world.setBlock(POS, block);
        return world;
    }

    /** Runs the display tick of the block at pos, the clock standing still, and returns what it showed. */
    private List<Record> tick(class_1937 world, class_2338 pos, int times) {
        class_2680 state = world.method_8320(pos);
        for (int i = 0; i < times; i++) {
            state.method_26204().randomDisplayTick(state, world, pos, random);
        }
        // Copying before clearing lets the next call start from an empty list.
        List<Record> shown = List.copyOf(world.shown);
        world.shown.clear();
        return shown;
    }

    private static List<class_1937.Particle> particles(List<Record> shown, class_2398 type) {
        return shown.stream().filter(s -> s instanceof class_1937.Particle p && p.type() == type)
            .map(class_1937.Particle.class::cast).toList();
    }

    private static long ownTicks(List<Record> shown) {
        return shown.stream().filter(class_1937.OwnDisplayTick.class::isInstance).count();
    }

    /**
     * What a tick run yields when the handler neither draws nor cancels: one own-tick record per
     * tick.
     */
    private static List<Record> ownTicksOnly(class_2338 pos, int times) {
        return Collections.nCopies(times, new class_1937.OwnDisplayTick(pos));
    }

    private static Set<Record> sounds(List<Record> shown) {
        return shown.stream().filter(class_1937.Sound.class::isInstance).collect(Collectors.toSet());
    }

    /**
     * Only the position varies between the expected hisses; the other arguments are the same for
     * every torch.
     */
    private static class_1937.Sound hiss(double x, double y) {
        return new class_1937.Sound(class_3417.field_15102, class_3419.field_15245, x, y, 0.5, 0.5f, 1.0f);
    }

    /** The rain history is shared by every leaf: a raining tick, then a clear one, ends the rain now. */
    private void endRain(class_1937 world) {
        // The raining tick sets wasRaining, and the clear tick then stores the current world.time
        // as lastRainEndTime.
        world.raining = true;
        tick(world, POS, 1);
        world.raining = false;
        tick(world, POS, 1);
    }

    /** Drips of each 1200-tick half of the window after rain that ends at 10000, then of the 600 ticks after it. */
    private int[] dripsAfterRain(class_1937 world, class_2398 type) {
        // With rain ending at 10000, index 0 covers 10000 through 11199, index 1 covers 11200
        // through 12399, and the clamp to 2 covers 12400 through 12999, just past the window.
        world.time = 10000;
        endRain(world);
        int[] drips = new int[3];
        // One display tick per world tick, so the fading factor falls steadily from 1 toward 0
        // across the window.
        for (; world.time < 13000; world.time++) {
            drips[(int) Math.min(2, (world.time - 10000) / 1200)] += particles(tick(world, POS, 1), type).size();
        }
        return drips;
    }

    @Test
    void rainOnAnExposedLeafDripsInsteadOfItsOwnTickAndThunderDripsMore() {
        class_1937 world = world(0.8f, new class_2397());
        world.raining = true;
        // A gradient of exactly 0.7 is not above 0.7, so this is the 0.15 light-rain chance;
        // thunder below raises it to 0.45.
        world.rainGradient = 0.7f;
        List<Record> light = tick(world, POS, 400);
        List<class_1937.Particle> drips = particles(light, class_2398.field_11232);
        assertFalse(drips.isEmpty());
        drips.forEach(p -> assertEquals(List.of(0.0, -0.05, 0.0), List.of(p.vx(), p.vy(), p.vz())));
        assertEquals(0, ownTicks(light));
        world.thundering = true;
        // Thunder also adds splash particles, but only field_11232 drips are counted.
        assertTrue(particles(tick(world, POS, 400), class_2398.field_11232).size() > drips.size());
    }

    @Test
    void snowFallsFromAnExposedLeafAtOrBelowFreezing() {
        class_1937 world = world(0.15f, new class_2397());
        world.raining = true;
        List<Record> shown = tick(world, POS, 400);
        List<class_1937.Particle> flakes = particles(shown, class_2398.field_28013);
        assertFalse(flakes.isEmpty());
        flakes.forEach(p -> assertEquals(List.of(64.05, -0.025), List.of(p.y(), p.vy())));
        assertTrue(particles(shown, class_2398.field_11232).isEmpty());
        assertEquals(0, ownTicks(shown));
    }

    @Test
    void dripsGoOnFadingForTheWindowAfterRainThenStop() {
        int[] drips = dripsAfterRain(world(0.8f, new class_2397()), class_2398.field_11232);
        // The drip chance falls from 0.2 to 0.1 in the first half and from 0.1 to 0 in the second;
        // after 12400 the warm daytime leaf only runs its own tick, so no drips appear.
        assertTrue(drips[0] > drips[1] && drips[1] > 0, drips[0] + " then " + drips[1]);
        assertEquals(0, drips[2]);
    }

    @Test
    void snowflakesGoOnFadingAfterSnow() {
        int[] flakes = dripsAfterRain(world(0.15f, new class_2397()), class_2398.field_28013);
        assertTrue(flakes[0] > flakes[1] && flakes[1] > 0, flakes[0] + " then " + flakes[1]);
    }

    @Test
    void dewFrom18000To4500SuppressesTheOwnTickEvenWhenNothingIsDrawn() {
        class_1937 world = world(0.8f, new class_2397());
        endRain(world);
        List<Record> shown = new ArrayList<>();
        int empty = 0;
        // 18000 and 23999 bound the dew window before the day boundary; 24000 is 0 and 28500 is
        // 4500 modulo 24000, the inclusive end after it.
        for (long time : new long[] {18000, 23999, 24000, 28500}) {
            world.time = time;
            for (int i = 0; i < 50; i++) {
                List<Record> once = tick(world, POS, 1);
                empty += once.isEmpty() ? 1 : 0;
                shown.addAll(once);
            }
        }
        assertFalse(particles(shown, class_2398.field_11210).isEmpty());
        assertFalse(particles(shown, class_2398.field_11222).isEmpty());
        // A tick with nothing shown means the draws all missed yet the own tick was still
        // suppressed.
        assertTrue(empty > 0);
        assertEquals(0, ownTicks(shown));
    }

    @Test
    void coldDaytimeSparksNowAndThenWarmDaytimeKeepsTheOwnTick() {
        class_1937 cold = world(0.15f, new class_2397());
        endRain(cold);
        // 17999 is the last daytime tick before 18000, so the cold leaf gets the 3% spark roll
        // instead of dew.
        cold.time = 17999;
        List<Record> shown = tick(cold, POS, 400);
        int sparks = particles(shown, class_2398.field_29644).size();
        // At 0.03 per tick about 12 sparks are expected in 400, so the bounds leave wide room.
        assertTrue(sparks > 0 && sparks < 40, "sparks: " + sparks);
        // Each tick yields exactly one record: a spark that cancels, or the own tick when the roll
        // misses.
        assertEquals(400 - sparks, ownTicks(shown));
        assertEquals(400, shown.size());

        class_1937 warm = world(0.8f, new class_2397());
        endRain(warm);
        // 4501 is the first tick after the dew window; a warm biome gets no sparks, so nothing is
        // drawn and nothing cancelled.
        warm.time = 4501;
        assertEquals(ownTicksOnly(POS, 400), tick(warm, POS, 400));
    }

    @Test
    void torchesHissInRainUnderOpenSkyAndAlwaysKeepTheirOwnTick() {
        class_1937 world = world(0.8f, new class_2527());
        class_2338 wallTorch = new class_2338(2, 64, 0);
        class_2338 roofed = new class_2338(4, 64, 0);
        world.setBlock(wallTorch, new class_2555());
        world.setBlock(roofed, new class_2527());
        // The block two above the roofed class_2527 cuts it off from the sky.
        world.setBlock(roofed.method_10086(2), new Block());
        world.raining = true;
        List<Record> torch = tick(world, POS, 200);
        // Sets collapse repeated hisses, so this asserts that each hiss drawn is at this one
        // position and that at least one was drawn.
        assertEquals(Set.of(hiss(0.5, 64.9)), sounds(torch));
        assertEquals(200, ownTicks(torch));
        List<Record> wall = tick(world, wallTorch, 200);
        assertEquals(Set.of(hiss(2.5, 64.75)), sounds(wall));
        assertEquals(200, ownTicks(wall));
        assertEquals(ownTicksOnly(roofed, 200), tick(world, roofed, 200));
        world.raining = false;
        assertEquals(ownTicksOnly(POS, 200), tick(world, POS, 200));
    }

    @Test
    void aSolidBlockSheltersEvenUnderExposedLeavesWhileExposedLeavesAboveExpose() {
        class_1937 world = world(0.8f, new class_2397());
        // The solid block directly above ends the upward scan before the leaf at +2 is reached, so
        // POS counts as sheltered and keeps only its own tick.
        world.setBlock(POS.method_10086(1), new Block());
        world.setBlock(POS.method_10086(2), new class_2397());
        class_2338 underLeaves = new class_2338(3, 64, 0);
        world.setBlock(underLeaves, new class_2397());
        // This leaf has a leaf right above it with open sky, so hasExposedLeavesAbove makes it
        // exposed.
        world.setBlock(underLeaves.method_10084(), new class_2397());
        world.raining = true;
        assertEquals(ownTicksOnly(POS, 200), tick(world, POS, 200));
        List<Record> exposed = tick(world, underLeaves, 200);
        assertFalse(particles(exposed, class_2398.field_11232).isEmpty());
        assertEquals(0, ownTicks(exposed));
    }

    @Test
    void aServerWorldDrawsNothing() {
        // With false as the first argument the world is not the client side, so both handlers
        // leave at once and every tick runs the own tick.
        class_1937 world = new class_1937(false, 0.8f);
        class_2338 torch = new class_2338(2, 64, 0);
        world.setBlock(POS, new class_2397());
        world.setBlock(torch, new class_2527());
        world.raining = true;
        assertEquals(ownTicksOnly(POS, 100), tick(world, POS, 100));
        assertEquals(ownTicksOnly(torch, 100), tick(world, torch, 100));
    }

    @Test
    void aBottomLeafDripsMoreThanALeafInsideTheCanopy() {
        class_1937 world = world(0.8f, new class_2397());
        // POS has air below and two leaves above, so as a bottom leaf its chance is 0.9 - 2 * 0.04
        // = 0.82; POS+1 has a leaf below and air at its sides, so it gets the flat 0.15 edge roll,
        // exposed through the leaf at +2.
        world.setBlock(POS.method_10086(1), new class_2397());
        world.setBlock(POS.method_10086(2), new class_2397());
        world.raining = true;
        int bottom = particles(tick(world, POS, 400), class_2398.field_11232).size();
        int inside = particles(tick(world, POS.method_10084(), 400), class_2398.field_11232).size();
        assertTrue(bottom > inside && inside > 0, bottom + " against " + inside);
    }
}
