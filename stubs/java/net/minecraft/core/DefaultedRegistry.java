// Stand-in for Minecraft 1.20.4's DefaultedRegistry: ids to values, unknown ids give the default.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final ResourceLocation defaultKey;
    private final Function<T, ResourceLocation> keyOf;

    public DefaultedRegistry(ResourceLocation defaultKey, Function<T, ResourceLocation> keyOf) {
        this.defaultKey = defaultKey;
        this.keyOf = keyOf;
    }

    public <V extends T> V register(V value) {
        // A repeated id replaces the old value here; the game's registry throws instead.
        byId.put(keyOf.apply(value), value);
        return value;
    }

    public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultKey);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        return keyOf.apply(value);
    }
}
