/*
 * Base for the XMenu client tests, with builders that turn cosmetics_s2c and battlepass_s2c
 * messages into run commands. One in-memory zip pack, built when the class loads, supplies every
 * item's assets. Its SHA-256 is the asset_revision of every catalog item and the revision of every
 * transfer, so any item installs from the same bytes. syncCatalog gives a complete one-part sync,
 * and sendPack replays a two-chunk transfer.
 */
package ru.ixvelix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.xcore.client.ClientHost;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a client at 960x540, joined with the HELLOs sent; messages of the XMenu channels. */
abstract class XMenuHost extends ClientHost {
    /** The offline account "Player" of the stand-in. */
    static final String SELF = "a01e3843-e521-3998-958a-f459800e4d11";
    /**
     * Static fields initialise in text order: HAT_PACK must come before HAT_SHA, and HAT_SHA
     * before the item strings, or sha256 would get null and the items would embed "null".
     */
    static final byte[] HAT_PACK = pack();
    static final String HAT_SHA = sha256(HAT_PACK);
    /**
     * The extra text goes after the texture field, so it must start with a comma or be empty.
     */
    static final String HAT = item("hat", "Hat", "head", "test", ",\"dyeable\":true");
    static final String BAG = item("bag", "Bag", "back", "test", "");
    /**
     * Horn is the only item in another pack and the only one with a pack_name; the pack list uses
     * it to show Band.
     */
    static final String HORN = item("horn", "Horn", "hand", "band", ",\"pack_name\":\"Band\"");
    static final String BATTLE_PASS = battlePass("\"active\":true,\"season_title\":\"Season 1\",\"level\":2,\"max_level\":8,"
            + "\"enrolled\":true,\"progress_paused\":true,\"levels\":[{\"level\":1,\"free_reward_id\":\"test:bag\","
            + "\"free_reward_name\":\"Bag\",\"premium_reward_id\":\"test:horn\"},{\"level\":2,\"free_reward_id\":\"test:hat\"}]");

    /** What join and the first tick printed. */
    String joined;

    @BeforeEach
    void start() throws Exception {
        // The output is kept so tests can check the HELLO sent on join.
        joined = startClient("size 960 540", "join", "tick");
    }

    /** A whole catalog sync: hat, bag and horn, hat and bag owned, the hat worn in red. */
    String syncCatalog() {
        // The tint #FF0000 shows up as ff0000 in model names.
        return syncCatalog("{\"head\":\"test:hat\"}");
    }

    String syncCatalog(String selected) {
        // One part of each kind; the players part is empty, so only self_selected decides what
        // SELF wears.
        return run(cosmetics("SYNC_START", "\"catalog_parts\":1,\"owned_parts\":1,\"player_parts\":1,\"player_uuid\":\"" + SELF
                        + "\",\"self_selected\":" + selected + ",\"self_tint_colors\":{\"test:hat\":\"#FF0000\"}"),
                cosmetics("CATALOG_PART", "\"index\":0,\"items\":[" + HAT + "," + BAG + "," + HORN + "]"),
                cosmetics("OWNED_PART", "\"index\":0,\"ids\":[\"test:hat\",\"test:bag\"]"),
                cosmetics("PLAYERS_PART", "\"index\":0,\"players\":[]"),
                cosmetics("SYNC_END", ""));
    }

    /** A catalog item whose assets are the hat pack under items/test/<name>. */
    static String item(String name, String label, String category, String pack, String more) {
        // The asset paths always use items/test/<name>, even for the horn in pack band.
        String dir = "items/test/" + name + "/";
        return "{\"id\":\"test:" + name + "\",\"name\":\"" + label + "\",\"category\":\"" + category + "\",\"pack_id\":\"" + pack
                + "\",\"asset_revision\":\"" + HAT_SHA + "\",\"config\":\"" + dir + "cosmetic.json\",\"model\":\"" + dir
                + "model.json\",\"texture\":\"" + dir + "texture.png\"" + more + "}";
    }

    /** ASSET_BEGIN, the chunks in the given order, ASSET_END of the hat pack for an item, then a wait for the install. */
    String sendPack(String id, String sha, int... order) {
        // Integer division: for an odd length the second chunk is one byte longer.
        int half = HAT_PACK.length / 2;
        byte[][] chunks = {Arrays.copyOf(HAT_PACK, half), Arrays.copyOfRange(HAT_PACK, half, HAT_PACK.length)};
        // All messages of one transfer share this fixed transfer id.
        String transfer = "\"id\":\"" + id + "\",\"transfer_id\":\"11111111-2222-3333-4444-555555555555\"";
        StringBuilder out = new StringBuilder(run(cosmetics("ASSET_BEGIN", transfer + ",\"size\":" + HAT_PACK.length
                + ",\"chunks\":2,\"sha256\":\"" + sha + "\",\"revision\":\"" + HAT_SHA + "\"")));
        // order lists chunk indexes, e.g. 0,1 in order or 1,0 reversed; an index above 1 would
        // throw.
        for (int index : order) {
            out.append(run(cosmetics("ASSET_CHUNK", transfer + ",\"index\":" + index + ",\"data\":\""
                    + Base64.getEncoder().encodeToString(chunks[index]) + "\"")));
        }
        // The sleep gives the install time to finish, so the checks that follow see the written
        // files.
        return out.append(run(cosmetics("ASSET_END", transfer), "sleep 300")).toString();
    }

    static String cosmetics(String type, String fields) {
        // Empty fields give a message with only type and protocol, e.g. SYNC_END becomes
        // {"type":"SYNC_END","protocol":4}.
        return "recv xcore:cosmetics_s2c {\"type\":\"" + type + "\",\"protocol\":4" + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    static String battlePass(String fields) {
        // Unlike cosmetics, an empty fields string would leave a trailing comma.
        return "recv xcore:battlepass_s2c {\"type\":\"SYNC\",\"protocol\":1," + fields + "}";
    }

    /** cosmetic.json, a one-box model with every face tinted (24 vertices) and a 16x16 texture. */
    private static byte[] pack() {
        try {
            ByteArrayOutputStream texture = new ByteArrayOutputStream();
            // A fully transparent 16x16 ARGB image, encoded as PNG.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", texture);
            String face = "{\"uv\":[0,0,16,16],\"tintindex\":0}";
            // One box from 4,0,4 to 12,4,12 with six faces of four vertices each gives the 24
            // vertices the tests expect.
            String model = "{\"texture_size\":[16,16],\"elements\":[{\"from\":[4,0,4],\"to\":[12,4,12],\"faces\":{\"north\":" + face
                    + ",\"south\":" + face + ",\"east\":" + face + ",\"west\":" + face + ",\"up\":" + face + ",\"down\":" + face + "}}]}";
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The stream is closed before toByteArray so the archive is finished; reading it
            // earlier would give an incomplete zip.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Object[] file : new Object[][] {{"cosmetic.json", "{\"attachment\":{}}".getBytes(StandardCharsets.UTF_8)},
                        {"model.json", model.getBytes(StandardCharsets.UTF_8)}, {"texture.png", texture.toByteArray()}}) {
                    out.putNextEntry(new ZipEntry((String) file[0]));
                    out.write((byte[]) file[1]);
                }
            }
            return zip.toByteArray();
        } catch (Exception e) {
            // Static initialisers cannot throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // Lowercase hex, 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
