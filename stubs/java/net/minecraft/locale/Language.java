// Stand-in for Minecraft 1.20.4's Language: English lines from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import standin.ClasspathResources;

public final class Language {
    private static Map<String, String> lines;

    private Language() {
    }

    /**
     * Static here; the game's getOrDefault is an instance method reached through
     * Language.getInstance().
     */
    public static synchronized String getOrDefault(String key) {
        if (lines == null) {
            Map<String, String> loaded = new HashMap<>();
            ClasspathResources.read("assets", name -> name.matches("assets/[^/]+/lang/en_us\\.json")).values()
                    .forEach(text -> JsonParser.parseString(text).getAsJsonObject().entrySet()
                            .forEach(entry -> loaded.put(entry.getKey(), entry.getValue().getAsString())));
            lines = loaded;
        }
        return lines.getOrDefault(key, key);
    }
}
