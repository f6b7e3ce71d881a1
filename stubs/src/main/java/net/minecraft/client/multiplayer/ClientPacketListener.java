// Stand-in for Minecraft: the play connection; a sent payload is encoded with its codec and printed as a SEND line.
package net.minecraft.client.multiplayer;

import host.Payloads;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final String address;
    private final ServerData serverData;

    public ClientPacketListener(String address) {
        this.address = address;
        this.serverData = new ServerData(address, address, ServerData.Type.OTHER);
    }

    public ServerData getServerData() {
        return serverData;
    }

    public String address() {
        return address;
    }

    public void send(CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type not registered serverbound: " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        // The bytes are only logged; Minecraft sends the payload to the server.
        Minecraft.getInstance().log("SEND " + payload.type().id() + " " + Payloads.toReadable(bytes));
    }
}
