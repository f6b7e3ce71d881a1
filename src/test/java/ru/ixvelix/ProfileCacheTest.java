package ru.ixvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixvelix.XMenuHost.cosmetics;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import host.Launch;

import org.junit.jupiter.api.Test;

/** The main menu (issue 7) reads the cache through XMenuProfileCache and BattlePassNetwork; so does this test. */
class ProfileCacheTest extends XMenuHost {
    private static Object call(Function<String, String> client, String type, String method, Object... args) throws Exception {
        for (var candidate : Class.forName(type, true, client.getClass().getClassLoader()).getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static void assertRestored(Function<String, String> host) throws Exception {
        String state = call(host, "ru.ixvelix.battlepass.BattlePassNetwork", "state").toString();
        assertTrue(state.contains("seasonTitle=Season 1, level=2, maxLevel=8") && state.contains("status=Данные из локального кэша"), state);
        String equipped = ((List<?>) call(host, "ru.ixvelix.profile.XMenuProfileCache", "getEquippedCosmetics")).toString();
        assertTrue(equipped.contains("id=test:hat") && equipped.contains("id=test:bag"), equipped);
        assertEquals(0xFF00FF00, call(host, "ru.ixvelix.cosmetics.CosmeticColorCache", "getLocal", "test:hat"));
    }

    @Test
    void lastBattlePassAndCosmeticsComeBackAfterDisconnectAndRestart() throws Exception {
        syncCatalog();
        run(XMenuHost.BATTLE_PASS, cosmetics("SET_OK", "\"uuid\":\"" + XMenuHost.SELF
                + "\",\"selected\":{\"head\":\"test:hat\",\"back\":\"test:bag\"},\"tint_colors\":{\"test:hat\":\"00ff00\"}"));
        run("disconnect");
        assertRestored(client);

        Function<String, String> restarted = Launch.start(gameDir);
        restarted.apply("");
        call(restarted, "ru.ixvelix.profile.XMenuProfileCache", "restoreLast", UUID.fromString(XMenuHost.SELF));
        assertRestored(restarted);
        call(restarted, "ru.ixvelix.profile.XMenuProfileCache", "restoreLast", UUID.randomUUID());
        assertRestored(restarted);
    }
}
