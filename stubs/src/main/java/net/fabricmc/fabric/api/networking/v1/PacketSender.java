// Stand-in for Fabric API's PacketSender (passed to connection events; nothing is sent).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
