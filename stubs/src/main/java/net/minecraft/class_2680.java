package net.minecraft;

/** Stand-in for the game's block state: its block, and whether that is air. */
public record class_2680(Block block) {
    public static final class_2680 AIR = new class_2680(Block.AIR);

    public Block method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block == Block.AIR;
    }
}
