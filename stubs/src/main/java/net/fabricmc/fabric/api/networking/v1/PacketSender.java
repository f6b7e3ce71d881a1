// Stand-in for Fabric API: sends payloads on the current connection.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketSender {
    public void sendPacket(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
