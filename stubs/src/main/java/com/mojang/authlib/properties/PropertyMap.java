// Stand-in for authlib: a profile's properties by name.
package com.mojang.authlib.properties;

import java.util.Collection;

import com.google.common.collect.Multimap;

public final class PropertyMap {
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = properties;
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
