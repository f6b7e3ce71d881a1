/*
 * Base for the xdialogue client tests. start optionally grants consent, then starts the client at
 * 854x480 and joins, and s2c feeds one server packet and returns what it printed. sync and
 * transfer build the one-file manifest and the one-chunk transfer used by the asset tests, and wav
 * builds a short silent WAV.
 */
package uno.xenon.xdialogue.client;

import java.util.Base64;

import dev.xcore.client.ClientHost;

/** Starts the client on the host (with or without consent) and sends xdialogue:s2c packets. */
abstract class DialogueHost extends ClientHost {
    String start(boolean consent) throws Exception {
        if (consent) {
            // Consent is given before startClient, so the client starts with it already in place.
            giveConsent();
        }
        startClient("size 854 480");
        // Only the join output is returned; the startClient output is dropped.
        return run("join");
    }

    String s2c(String json) {
        return client.apply("recv xdialogue:s2c " + json);
    }

    /** Manifest of one file, then the file in one chunk; returns what the last packet printed. */
    String sync(String server, String path, byte[] data, String manifestHash, String transferHash) {
        // The manifest is always named m and always declares one entry.
        s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"" + server + "\",\"manifest\":\"m\",\"count\":1}");
        s2c("{\"type\":\"ASSET_MANIFEST_ENTRY\",\"path\":\"" + path + "\",\"hash\":\"" + manifestHash + "\",\"size\":" + data.length + "}");
        s2c("{\"type\":\"ASSET_MANIFEST_END\",\"server-id\":\"" + server + "\",\"manifest\":\"m\"}");
        // manifestHash and transferHash differ when a test wants the transfer refused.
        return transfer(path, data, transferHash);
    }

    String transfer(String path, byte[] data, String hash) {
        // BEGIN, CHUNK and END carry the same path and hash, which identify the transfer.
        String file = "\"path\":\"" + path + "\",\"hash\":\"" + hash + "\"";
        String begin = s2c("{\"type\":\"ASSET_BEGIN\"," + file + ",\"size\":" + data.length + ",\"chunks\":1}");
        s2c("{\"type\":\"ASSET_CHUNK\"," + file + ",\"index\":0,\"chunks\":1,\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}");
        // The CHUNK output is left out; BEGIN and END cover a held screen and the ready or error
        // reply.
        return begin + s2c("{\"type\":\"ASSET_END\"," + file + "}");
    }

    /** A 0.5 s WAV of silence, 8 kHz mono 16 bit: 8000 bytes of samples. */
    static byte[] wav() {
        // A 44-byte header plus 8000 zero bytes of samples.
        byte[] out = new byte[44 + 8000];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 8000); the byte rate is 16000 = 8000 Hz ×
        // 2 bytes; the block align is 2.
        b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(8000);
        return out;
    }
}
