package net.minecraft;

/** Stand-in for the game's sound categories: the one that the mod names. */
public enum class_3419 {
    field_15245
}
