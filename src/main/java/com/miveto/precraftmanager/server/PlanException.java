/*
 * A checked exception carrying a chat component; its plain text becomes the message, and
 * component() keeps the component for display.
 */
package com.miveto.precraftmanager.server;

import net.minecraft.network.chat.Component;

public final class PlanException extends Exception {
    private final Component messageComponent;

    public PlanException(Component messageComponent) {
        super(messageComponent.getString());
        this.messageComponent = messageComponent;
    }

    public Component component() {
        return messageComponent;
    }
}
