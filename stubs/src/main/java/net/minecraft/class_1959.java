package net.minecraft;

/** Stand-in for the game's biome: only its temperature. */
public record class_1959(float method_8712) {
}
