/*
 * Hooks the start of randomDisplayTick on two block classes and, while it rains and the block
 * above the torch passes the world's sky check, plays a sound at the torch on about one call in
 * ten. The hook never cancels, so the block's own display effects still run afterwards.
 */
package com.branomex.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2527;
import net.minecraft.class_2555;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin({class_2527.class, class_2555.class})
public class TorchBlockMixin {
    
    @Inject(method = "randomDisplayTick", at = @At("HEAD"))
    private void onRandomDisplayTick(class_2680 state, class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        if (!world.field_9236) return;
        
        if (world.method_8419() && world.method_8311(pos.method_10084())) {
            // Add extinguish sound occasionally during rain
            if (random.method_43057() < 0.1f) {
                // Places the sound at the horizontal center of the block.
                double x = pos.method_10263() + 0.5;
                // The sound height depends on which of the two hooked classes the block belongs
                // to: 0.75 for class_2555, 0.9 for the other.
                double y = pos.method_10264() + (state.method_26204() instanceof class_2555 ? 0.75 : 0.9);
                double z = pos.method_10260() + 0.5;
                
                world.method_8486(x, y, z, class_3417.field_15102, 
                    class_3419.field_15245, 0.5f, 1.0f, false);
            }
        }
    }
}
