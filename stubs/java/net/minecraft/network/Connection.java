// Stand-in for Minecraft 1.20.4's Connection: the integrated connection between client and server.
package net.minecraft.network;

public class Connection {
}
