// Stand-in for Minecraft 1.20.4's SoundManager: there is no sound device, so playing is only counted.
package net.minecraft.client.sounds;

public class SoundManager {
    private int played;

    public void playClick() {
        played++;
    }

    public int played() {
        return played;
    }
}
