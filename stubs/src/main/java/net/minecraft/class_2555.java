package net.minecraft;

/** Stand-in for the game's wall torch: its own display effect only records that it ran. */
public class class_2555 extends Block {
    @Override
    public void randomDisplayTick(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
        world.shown.add(new class_1937.OwnDisplayTick(pos));
    }
}
