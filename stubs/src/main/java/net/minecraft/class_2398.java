package net.minecraft;

/** Stand-in for the game's particle types: the ones that the mod names. */
public enum class_2398 {
    field_11202,
    field_11210,
    field_11222,
    field_11232,
    field_18306,
    field_28013,
    field_29644
}
