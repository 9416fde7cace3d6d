/*
 * Adds client-side particle effects at the start of the target block's randomDisplayTick. It picks
 * one of three cases in order: a dew effect in a morning window, drips while it rains, and a
 * drip-and-dew effect that fades over 6000 ticks after rain stops. The handler reads a temperature
 * at pos, the time within a 24000-tick cycle, the running world time and the rain flag. It records
 * when rain ends in static fields shared by every instance, then calls spawnDewParticle or
 * spawnRainDripParticle. Column scans above and below the block decide whether the leaf may drip.
 */
package com.branomex.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin für Blätter-Blöcke zur Implementierung der Regen- und Taueffekte
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2397.class)
public class LeavesBlockMixin {
    // Zeitkonstanten
    private static final int TICKS_PER_DAY = 24000;
    /**
     * The morning window wraps past the cycle boundary, covering 18000 to 23999 and 0 to 4500;
     * SUNRISE_START marks the later part of it, which gets a higher spark chance.
     */
    private static final int MIDNIGHT = 18000;
    private static final int MORNING_END = 4500;
    private static final int SUNRISE_START = 23000;
    
    // Tau/Kondensations-Parameter
    private static final float DEW_CHANCE = 0.15f;
    /**
     * This gate stacks with DEW_CHANCE inside spawnDewParticle, so a post-rain tick that reaches
     * it spawns dew with chance 0.18 * 0.15 = 0.027.
     */
    private static final float POST_RAIN_DEW_CHANCE = 0.18f;
    /**
     * Inclusive bounds used by isTemperatureSuitableForDew, which gates the morning dew and both
     * drip paths.
     */
    private static final float MIN_DEW_TEMP = 0.15f;
    private static final float MAX_DEW_TEMP = 0.95f;
    
    // Regen-Parameter
    private static final float NORMAL_RAIN_DRIP_CHANCE = 0.25f;
    private static final float THUNDER_DRIP_CHANCE = 0.45f;
    /**
     * Scaled down by the share of the post-rain window still left, so it falls linearly from 0.15
     * to 0.
     */
    private static final float POST_RAIN_DRIP_CHANCE = 0.15f;
    
    // Funkeneffekt-Parameter
    private static final float NIGHT_SPARK_CHANCE = 0.07f;
    private static final float SUNRISE_SPARK_CHANCE = 0.15f;
    private static final float POST_RAIN_SPARK_CHANCE = 0.2f;
    
    // Zustandsverfolgung
    private static boolean wasRaining = false;
    /**
     * This starts after every clock, so the post-rain branch stays shut until a rain end has
     * been seen.
     */
    private static long lastRainEndTime = Long.MAX_VALUE;
    /**
     * Sets the length of the post-rain window and is the denominator of every progress value
     * derived from it.
     */
    private static final int POST_RAIN_DURATION = 6000; // Ticks für Nachregen-Effekte
    
    /**
     * Injected at HEAD without cancelling, so the target method's own body still runs after these
     * particles are spawned.
     */
    @Inject(method = "randomDisplayTick", at = @At("HEAD"))
    private void onRandomDisplayTick(class_2680 state, class_1937 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        // Only proceeds when world.field_9236 is true; otherwise nothing is spawned.
        if (!world.field_9236) {
            return;
        }
        
        float temperature = world.method_23753(pos).comp_349().method_8712();
        // The modulo folds the time into one cycle, e.g. 30500 becomes 6500, while worldTime stays
        // raw so rain-end arithmetic spans cycle boundaries.
        long timeOfDay = world.method_8532() % TICKS_PER_DAY;
        long worldTime = world.method_8510();
        boolean isRaining = world.method_8419();
        
        // Verfolge Regenzustandsübergänge
        if (isRaining && !wasRaining) {
            // Because these fields are static, the first call from any leaf that sees the rain
            // flag change records the edge for all leaves.
            wasRaining = true;
        } else if (!isRaining && wasRaining) {
            wasRaining = false;
            // The recorded end time is the world time at the first call that saw the rain flag
            // turn false, not the exact tick the rain stopped.
            lastRainEndTime = worldTime;
        }
        
        // Example: if rain ended at 10000, ticks 10000 to 15999 count as post-rain.
        boolean inPostRainPeriod = !isRaining && worldTime >= lastRainEndTime && (worldTime - lastRainEndTime) < POST_RAIN_DURATION;
        
        // Prüfe, ob diese Position tropfen könnte
        boolean canDrip = world.method_8311(pos.method_10084()) || hasPotentialWaterSource(world, pos);
        
        // Priorität 1: Morgentau-Effekte (Mitternacht bis 4500)
        boolean isMorningDewTime = isMorningTime(timeOfDay);
        // The return also happens when the temperature check fails. That loses nothing, because
        // both later branches need rain or a post-rain period.
        if (isMorningDewTime && !isRaining && !inPostRainPeriod) {
            // Spawne morgendlichen Tau mit begrenzten Kondensationspartikeln
            if (isTemperatureSuitableForDew(temperature)) {
                spawnDewParticle(world, pos, random, timeOfDay, temperature);
            }
            return; // Morgentau ersetzt andere Effekte
        }
        
        // Priorität 2: Regnerische Tropfen während es regnet
        if (isRaining && canDrip) {
            // The face test draws from random before the drip chance, so both must pass; at a
            // direct leaf below, that is 0.15 * 0.25 = 0.0375 in normal rain.
            if (isBottomLeafOrShouldDrip(world, pos, random)) {
                float dripChance = world.method_8546() ? THUNDER_DRIP_CHANCE : NORMAL_RAIN_DRIP_CHANCE;
                if (random.method_43057() < dripChance && isTemperatureSuitableForDew(temperature)) {
                    spawnRainDripParticle(world, pos, random, false);
                    // If no drip spawns, control falls through, but the post-rain branch needs
                    // isRaining false, so the call ends without particles.
                    return;
                }
            }
        }
        
        // Priorität 3: Nachregen-Effekte (reduzierte Tropfen und Funken)
        if (inPostRainPeriod && canDrip) {
            if (isBottomLeafOrShouldDrip(world, pos, random) && isTemperatureSuitableForDew(temperature)) {
                // Example: 1500 ticks after the rain ended, progress is 1 - 1500/6000 = 0.75,
                // giving a drip chance of 0.15 * 0.75 = 0.1125.
                float postRainProgress = 1.0f - ((worldTime - lastRainEndTime) / (float)POST_RAIN_DURATION);
                float adjustedDripChance = POST_RAIN_DRIP_CHANCE * postRainProgress;
                
                if (random.method_43057() < adjustedDripChance) {
                    spawnRainDripParticle(world, pos, random, true);
                }
                
                // Begrenzte nachregende Kondensationspartikel
                if (random.method_43057() < POST_RAIN_DEW_CHANCE) {
                    spawnDewParticle(world, pos, random, timeOfDay, temperature);
                }
            }
        }
    }
    
    /**
     * Prüft, ob es morgendliche Tau-Zeit ist
     */
    private boolean isMorningTime(long time) {
        // Examples: 20000 and 4500 are inside the window; 10000 is outside it.
        return time >= MIDNIGHT || time <= MORNING_END;
    }
    
    /**
     * Prüft, ob es Sonnenaufgangszeit ist
     */
    private boolean isSunriseTime(long time) {
        // Checked only when isMorningDew is true, so inside the window, times 18000 to 22999 get
        // the night spark chance.
        return time >= SUNRISE_START || time <= MORNING_END;
    }
    
    /**
     * Prüft, ob die Temperatur für Tau geeignet ist
     */
    private boolean isTemperatureSuitableForDew(float temp) {
        return temp >= MIN_DEW_TEMP && temp <= MAX_DEW_TEMP;
    }
    
    /**
     * Spawnt ein Taupartikel auf einer zufälligen Seite des Blatts
     */
    private void spawnDewParticle(class_1937 world, class_2338 pos, class_5819 random, long timeOfDay, float temperature) {
        // A draw at or above DEW_CHANCE exits before any particle, so callers' own chances
        // multiply with 0.15.
        if (random.method_43057() >= DEW_CHANCE) return;
        
        // The post-rain and morning states are derived again from the world rather than passed in,
        // because they select the evaporation rate and the spark chance below.
        boolean inPostRainPeriod = !world.method_8419() && world.method_8510() >= lastRainEndTime && (world.method_8510() - lastRainEndTime) < POST_RAIN_DURATION;
        boolean isMorningDew = isMorningTime(timeOfDay) && !world.method_8419() && !inPostRainPeriod;
        
        // Wähle eine zufällige Seite für den Tropf
        class_2350 originFace = class_2350.values()[random.method_43048(6)];
        
        // Positioniere Partikel auf der gewählten Seite
        double particleX, particleY, particleZ;
        double offset = 0.02; // Partikel von der Blattoberfläche weghalten
        double r = random.method_43058();
        double r2 = random.method_43058();
        
        switch (originFace) {
            case field_11036 -> { // UP
                // On each face, offset keeps the particle 0.02 inside the block. Each random draw
                // is scaled by 0.6 and shifted by 0.2, so a draw between 0 and 1 lands between 0.2
                // and 0.8 of the face.
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + 1.0 - offset;
                particleZ = pos.method_10260() + 0.2 + r2 * 0.6;
            }
            case field_11033 -> { // DOWN
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + offset;
                particleZ = pos.method_10260() + 0.2 + r2 * 0.6;
            }
            case field_11043 -> { // NORTH
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + offset;
            }
            case field_11035 -> { // SOUTH
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 1.0 - offset;
            }
            case field_11039 -> { // WEST
                particleX = pos.method_10263() + offset;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 0.2 + r * 0.6;
            }
            default -> { // EAST
                particleX = pos.method_10263() + 1.0 - offset;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 0.2 + r * 0.6;
            }
        }
        
        // Berechne Abdampfrate basierend auf Tageszeit
        float evaporationRate = isMorningDew ? 0.0f : calculateEvaporationRate(timeOfDay, temperature);
        
        // Spawne Kondensationspartikel
        world.method_8406(class_2398.field_11222,
            particleX, particleY, particleZ,
            0, evaporationRate, 0);
        
        // Zusätzliche seitliche Partikel für Streueffekt
        if (random.method_43057() < 0.4f) {
            world.method_8406(class_2398.field_11210,
                particleX + (random.method_43058() - 0.5) * 0.15,
                particleY,
                particleZ + (random.method_43058() - 0.5) * 0.15,
                0, 0, 0);
        }
        
        // Funkeneffekt basierend auf Zeitbedingungen
        float sparkChance;
        // Post-rain sparks fade like the drips; e.g. at progress 0.75 the chance is 0.2 * 0.75 =
        // 0.15.
        if (inPostRainPeriod) {
            float postRainProgress = 1.0f - ((world.method_8510() - lastRainEndTime) / (float)POST_RAIN_DURATION);
            sparkChance = POST_RAIN_SPARK_CHANCE * postRainProgress;
        } else if (isMorningDew) {
            sparkChance = isSunriseTime(timeOfDay) ? SUNRISE_SPARK_CHANCE : NIGHT_SPARK_CHANCE;
        } else {
            sparkChance = NIGHT_SPARK_CHANCE;
        }
        
        if (random.method_43057() < sparkChance) {
            world.method_8406(class_2398.field_29644,
                particleX + (random.method_43058() - 0.5) * 0.05,
                particleY + 0.05,
                particleZ + (random.method_43058() - 0.5) * 0.05,
                0, 0, 0);
        }
    }
    
    /**
     * Berechnet Abdampfrate basierend auf Zeit und Temperatur
     */
    private float calculateEvaporationRate(long timeOfDay, float temperature) {
        // Simuliere Abdampfrate basierend auf Zeit
        float timeModifier;
        // From 0 to 17999 the modifier is timeOfDay / 4500 and is not clamped, so 2250 gives 0.5
        // and 9000 gives 2.0.
        if (timeOfDay >= MIDNIGHT) {
            timeModifier = 0f; // Kein Zeitanteil nachts
        } else {
            // Linearer Anstieg bis zum Morgenende
            timeModifier = timeOfDay / (float)MORNING_END;
        }
        
        // Example: at 2250 with temperature 0.8, the result is (0.001 + 0.5 * 0.002 + 0.0008) *
        // 0.5 = 0.0014.
        return (0.001f + timeModifier * 0.002f + temperature * 0.001f) * 0.5f;
    }
    
    /**
     * Spawnt verbesserte Regentropf-Partikel mit Funkenvariante
     */
    private void spawnRainDripParticle(class_1937 world, class_2338 pos, class_5819 random, boolean isPostRain) {
        // Wähle Herkunftsseite mit Bevorzugung nach unten
        class_2350 originFace = class_2350.field_11033;
        // The drip starts from field_11033 80% of the time; otherwise one of the four listed faces
        // is picked evenly, 5% each.
        if (random.method_43057() < 0.2f) {
            class_2350[] otherFaces = {class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039};
            originFace = otherFaces[random.method_43048(otherFaces.length)];
        }
        
        // Positioniere Partikel
        double particleX, particleY, particleZ;
        double offset = 0.02;
        double r = random.method_43058();
        double r2 = random.method_43058();
        
        // The default case handles field_11034, the only array member not named in the cases.
        switch (originFace) {
            case field_11033 -> { // DOWN
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + offset;
                particleZ = pos.method_10260() + 0.2 + r2 * 0.6;
            }
            case field_11043 -> { // NORTH
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + offset;
            }
            case field_11035 -> { // SOUTH
                particleX = pos.method_10263() + 0.2 + r * 0.6;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 1.0 - offset;
            }
            case field_11039 -> { // WEST
                particleX = pos.method_10263() + offset;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 0.2 + r * 0.6;
            }
            default -> { // EAST
                particleX = pos.method_10263() + 1.0 - offset;
                particleY = pos.method_10264() + 0.2 + r2 * 0.6;
                particleZ = pos.method_10260() + 0.2 + r * 0.6;
            }
        }
        
        // Hauptregentropfen
        world.method_8406(class_2398.field_11232,
            particleX, particleY, particleZ,
            0, -0.05, 0);
        
        // Zusätzliche spritzende Tropfen für Realismus
        if (random.method_43057() < 0.3f) {
            // The splash needs a 0.3 draw. The post-rain spark nested under it then needs 0.45 and
            // the progress draw, e.g. 0.3 * 0.45 * 0.75 ≈ 0.10 at progress 0.75.
            world.method_8406(class_2398.field_18306,
                particleX + (random.method_43058() - 0.5) * 0.1,
                particleY,
                particleZ + (random.method_43058() - 0.5) * 0.1,
                0, -0.1, 0);
            
            // Funkeneffekt nach Regen
            if (isPostRain && random.method_43057() < 0.45f) {
                float postRainProgress = 1.0f - ((world.method_8510() - lastRainEndTime) / (float)POST_RAIN_DURATION);
                // The spark gate uses the same fading progress as the drip chance, so sparks thin
                // out toward the end of the window.
                if (random.method_43057() < postRainProgress) {
                    float sparkVelocity = 0.04f;
                    world.method_8406(class_2398.field_29644,
                        particleX + (random.method_43058() - 0.5) * 0.12,
                        particleY - 0.05,
                        particleZ + (random.method_43058() - 0.5) * 0.12,
                        (random.method_43057() - 0.5) * sparkVelocity,
                        -0.08 + random.method_43057() * 0.04,
                        (random.method_43057() - 0.5) * sparkVelocity);
                }
            }
        }
    }
    
    /**
     * Prüft, ob darüber potenzielle Wasserquellen vorhanden sind
     */
    private boolean hasPotentialWaterSource(class_1937 world, class_2338 pos) {
        // Scans 15 positions straight up for a class_2397 block whose own upper neighbour passes
        // method_8311, returning true at the first match.
        for (int y = 1; y <= 15; y++) {
            class_2338 checkPos = pos.method_10086(y);
            class_2680 state = world.method_8320(checkPos);
            
            if (state.method_26204() instanceof class_2397 && world.method_8311(checkPos.method_10084())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Prüft, ob dies ein Blatt ist, das tropfen sollte
     */
    private boolean isBottomLeafOrShouldDrip(class_1937 world, class_2338 pos, class_5819 random) {
        class_2338 below = pos.method_10074();
        class_2680 belowState = world.method_8320(below);
        
        // Liegt direkt darunter ein weiteres Blatt?
        if (belowState.method_26204() instanceof class_2397) {
            // A leaf with another class_2397 block directly beneath passes only 15% of the time,
            // which keeps drips mostly at the bottom of a canopy.
            return random.method_43057() < 0.15f;
        }
        
        // Wahrscheinlichkeitsbasierte Prüfung für Tropfen
        float baseDripChance = 0.9f;
        float chanceReduction = 0.04f;
        float minChance = 0.15f;
        
        int leavesAbove = countLeavesAbove(world, pos);
        // Each leaf above lowers the chance by 0.04: 5 leaves give 0.9 - 0.2 = 0.7. Past 18 leaves
        // the value would fall under 0.15 (19 gives 0.14) and is raised back to 0.15.
        float dripChance = Math.max(minChance, baseDripChance - leavesAbove * chanceReduction);
        
        return random.method_43057() < dripChance;
    }
    
    /**
     * Zählt Blätter direkt über der Position
     */
    private int countLeavesAbove(class_1937 world, class_2338 pos) {
        int count = 0;
        int maxHeight = 20;
        
        // Non-leaf positions before the first leaf are skipped. After a leaf has been counted, the
        // scan stops at the first block for which method_26215 is false, so only one contiguous
        // column of leaves is counted, up to 20.
        for (int y = 1; y <= maxHeight; y++) {
            class_2338 checkPos = pos.method_10086(y);
            class_2680 state = world.method_8320(checkPos);
            
            if (state.method_26204() instanceof class_2397) {
                count++;
            } else if (count > 0 && !state.method_26215()) {
                return count;
            }
        }
        return count;
    }
}
