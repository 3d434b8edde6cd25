// Stand-in for NeoForge 1.20.4's NetworkDirection: which way a channel message travels.
package net.neoforged.neoforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER
}
