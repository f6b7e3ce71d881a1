/*
 * Supplies fixed Russian display names for known cosmetic item ids and pack ids, consulted by
 * CosmeticEntry.fromJson while it builds each entry. Both lookups are exact-key matches against
 * immutable tables built once at class load. Each returns the caller's fallback for any key not
 * listed, so names taken from the JSON survive for unlisted content. Nothing changes after
 * initialization.
 */
package ru.ixvelix.cosmetics;

import java.util.Map;

final class CosmeticLocalization {

    /**
     * Item keys are full namespaced ids exactly as they appear in the JSON id field, prefix
     * included, so "xcosmetics:warden_crown" matches but a bare "warden_crown" does not.
     * Map.ofEntries rejects duplicate or null keys by throwing during class initialization, so
     * adding a repeated id stops the class from loading instead of overwriting the earlier entry.
     */
    private static final Map<String, String> ITEM_NAMES = Map.ofEntries(
            Map.entry("xcosmetics:mechanic_arms", "Механические руки"),
            Map.entry("xcosmetics:mechanic_sword", "Меч механика"),
            Map.entry("xcosmetics:mechanic_left_arm", "Левая рука механика"),
            Map.entry("xcosmetics:mechanic_hat", "Шляпа механика"),
            Map.entry("xcosmetics:adventurer_backpack", "Рюкзак искателя приключений"),
            Map.entry("xcosmetics:adventurer_lantern", "Фонарь искателя приключений"),
            Map.entry("xcosmetics:adventurer_hat", "Шляпа искателя приключений"),
            Map.entry("xcosmetics:dandelion_wings", "Крылья одуванчика"),
            Map.entry("xcosmetics:dandelion_staff", "Посох одуванчика"),
            Map.entry("xcosmetics:dandelion_hat", "Шляпа одуванчика"),
            Map.entry("musical_instrument_cosmetic_set:gold_horn", "Золотой горн на спине"),
            Map.entry("musical_instrument_cosmetic_set:drum_back", "Барабан на спине"),
            Map.entry("musical_instrument_cosmetic_set:piano_back", "Пианино на спине"),
            Map.entry("musical_instrument_cosmetic_set:guitar_back", "Гитара за спиной"),
            Map.entry("musical_instrument_cosmetic_set:saxophone", "Саксофон в руке"),
            Map.entry("musical_instrument_cosmetic_set:piano_hand", "Пианино в руке"),
            Map.entry("musical_instrument_cosmetic_set:tambourine", "Тамбурин в руке"),
            Map.entry("musical_instrument_cosmetic_set:harp", "Арфа в руке"),
            Map.entry("musical_instrument_cosmetic_set:band_hat", "Шляпа оркестра"),
            Map.entry("musical_instrument_cosmetic_set:drum_hat", "Шляпа-барабан"),
            Map.entry("musical_instrument_cosmetic_set:note_hat", "Шляпа с нотами"),
            Map.entry("musical_instrument_cosmetic_set:piano_hat", "Шляпа-пианино"),
            Map.entry("xcosmetics:warden_shoulders", "Наплечники Хранителя"),
            Map.entry("xcosmetics:warden_staff", "Посох Хранителя"),
            Map.entry("xcosmetics:warden_sword", "Меч Хранителя"),
            Map.entry("xcosmetics:warden_crown", "Корона Хранителя"),
            Map.entry("xcosmetics:polar_explorer_backpack", "Рюкзак полярного исследователя"),
            Map.entry("xcosmetics:polar_explorer_spyglass", "Подзорная труба полярного исследователя"),
            Map.entry("xcosmetics:polar_explorer_hat", "Шляпа полярного исследователя"),
            Map.entry("xcosmetics:pastel_spring_bag", "Сумка пастельной весны"),
            Map.entry("xcosmetics:pastel_spring_bouquet", "Букет пастельной весны"),
            Map.entry("xcosmetics:pastel_spring_hat", "Шляпа пастельной весны"),
            Map.entry("xcosmetics:wukong_body", "Броня Укуна"),
            Map.entry("xcosmetics:jingubang", "Посох Цзиньгубан"),
            Map.entry("xcosmetics:wukong_crown", "Корона Укуна"),
            Map.entry("xcosmetics:sniffer_cloak", "Плащ Нюхача"),
            Map.entry("xcosmetics:sniffer_sword", "Меч Нюхача"),
            Map.entry("xcosmetics:sniffer_staff", "Посох Нюхача"),
            Map.entry("xcosmetics:sniffer_crown", "Корона Нюхача"),
            Map.entry("xcosmetics:copper_thunderpack", "Медный громовой рюкзак"),
            Map.entry("xcosmetics:copper_thundersword", "Медный громовой меч"),
            Map.entry("xcosmetics:copper_left_gauntlet", "Левая медная перчатка"),
            Map.entry("xcosmetics:copper_thunderhelmet", "Медный громовой шлем"),
            Map.entry("xcosmetics:guardian_shoulders", "Наплечники Стража"),
            Map.entry("xcosmetics:guardian_sword", "Меч Стража"),
            Map.entry("xcosmetics:guardian_staff", "Посох Стража"),
            Map.entry("xcosmetics:guardian_crown", "Корона Стража"),
            Map.entry("xcosmetics:amethyst_cloak", "Аметистовый плащ"),
            Map.entry("xcosmetics:amethyst_staff", "Аметистовый посох"),
            Map.entry("xcosmetics:amethyst_sword", "Аметистовый меч"),
            Map.entry("xcosmetics:amethyst_crown", "Аметистовая корона"),
            Map.entry("xcosmetics:axolotl_tank", "Аквариум с аксолотлем"),
            Map.entry("xcosmetics:axolotl_water_gun", "Водяной бластер аксолотля"),
            Map.entry("xcosmetics:axolotl_hat", "Шляпа аксолотля"),
            Map.entry("xcosmetics:creaking_back", "Спинной панцирь Скрипуна"),
            Map.entry("xcosmetics:creaking_staff", "Посох Скрипуна"),
            Map.entry("xcosmetics:creaking_sword", "Меч Скрипуна"),
            Map.entry("xcosmetics:creaking_crown", "Корона Скрипуна"),
            Map.entry("xcosmetics:butterfly_catcher_hat", "Шляпа ловца бабочек"),
            Map.entry("xcosmetics:butterfly_catcher_journal", "Дневник ловца бабочек"),
            Map.entry("xcosmetics:butterfly_catcher_magnifying_glass", "Лупа ловца бабочек"),
            Map.entry("xcosmetics:butterfly_catcher_net", "Сачок ловца бабочек")
    );
    /**
     * Pack keys are bare pack ids matched against the pack_id field, not the namespace part of
     * item ids; a pack_id must equal one of these keys exactly, case included, for its pack name
     * to be replaced.
     */
    private static final Map<String, String> PACK_NAMES = Map.ofEntries(
            Map.entry("mechanic", "Механик"),
            Map.entry("adventurer", "Искатель приключений"),
            Map.entry("dandelion", "Одуванчик"),
            Map.entry("orchester", "Оркестр"),
            Map.entry("warden", "Хранитель"),
            Map.entry("polar_explorer", "Полярный исследователь"),
            Map.entry("pastel_spring", "Пастельная весна"),
            Map.entry("wukong", "Укун"),
            Map.entry("sniffer", "Нюхач"),
            Map.entry("copper", "Медь"),
            Map.entry("guardian", "Страж"),
            Map.entry("amethyst", "Аметист"),
            Map.entry("axolotl", "Аксолотль"),
            Map.entry("creaking", "Скрипун"),
            Map.entry("butterfly_catcher", "Ловец бабочек")
    );

    /**
     * The private constructor leaves the class as a static holder, reachable only through its two
     * lookups.
     */
    private CosmeticLocalization() {
    }

    /**
     * Returns the table name whenever the id is listed and ignores the fallback even if it is
     * non-empty. For example, id "xcosmetics:mechanic_hat" with JSON name "Mechanic Hat" still
     * yields the table entry, while an unlisted id returns the fallback unchanged.
     */
    static String itemName(String id, String fallback) {
        return ITEM_NAMES.getOrDefault(id, fallback);
    }

    /**
     * Same lookup for pack ids: a listed pack id overrides both the pack_name field and the
     * pack-id fallback that CosmeticEntry supplies. For example, pack_id "copper" shows its table
     * name whatever pack_name says, while the unlisted "default" is returned as given.
     */
    static String packName(String id, String fallback) {
        return PACK_NAMES.getOrDefault(id, fallback);
    }
}
