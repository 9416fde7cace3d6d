package com.branomex;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BranoMex Mod - Main mod class
 * 
 * This mod adds leaf particle effects:
 * - Rain intensity-based dripping behavior
 * - Post-rain and post-snow dripping
 * - Dew effects based on world time
 * - Snow effects based on biome temperature
 * - Torch extinguish sounds in the rain
 */
public class BranoMexMod implements ModInitializer {
    /**
     * MOD_ID doubles as the logger name below, so every log line from this mod is tagged with it.
     */
    public static final String MOD_ID = "branomex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("BranoMex initialized!");
    }
}
