// Stand-in for authlib: a player profile (id, name, properties).
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
