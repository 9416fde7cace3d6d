package com.branomex.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_5819;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All state below is static, so one rain history is shared by every leaf block and every world for
 * the whole session, not kept per block.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2397.class)
public class LeavesBlockMixin {
    
    // Rain dripping chances
    private static final float LIGHT_RAIN_DRIP_CHANCE = 0.15f;
    
    private static final float NORMAL_RAIN_DRIP_CHANCE = 0.25f;
    
    private static final float HEAVY_RAIN_DRIP_CHANCE = 0.45f;
    
    // Post-rain behavior
    private static final float POST_RAIN_DRIP_CHANCE = 0.2f;
    
    private static final float SNOW_DRIP_CHANCE = 0.2f;
    
    // Post-snow behavior
    private static final float POST_SNOW_DRIP_CHANCE = 0.2f;
    
    
    // Glistening spark particle effects
    private static final float GLISTENING_SPARK_CHANCE = 0.03f;
    
    
    // Duration after rain stops (in ticks)
    private static final int POST_RAIN_DURATION = 2400; // 2 minutes
    
    // Biome temperature threshold for freezing effects (0.15 and below)
    private static final float FREEZING_TEMPERATURE = 0.15f;
    
    // Morning dew timing constants (world-time based)
    private static final int TICKS_PER_DAY = 24000;
    /**
     * The dew window wraps past the day boundary: 18000 through 23999, then 0 through MORNING_END
     * inclusive.
     */
    private static final int MIDNIGHT = 18000;        // Beginning of "morning" in MC time
    private static final int MORNING_END = 4500;      // End of morning period in MC time
    
    /**
     * Updated only from inside the display tick, so a change in rain is noticed on the first leaf
     * tick after it, not on the exact tick.
     */
    private static boolean wasRaining = false;
    
    /**
     * The initial 0 is harmless only because hasRainedInSession also gates the post-precipitation
     * window; without that gate a young world would start inside it.
     */
    private static long lastRainEndTime = 0;
    
    /**
     * Never reset once set; its only job is to keep the post-precipitation window shut until some
     * rain has been seen.
     */
    private static boolean hasRainedInSession = false;
    
    /**
     * Cancellable at HEAD so handlers can suppress the block's own display tick. Weather branches
     * always cancel; ambient effects cancel only when they draw something.
     */
    @Inject(method = "randomDisplayTick", at = @At("HEAD"), cancellable = true)
    private void onRandomDisplayTick(class_2680 state, class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        // Leave before touching the shared static rain state.
        if (!world.field_9236) return;
        
        // Get current rain state
        long worldTime = world.method_8510();
        boolean isRainingNow = world.method_8419();
        
        // Track rain state changes
        if (isRainingNow) {
            if (!wasRaining) {
                wasRaining = true;
            }
            hasRainedInSession = true;
        } else {
            if (wasRaining) {
                wasRaining = false;
                // Kept on the same clock as worldTime. If that clock jumps backwards, as in
                // another world, the difference goes negative, which counts as outside the window.
                lastRainEndTime = worldTime;
            }
        }
        
        
        // Check if leaf can produce effects
        boolean canLeafProduceEffects = canLeafDrip(world, pos);
        
        // Handle different precipitation states
        if (isRainingNow) {
            // Determine rain vs snow based on biome temperature
            class_6880<class_1959> biomeEntry = world.method_23753(pos);
            // A temperature of exactly 0.15 counts as cold, so it snows.
            float temperature = biomeEntry.comp_349().method_8712();
            
            if (temperature <= FREEZING_TEMPERATURE) {
                // Cold biome: Snowflake particles
                if (canLeafProduceEffects) {
                    handleSnowflakeDripping(world, pos, random, ci);
                    // Return right after the handler, which has already cancelled, so the
                    // post-precipitation and ambient checks never run during precipitation.
                    return;
                }
            } else {
                // Warm biome: Rain particles
                if (canLeafProduceEffects) {
                    handleRainDripping(world, pos, random, ci);
                    return;
                }
            }
            
            // For both rain and snow, check exposure
            if (!canLeafProduceEffects) {
                // Raining but not exposed: return without cancelling, so the block's own display
                // tick runs and no post-rain or ambient effects are drawn.
                return;
            }
        }
        
        // Check for post-precipitation state (rain or snow stopped recently)
        boolean inPostPrecipitationPeriod = !isRainingNow && worldTime >= lastRainEndTime &&
            (worldTime - lastRainEndTime) < POST_RAIN_DURATION && 
            hasRainedInSession;
            
        // Example: rain ends at 10000, so the window covers world times 10000 through 12399.
        // Unexposed leaves fall through to the ambient effects.
        if (inPostPrecipitationPeriod && canLeafProduceEffects) {
            // Determine post-precipitation type based on temperature
            class_6880<class_1959> biomeEntry = world.method_23753(pos);
            float temperature = biomeEntry.comp_349().method_8712();
            
            if (temperature <= FREEZING_TEMPERATURE) {
                // Cold biome: Post-snow effects
                handlePostSnowDripping(world, pos, random, worldTime, ci);
            } else {
                // Warm biome: Post-rain effects
                handlePostRainDripping(world, pos, random, worldTime, ci);
            }
            return;
        }
        
        // Ambient effects: dew during the morning dew period, sparks otherwise
        if (!isRainingNow) {
            // This also runs for sheltered leaves during the post-precipitation window.
            handleAmbientLeafEffects(world, pos, random, ci);
        }
    }
    
    // Handle snowflake dripping during snowfall in cold biomes
    private void handleSnowflakeDripping(class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        
        // isEdgeOrBottom rolls its own random, so the chances multiply. An edge leaf gets 0.15 *
        // 0.2, about 3% per display tick.
        boolean shouldDrip = isEdgeOrBottom(world, pos, random);
        
        if (shouldDrip && random.method_43057() < SNOW_DRIP_CHANCE) {
            spawnSnowflakeParticle(world, pos, random);
        }
        
        // Cancel even when nothing spawned, so the block's own effect stays suppressed for the
        // whole snowfall.
        ci.cancel();
    }
    
    // Spawn snowflake particles specifically for cold biomes
    private void spawnSnowflakeParticle(class_1937 world, class_2338 pos, class_5819 random) {
        // x and z fall in the inner 0.2 to 0.8 span of the block.
        double x = pos.method_10263() + 0.2 + (random.method_43058() * 0.6);
        double y = pos.method_10264() + 0.05; // Just above the bottom of the leaf block
        double z = pos.method_10260() + 0.2 + (random.method_43058() * 0.6);
        
        // Snow particles with downward velocity
        world.method_8406(class_2398.field_28013, x, y, z, 0, -0.025, 0);
    }
    
    // Handle natural dew particles only during morning dew period or for sparks
    private void handleAmbientLeafEffects(class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        long timeOfDay = world.method_8532() % TICKS_PER_DAY;
        
        // Natural morning dew period: from transition at 18000 until 4500 the next day
        boolean isNaturalDewTime = (timeOfDay >= MIDNIGHT && timeOfDay < TICKS_PER_DAY) || 
                                  (timeOfDay >= 0 && timeOfDay <= MORNING_END);
        
        // Cancels even when none of the random draws inside spawns a particle.
        if (isNaturalDewTime) {
            // Use natural morning dew period - only particle effects during 18000-4500
            spawnDewParticles(world, pos, random, timeOfDay);
            ci.cancel();
            return;
        }
        
        // Outside dew period - check for other ambient effects (like glistening sparks)
        class_6880<class_1959> biomeEntry = world.method_23753(pos);
        float temperature = biomeEntry.comp_349().method_8712();
        
        // Allow other ambient effects during daytime (but not during night dew period)
        boolean isDayTimeForSparks = (timeOfDay > MORNING_END && timeOfDay < MIDNIGHT);
        
        // Only cold biomes get daytime sparks. Warm biomes, and cold ones that miss the roll, keep
        // the block's own display tick.
        if (temperature <= FREEZING_TEMPERATURE && isDayTimeForSparks) {
            if (random.method_43057() < GLISTENING_SPARK_CHANCE) {
                spawnGlisteningSpark(world, pos, random);
                ci.cancel();
            }
        }
    }
    
    // Spawn glistening spark effects for cold weather during daytime
    private void spawnGlisteningSpark(class_1937 world, class_2338 pos, class_5819 random) {
        double x = pos.method_10263() + random.method_43058();
        double y = pos.method_10264() + random.method_43058();
        double z = pos.method_10260() + random.method_43058();
        
        // Small glistening spark effect
        world.method_8406(class_2398.field_29644, x, y, z, 0.0, 0.0, 0.0);
    }
    
    // Spawn dew particles
    private void spawnDewParticles(class_1937 world, class_2338 pos, class_5819 random, long timeOfDay) {
        double x = pos.method_10263() + random.method_43058();
        double y = pos.method_10264() + random.method_43058();
        double z = pos.method_10260() + random.method_43058();
        
        // Dew droplet particles
        if (random.method_43057() < 0.1f) {
            world.method_8406(class_2398.field_11210, x, y, z, 0, 0, 0);
        }
        
        // Dew mist particles
        if (random.method_43057() < 0.05f) {
            world.method_8406(class_2398.field_11222, x, y, z, 0, 0, 0);
        }
        
        // Occasional glistening spark - less frequent before sunrise
        boolean isPreSunrise = (timeOfDay >= MIDNIGHT && timeOfDay < TICKS_PER_DAY) || 
                              (timeOfDay < 500);
        double sparkChance = isPreSunrise ? 0.05 : 0.15; // 5% during pre-sunrise, 15% during regular dew
        
        if (random.method_43058() < sparkChance) {
            world.method_8406(class_2398.field_29644, x, y, z, 0.0, 0.0, 0.0);
        }
    }
    
    // Handle rain dripping behavior
    private void handleRainDripping(class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        
        // Check if this leaf should drip rain particles
        boolean shouldDrip = isEdgeOrBottom(world, pos, random);
        
        if (shouldDrip) {
            // Check for thunderstorm vs normal rain using vanilla method
            float dripChance;
            
            // This check takes precedence, so the gradient is read only when it is false.
            if (world.method_8546()) {
                dripChance = HEAVY_RAIN_DRIP_CHANCE; // Heavy rain during thunderstorms
            } else {
                // For regular rain, use a simplified check
                float rainGradient = world.method_8430(1.0f);
                // A gradient above 0.7 gives 0.25, anything else 0.15. For an edge leaf in light
                // rain that is 0.15 * 0.15, about 2.3%.
                dripChance = rainGradient > 0.7f ? NORMAL_RAIN_DRIP_CHANCE : LIGHT_RAIN_DRIP_CHANCE;
            }
            
            if (random.method_43057() < dripChance) {
                spawnRainDrip(world, pos, random, false);
            }
        }
        
        // Always cancel vanilla behavior while raining
        ci.cancel();
    }
    
    // Handle post-rain behavior - drip with water sparks
    private void handlePostRainDripping(class_1937 world, class_2338 pos, class_5819 random, long worldTime, CallbackInfo ci) {
        
        // Check if this leaf should drip rain particles
        boolean shouldDrip = isEdgeOrBottom(world, pos, random);
        
        if (shouldDrip) {
            // Fewer particles than during active rain - decreasing over time
            float postRainProgress = calculatePostPrecipitationProgress(worldTime);
            // Example: 1200 ticks after the rain ends, progress is 0.5 and the drip chance is 0.1.
            float adjustedDripChance = POST_RAIN_DRIP_CHANCE * postRainProgress;
            
            if (random.method_43057() < adjustedDripChance) {
                spawnRainDrip(world, pos, random, true);
            }
            
            // Spawn water sparks - occasional particles during post-rain
            if (random.method_43058() < 0.2) {
                double x = pos.method_10263() + random.method_43058();
                double y = pos.method_10264() + random.method_43058();
                double z = pos.method_10260() + random.method_43058();
                
                world.method_8406(class_2398.field_29644, x, y, z, 0.0, 0.0, 0.0);
            }
        }
        
        // Always cancel vanilla behavior during post-rain
        ci.cancel();
    }
    
    // Handle post-snow behavior - fewer snowflake particles
    private void handlePostSnowDripping(class_1937 world, class_2338 pos, class_5819 random, long worldTime, CallbackInfo ci) {
        
        // Check if this leaf should drip snow particles
        boolean shouldDrip = isEdgeOrBottom(world, pos, random);
        
        if (shouldDrip) {
            // Fewer snowflake particles than during active snowfall - decreasing over time
            float postSnowProgress = calculatePostPrecipitationProgress(worldTime);
            float adjustedDripChance = POST_SNOW_DRIP_CHANCE * postSnowProgress;
            
            if (random.method_43057() < adjustedDripChance) {
                spawnSnowflakeParticle(world, pos, random);
            }
        }
        
        // Always cancel vanilla behavior during post-snow
        ci.cancel();
    }
    
    // Calculate post-precipitation intensity (1.0 at start, 0.0 at end) for both rain and snow
    private float calculatePostPrecipitationProgress(long worldTime) {
        long timeSinceRainEnded = worldTime - lastRainEndTime;
        // Example: 600 ticks elapsed gives 1 - 600/2400 = 0.75. Results are clamped to 0..1 on
        // both sides.
        float progress = 1.0f - (timeSinceRainEnded / (float) POST_RAIN_DURATION);
        return Math.max(0.0f, Math.min(1.0f, progress));
    }
    
    // Check if leaf is exposed to sky
    private boolean canLeafDrip(class_1937 world, class_2338 pos) {
        // Direct sky access check
        if (world.method_8311(pos.method_10084())) {
            return true;
        }
        
        // Check if there are leaves above us that have sky access
        return hasExposedLeavesAbove(world, pos);
    }
    
    // Check if there are exposed leaves above this position
    private boolean hasExposedLeavesAbove(class_1937 world, class_2338 pos) {
        // The scan goes at most 20 blocks up. Air is skipped, and any other non-leaf block ends
        // it, so leaves above a roof never count.
        for (int y = 1; y <= 20; y++) {
            class_2338 checkPos = pos.method_10086(y);
            class_2680 state = world.method_8320(checkPos);
            
            if (state.method_26204() instanceof class_2397) {
                // Check if this leaf block has sky access
                if (world.method_8311(checkPos.method_10084())) {
                    return true;
                }
            } else if (!state.method_26215()) {
                // Hit solid block that isn't a leaf - stop checking
                break;
            }
        }
        return false;
    }
    
    // Determine drip probability based on leaf position
    private boolean isEdgeOrBottom(class_1937 world, class_2338 pos, class_5819 random) {
        // Leaves with no leaf block below count as bottom leaves
        boolean isBottomLeaf = !(world.method_8320(pos.method_10074()).method_26204() instanceof class_2397);
        
        if (isBottomLeaf) {
            // For bottom leaves, apply a slight reduction based on how many leaves are above
            int leavesAbove = countLeavesAbove(world, pos);
            
            // Base probability for bottom leaves - higher than edge leaves
            float baseChance = 0.9f;
            
            // Reduce slightly for leaves with many blocks above them
            float reductionFactor = 0.04f; // Each leaf above adds 4% more reduction
            float minChance = 0.15f; // Minimum chance that we'll never go below
            
            // Example: 5 leaves above gives 0.9 - 0.2 = 0.7. From 19 leaves on, 0.9 - 0.76 = 0.14,
            // so the 0.15 floor applies.
            float dripChance = Math.max(minChance, baseChance - (leavesAbove * reductionFactor));
            return random.method_43057() < dripChance;
        }
        
        // For non-bottom leaves, use the edge detection logic
        boolean hasAirAdjacent = false;
        for (class_2350 dir : class_2350.values()) {
            // The upward face is skipped so that open air above alone does not make a leaf an
            // edge.
            if (dir != class_2350.field_11036 && world.method_8320(pos.method_10093(dir)).method_26215()) {
                hasAirAdjacent = true;
                break;
            }
        }
        
        // Non-bottom leaves need air on a side or below, then pass a flat 15% roll.
        return hasAirAdjacent && random.method_43057() < 0.15f;
    }
    
    // Count how many leaf blocks are above this position (to detect central/trunk areas)
    private int countLeavesAbove(class_1937 world, class_2338 pos) {
        int count = 0;
        // Same scan rule as hasExposedLeavesAbove, so the count is at most 20.
        for (int y = 1; y <= 20; y++) {
            class_2338 checkPos = pos.method_10086(y);
            class_2680 state = world.method_8320(checkPos);
            
            if (state.method_26204() instanceof class_2397) {
                count++;
            } else if (!state.method_26215()) {
                // Stop counting when we hit something that's not a leaf block or air
                break;
            }
        }
        return count;
    }
    
    // Spawn native rain particles
    private void spawnRainDrip(class_1937 world, class_2338 pos, class_5819 random, boolean isPostRain) {
        // 85% of drips come from the bottom face; the other 15% are split evenly among the four
        // horizontal faces.
        class_2350 face = class_2350.field_11033;
        if (random.method_43057() < 0.15f) {
            class_2350[] horizontalFaces = {class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039};
            face = horizontalFaces[random.method_43048(horizontalFaces.length)];
        }
        
        double x, y, z;
        // The particle sits 0.02 inside the chosen face.
        double offset = 0.02;
        double r = random.method_43058();
        double r2 = random.method_43058();
        
        switch (face) {
            case field_11033:
                x = pos.method_10263() + 0.2 + (r * 0.6);
                y = pos.method_10264() + offset;
                z = pos.method_10260() + 0.2 + (r2 * 0.6);
                break;
            case field_11043:
                x = pos.method_10263() + 0.2 + (r * 0.6);
                y = pos.method_10264() + 0.2 + (r2 * 0.6);
                z = pos.method_10260() + offset;
                break;
            case field_11035:
                x = pos.method_10263() + 0.2 + (r * 0.6);
                y = pos.method_10264() + 0.2 + (r2 * 0.6);
                z = pos.method_10260() + 1.0 - offset;
                break;
            case field_11039:
                x = pos.method_10263() + offset;
                y = pos.method_10264() + 0.2 + (r2 * 0.6);
                // On this face and the default one, r moves along z instead of x, because x is
                // fixed to the face.
                z = pos.method_10260() + 0.2 + (r * 0.6);
                break;
            // The default branch covers the remaining horizontal face. It must stay a default so
            // that x, y and z are always assigned.
            default:
                x = pos.method_10263() + 1.0 - offset;
                y = pos.method_10264() + 0.2 + (r2 * 0.6);
                z = pos.method_10260() + 0.2 + (r * 0.6);
                break;
        }
        
        world.method_8406(class_2398.field_11232, x, y, z, 0, -0.05, 0);
        
        // Splash particles for heavy rain or post-rain
        boolean isHeavyRain = world.method_8546() || world.method_8430(1.0f) > 0.8f;
        
        if ((isHeavyRain || isPostRain) && random.method_43057() < 0.25f) {
            world.method_8406(class_2398.field_18306, 
                x + (random.method_43058() - 0.5) * 0.1, 
                y, z + (random.method_43058() - 0.5) * 0.1, 0, -0.1, 0);
            
            // Extra particles during thunderstorms
            if (world.method_8546() && random.method_43057() < 0.2f) {
                world.method_8406(class_2398.field_11202, 
                    x + (random.method_43058() - 0.5) * 0.15, 
                    y - 0.05, 
                    z + (random.method_43058() - 0.5) * 0.15, 
                    (random.method_43057() - 0.5) * 0.04, 0, (random.method_43057() - 0.5) * 0.04);
            }
        }
    }
}
