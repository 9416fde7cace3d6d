package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's world: block states by position, one clock for world time and time of
 * day, weather, one biome, and a record of each particle, sound and own display tick shown in it.
 */
public class class_1937 {
    public record Particle(class_2398 type, double x, double y, double z, double vx, double vy, double vz) {
    }

    public record Sound(class_3417 sound, class_3419 category, double x, double y, double z, float volume, float pitch) {
    }

    public record OwnDisplayTick(class_2338 pos) {
    }

    /** True on the client. */
    public final boolean field_9236;
    public long time;
    public boolean raining;
    public boolean thundering;
    public float rainGradient = 1.0f;
    public final List<Record> shown = new ArrayList<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final class_6880<class_1959> biome;

    public class_1937(boolean isClient, float temperature) {
        this.field_9236 = isClient;
        this.biome = new class_6880<>(new class_1959(temperature));
    }

    public void setBlock(class_2338 pos, Block block) {
        blocks.put(pos, new class_2680(block));
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2680.AIR);
    }

    /** The sky is visible from pos when no block that isn't air stands there or above it. */
    public boolean method_8311(class_2338 pos) {
        return blocks.entrySet().stream().noneMatch(e -> e.getKey().x() == pos.x() && e.getKey().z() == pos.z()
            && e.getKey().y() >= pos.y() && !e.getValue().method_26215());
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return time;
    }

    public boolean method_8419() {
        return raining;
    }

    public boolean method_8546() {
        return thundering;
    }

    public float method_8430(float delta) {
        return rainGradient;
    }

    public void method_8406(class_2398 type, double x, double y, double z, double vx, double vy, double vz) {
        shown.add(new Particle(type, x, y, z, vx, vy, vz));
    }

    public void method_8486(double x, double y, double z, class_3417 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
        shown.add(new Sound(sound, category, x, y, z, volume, pitch));
    }
}
