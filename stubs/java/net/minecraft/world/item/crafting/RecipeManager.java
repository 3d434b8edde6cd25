// Stand-in for Minecraft 1.20.4's RecipeManager: crafting recipes loaded from vanilla-format JSON
// under data/<ns>/recipes/ on the class path; an ingredient is {"item": id} or a list of them.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import standin.ClasspathResources;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public static RecipeManager loadFromClasspath() {
        RecipeManager manager = new RecipeManager();
        ClasspathResources.read("data", name -> name.matches("data/[^/]+/recipes/.+\\.json")).forEach((name, text) -> {
            String[] parts = name.split("/", 4);
            ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - ".json".length()));
            // A malformed file throws out of loadFromClasspath, where Minecraft's manager logs
            // that recipe and skips it.
            Recipe<?> recipe = parse(JsonParser.parseString(text).getAsJsonObject());
            if (recipe != null) {
                manager.recipes.put(id, new RecipeHolder<>(id, recipe));
            }
        });
        return manager;
    }

    /** Null for other recipe types and for recipes naming unknown items. */
    private static Recipe<?> parse(JsonObject json) {
        JsonObject resultJson = json.getAsJsonObject("result");
        Item resultItem = item(resultJson.get("item").getAsString());
        ItemStack result = new ItemStack(resultItem, resultJson.has("count") ? resultJson.get("count").getAsInt() : 1);
        NonNullList<Ingredient> ingredients = NonNullList.create();
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:crafting_shapeless")) {
            for (JsonElement element : json.getAsJsonArray("ingredients")) {
                ingredients.add(ingredient(element));
            }
            return result.isEmpty() || ingredients.contains(Ingredient.EMPTY) ? null : new ShapelessRecipe(ingredients, result);
        }
        if (!type.equals("minecraft:crafting_shaped")) {
            return null;
        }
        List<String> pattern = new ArrayList<>();
        json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (String row : pattern) {
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) != ' ') {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        // Every blank row is dropped and short rows are padded with spaces; Minecraft keeps blank
        // rows between filled ones and rejects rows of uneven width.
        List<String> rows = pattern.stream().filter(row -> !row.isBlank()).map(row -> row + " ".repeat(pattern.get(0).length())).toList();
        JsonObject key = json.getAsJsonObject("key");
        int width = last - first + 1;
        for (String row : rows) {
            for (int x = first; x <= last; x++) {
                char symbol = row.charAt(x);
                if (symbol == ' ') {
                    ingredients.add(Ingredient.EMPTY);
                } else {
                    Ingredient ingredient = ingredient(key.get(String.valueOf(symbol)));
                    if (ingredient.isEmpty()) {
                        return null;
                    }
                    ingredients.add(ingredient);
                }
            }
        }
        return result.isEmpty() ? null : new ShapedRecipe(width, rows.size(), ingredients, result);
    }

    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> choices = new ArrayList<>();
        JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        if (!json.isJsonArray()) {
            array.add(json);
        }
        // Only {"item": id} choices are read; Minecraft also accepts {"tag": id}, which this stub
        // does not handle.
        array.forEach(choice -> choices.add(new ItemStack(item(choice.getAsJsonObject().get("item").getAsString()))));
        return choices.stream().anyMatch(ItemStack::isEmpty) ? Ingredient.EMPTY : Ingredient.of(choices.toArray(ItemStack[]::new));
    }

    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? Items.AIR : BuiltInRegistries.ITEM.get(location);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() == type) {
                result.add((RecipeHolder<T>) holder);
            }
        }
        return result;
    }

    public <C extends Container, T extends Recipe<C>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, C container, Level level) {
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(container, level)).findFirst();
    }
}
