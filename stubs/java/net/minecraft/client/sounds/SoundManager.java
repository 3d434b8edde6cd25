// Stand-in for Minecraft 1.20.4's SoundManager: there is no sound device, so nothing is played.
package net.minecraft.client.sounds;

public class SoundManager {
    public void playClick() {
    }
}
