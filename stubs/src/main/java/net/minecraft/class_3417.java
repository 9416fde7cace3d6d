package net.minecraft;

/** Stand-in for the game's sound events: the one that the mod names. */
public enum class_3417 {
    field_15102
}
