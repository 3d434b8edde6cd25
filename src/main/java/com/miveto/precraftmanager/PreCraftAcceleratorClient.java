/*
 * Hooks the overlay and the precraft task manager into the client's screen and tick events. Every
 * screen that finishes initialising gets the overlay's init call and its own render, close and
 * mouse-click listeners. At the end of each client tick, the task manager runs first and the
 * overlay second.
 */
package com.miveto.precraftmanager;

import com.miveto.precraftmanager.client.ClientPrecraftTaskManager;
import com.miveto.precraftmanager.client.JeiRecipeScreenOverlay;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public final class PreCraftAcceleratorClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Fabric ties afterRender, remove and allowMouseClick listeners to a single screen
        // instance, so each new screen needs its own set.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            JeiRecipeScreenOverlay.onInit(screen);
            ScreenEvents.afterRender(screen).register(JeiRecipeScreenOverlay::onRender);
            ScreenEvents.remove(screen).register(JeiRecipeScreenOverlay::onClosing);
            // Clicks consumed by the overlay are not passed on to the screen
            ScreenMouseEvents.allowMouseClick(screen).register(
                    (currentScreen, mouseX, mouseY, button) ->
                            !JeiRecipeScreenOverlay.onMousePressed(currentScreen, mouseX, mouseY, button));
        });

        // The task manager is always ticked before the overlay within the same tick.
        ClientTickEvents.END_CLIENT_TICK.register((net.minecraft.class_310 client) -> {
            ClientPrecraftTaskManager.onClientTick();
            JeiRecipeScreenOverlay.onClientTick();
        });

        PrecraftAcceleratorMod.LOGGER.info("PCA Fabric client initialized");
    }
}
