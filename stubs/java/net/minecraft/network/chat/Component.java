// Stand-in for Minecraft 1.20.4's Component: literal and translatable text, resolved through the lang files.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, true);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The resolved English text, siblings included. */
    String getString();

    MutableComponent copy();
}
