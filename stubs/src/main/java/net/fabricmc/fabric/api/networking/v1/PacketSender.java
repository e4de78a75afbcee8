// Stand-in for Fabric API's PacketSender (passed on, never called by this mod).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
