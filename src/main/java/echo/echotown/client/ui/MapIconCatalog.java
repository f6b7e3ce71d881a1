/*
 * A fixed catalog of map marker icons, each pairing a lower-case key and a Russian display label
 * with the vanilla map decoration texture of the same name. Outside keys are normalized to a known
 * key with red_marker as the fallback, so lookups and drawing still work on null or unknown input.
 */
package echo.echotown.client.ui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class MapIconCatalog {
    /**
     * Also the key of the first list entry, so byKey and normalize fall back to the same icon.
     */
    public static final String DEFAULT = "red_marker";

    /**
     * icons() returns the entries in this order, and byKey falls back to the first one.
     */
    private static final List<Icon> ICONS = List.of(
            icon("red_marker", "Красная метка"),
            icon("blue_marker", "Синяя метка"),
            icon("target_point", "Точка цели"),
            icon("target_x", "Крест цели"),
            icon("red_x", "Красный крест"),
            icon("player", "Игрок"),
            icon("frame", "Рамка"),
            icon("abandoned_camp", "Заброшенный лагерь"),
            icon("ancient_city", "Древний город"),
            icon("desert_pyramid", "Пустынная пирамида"),
            icon("jungle_temple", "Храм джунглей"),
            icon("mineshaft", "Шахта"),
            icon("ocean_monument", "Океанский монумент"),
            icon("trial_chambers", "Камеры испытаний"),
            icon("warm_ocean_ruins", "Тёплые руины"),
            icon("woodland_mansion", "Лесной особняк"),
            icon("desert_village", "Пустынная деревня"),
            icon("plains_village", "Равнинная деревня"),
            icon("savanna_village", "Деревня саванны"),
            icon("snowy_village", "Снежная деревня"),
            icon("taiga_village", "Таёжная деревня"),
            icon("swamp_hut", "Хижина ведьмы"),
            icon("white_banner", "Белый баннер"),
            icon("orange_banner", "Оранжевый баннер"),
            icon("magenta_banner", "Пурпурный баннер"),
            icon("light_blue_banner", "Голубой баннер"),
            icon("yellow_banner", "Жёлтый баннер"),
            icon("lime_banner", "Лаймовый баннер"),
            icon("pink_banner", "Розовый баннер"),
            icon("gray_banner", "Серый баннер"),
            icon("light_gray_banner", "Светло-серый баннер"),
            icon("cyan_banner", "Бирюзовый баннер"),
            icon("purple_banner", "Фиолетовый баннер"),
            icon("blue_banner", "Синий баннер"),
            icon("brown_banner", "Коричневый баннер"),
            icon("green_banner", "Зелёный баннер"),
            icon("red_banner", "Красный баннер"),
            icon("black_banner", "Чёрный баннер"),
            icon("player_off_map", "Игрок вне карты"),
            icon("player_off_limits", "Игрок далеко"));

    private MapIconCatalog() {
    }

    /**
     * The list made by List.of is immutable, so callers cannot change the catalog.
     */
    public static List<Icon> icons() {
        return ICONS;
    }

    /**
     * An unknown key returns the first icon, red_marker, rather than null.
     */
    public static Icon byKey(String key) {
        String normalized = normalize(key);
        for (Icon icon : ICONS)
            if (icon.key().equals(normalized))
                return icon;
        return ICONS.get(0);
    }

    /**
     * For example, " Blue_Marker " gives blue_marker, while "unknown" and null give red_marker.
     */
    public static String normalize(String key) {
        if (key == null)
            return DEFAULT;
        String value = key.trim().toLowerCase(Locale.ROOT);
        for (Icon icon : ICONS)
            if (icon.key().equals(value))
                return value;
        return DEFAULT;
    }

    public static void draw(GuiGraphicsExtractor g, String key, int x, int y, int size) {
        Icon icon = byKey(key);
        // The texture is passed with a source size of 8 by 8 pixels for every icon and drawn into
        // a size-by-size square.
        UiAssets.draw(g, icon.texture(), x, y, size, size, 8, 8);
    }

    private static Icon icon(String key, String label) {
        // The texture path follows the key, so red_marker maps to
        // minecraft:textures/map/decorations/red_marker.png.
        return new Icon(key, label, Identifier.fromNamespaceAndPath("minecraft",
                "textures/map/decorations/" + key + ".png"));
    }

    public record Icon(String key, String label, Identifier texture) {
    }
}
