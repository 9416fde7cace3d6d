package net.minecraft;

/** Stand-in for the game's registry entry, holding its value. */
public record class_6880<T>(T comp_349) {
}
