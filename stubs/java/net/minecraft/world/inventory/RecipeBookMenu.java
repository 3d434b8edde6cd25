// Stand-in for Minecraft 1.20.4's RecipeBookMenu: a crafting menu whose recipe-book placement returns
// the grid to the inventory and places one set (placeAll: as many as fit) of the recipe's
// ingredients from the player's inventory in the recipe's shape.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public abstract class RecipeBookMenu<C extends CraftingContainer> extends AbstractContainerMenu {
    protected final C craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Player owner;

    protected RecipeBookMenu(int containerId, Player owner, java.util.function.Function<AbstractContainerMenu, C> grid) {
        super(containerId);
        this.owner = owner;
        this.craftSlots = grid.apply(this);
    }

    public abstract int getResultSlotIndex();

    public int getGridWidth() {
        return craftSlots.getWidth();
    }

    public int getGridHeight() {
        return craftSlots.getHeight();
    }

    /** The result follows the grid: the first crafting recipe that matches it, or nothing. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        // The game works out the result only on the server; here either side does.
        if (container != craftSlots || owner == null) {
            return;
        }
        Level level = owner.level();
        ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftSlots, level)
                .map(holder -> holder.value().assemble(craftSlots, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
        resultSlots.setItem(0, result);
    }

    /** Closing returns the grid to the player's inventory. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        clearCraftingContent(player.getInventory());
    }

    private void clearCraftingContent(Inventory inventory) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                inventory.placeItemBackInInventory(stack);
            }
        }
        craftSlots.setChanged();
    }

    /**
     * The game acts only on recipes in the player's recipe book; this stub places any recipe.
     */
    public void handlePlacement(boolean placeAll, RecipeHolder<?> holder, ServerPlayer player) {
        Recipe<?> recipe = holder.value();
        if (!recipe.canCraftInDimensions(getGridWidth(), getGridHeight())) {
            return;
        }
        Inventory inventory = player.getInventory();
        clearCraftingContent(inventory);
        List<Integer> positions = new ArrayList<>();
        List<Ingredient> ingredients = new ArrayList<>();
        int recipeWidth = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : getGridWidth();
        for (int i = 0; i < recipe.getIngredients().size(); i++) {
            if (!recipe.getIngredients().get(i).isEmpty()) {
                positions.add(i % recipeWidth + i / recipeWidth * getGridWidth());
                ingredients.add(recipe.getIngredients().get(i));
            }
        }
        int sets = 0;
        List<Item> chosen = null;
        // Without placeAll the game adds one set to a grid already holding this recipe; this stub
        // always places one.
        for (int count = 1; count <= (placeAll ? 64 : 1); count++) {
            List<Item> items = choose(inventory, ingredients, count);
            if (items == null) {
                break;
            }
            sets = count;
            chosen = items;
        }
        // The game shows the recipe as a ghost outline when nothing can be placed; this stub
        // leaves the grid empty.
        if (chosen == null) {
            return;
        }
        for (int i = 0; i < positions.size(); i++) {
            ItemStack placed = ItemStack.EMPTY;
            int remaining = sets;
            for (int slot = 0; slot < inventory.items.size() && remaining > 0; slot++) {
                ItemStack stack = inventory.items.get(slot);
                if (stack.is(chosen.get(i)) && (placed.isEmpty() || ItemStack.isSameItemSameTags(placed, stack))) {
                    ItemStack taken = inventory.removeItem(slot, remaining);
                    remaining -= taken.getCount();
                    placed = placed.isEmpty() ? taken : placed.copyWithCount(placed.getCount() + taken.getCount());
                }
            }
            craftSlots.setItem(positions.get(i), placed);
        }
        craftSlots.setChanged();
    }

    /** One item per ingredient so that count of each is on hand, or null. */
    private static List<Item> choose(Inventory inventory, List<Ingredient> ingredients, int count) {
        Map<Item, Integer> available = new HashMap<>();
        inventory.items.forEach(stack -> available.merge(stack.getItem(), stack.getCount(), Integer::sum));
        List<Item> chosen = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            Item found = null;
            for (ItemStack stack : inventory.items) {
                if (!stack.isEmpty() && ingredient.test(stack) && available.get(stack.getItem()) >= count
                        && stack.getMaxStackSize() >= count) {
                    found = stack.getItem();
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            available.merge(found, -count, Integer::sum);
            chosen.add(found);
        }
        return chosen;
    }
}
