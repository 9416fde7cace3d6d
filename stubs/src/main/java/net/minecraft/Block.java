package net.minecraft;

/**
 * Stand-in for the game's block type, the base of the leaves and torch stand-ins. A plain block,
 * such as stone, shows nothing of its own.
 */
public class Block {
    public static final Block AIR = new Block();

    public void randomDisplayTick(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
    }
}
