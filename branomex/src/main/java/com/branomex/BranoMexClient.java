package com.branomex;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side initialization for BranoMex
 */
public class BranoMexClient implements ClientModInitializer {
    
    /**
     * Deliberately empty: every client-side effect is applied through the mixins, so this entry
     * point only has to exist.
     */
    @Override
    public void onInitializeClient() {
        // All initialization for client-side features is handled via mixins
    }
}
