/*
 * Checks the opening handshake. With consent, joining plus one tick sends a HELLO on xdialogue:c2s
 * with protocol, client and asset count. Without consent no xdialogue message goes out, a manifest
 * is ignored, and an OPEN shows its screen at once.
 */
package uno.xenon.xdialogue.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HandshakeTest extends DialogueHost {
    @Test
    void helloAfterJoinWithConsent() throws Exception {
        // The HELLO may go out on join or on the first tick, so both outputs are searched
        // together.
        String joined = start(true) + client.apply("tick");
        assertTrue(joined.contains("SEND xdialogue:c2s {\"type\":\"HELLO\",\"protocol\":1,\"client\":\"fabric-26.3\",\"assets\":2}"), joined);
    }

    /** Without consent nothing is sent, and a manifest is dropped, so a frame is shown at once rather than held. */
    @Test
    void withoutConsentNothingIsSentAndAssetsAreDropped() throws Exception {
        String out = start(false) + client.apply("tick")
                + s2c("{\"type\":\"ASSET_MANIFEST_BEGIN\",\"server-id\":\"srv\",\"manifest\":\"m\",\"count\":1}")
                + s2c("{\"type\":\"OPEN\",\"session\":\"s\",\"frame\":{\"text\":\"Hi\"}}");
        assertFalse(out.contains("SEND xdialogue"), out);
        assertTrue(out.contains("screen: DialogueScreen"), out);
    }
}
