// Stand-in for Minecraft 1.20.4's NarrationElementOutput: the text a narrator would read.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String type, Component text);
}
