/*
 * Builds Refined Storage network messages by reflection and sends them to the server through the
 * handler held in Refined Storage's NETWORK_HANDLER field. send turns a crafting recipe into a
 * list of item choices per grid cell for a grid transfer message, while sendInsertHeld sends an
 * insert-held message built from a single flag. Both methods resolve classes by name on every call
 * and report any failure as a PlanException.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.PlanException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class RefinedStorageClientTransferSender {
    private static final String RS_CLASS = "com.refinedmods.refinedstorage.RS";
    private static final String GRID_TRANSFER_MESSAGE = "com.refinedmods.refinedstorage.network.grid.GridTransferMessage";
    private static final String GRID_ITEM_INSERT_HELD_MESSAGE = "com.refinedmods.refinedstorage.network.grid.GridItemInsertHeldMessage";

    private RefinedStorageClientTransferSender() {
    }

    /**
     * Returns normally once the message has been handed to sendToServer; whether the server
     * accepts it is not checked here.
     */
    public static void send(CraftingRecipe recipe) throws PlanException {
        try {
            List<List<ItemStack>> inputs = new ArrayList<>();
            // One choice list per 3x3 grid position, in row order; a shaped recipe narrower than
            // the grid gets empty lists for the columns it leaves out, and an ingredient with no
            // kept stacks still adds an empty list, so later ingredients keep their positions.
            int recipeWidth = recipe instanceof ShapedRecipe shapedRecipe ? shapedRecipe.getWidth() : 3;
            for (Ingredient ingredient : recipe.getIngredients()) {
                // Pads past the columns a narrow shaped recipe leaves out: with width 2 and
                // ingredients A, B, C, D the list becomes A, B, empty, C, D; with width 3 the loop
                // never runs, because size % 3 is at most 2.
                while (inputs.size() % 3 >= recipeWidth) {
                    inputs.add(new ArrayList<>());
                }
                List<ItemStack> choices = new ArrayList<>();
                // Only non-empty stacks are kept, each as a copy, so the message never holds the
                // ingredient's own stack objects.
                for (ItemStack stack : ingredient.getItems()) {
                    if (!stack.isEmpty()) {
                        choices.add(stack.copy());
                    }
                }
                inputs.add(choices);
            }

            ClassLoader loader = RefinedStorageClientTransferSender.class.getClassLoader();
            // Passing true initializes the message class; if Refined Storage is absent, the
            // ClassNotFoundException lands in the catch below.
            Class<?> messageClass = Class.forName(GRID_TRANSFER_MESSAGE, true, loader);
            Constructor<?> constructor = messageClass.getConstructor(List.class);
            Object message = constructor.newInstance(inputs);

            Class<?> rsClass = Class.forName(RS_CLASS, true, loader);
            // NETWORK_HANDLER is read as a static field, hence the null target; a null handler
            // makes getClass throw, which is also caught.
            Field handlerField = rsClass.getField("NETWORK_HANDLER");
            Object networkHandler = handlerField.get(null);
            Method sendToServer = networkHandler.getClass().getMethod("sendToServer", Object.class);
            sendToServer.invoke(networkHandler, message);
            PrecraftAcceleratorMod.LOGGER.info("PCA Refined Storage sent official GridTransferMessage recipe={}", recipe);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Every reflective or runtime failure is reported the same way, as a translatable
            // failure message with no cause attached.
            throw new PlanException(Component.translatable("precraft_accelerator.message.failed"));
        }
    }

    /**
     * Follows the same class lookup and send path as send, but the message is built from the
     * boolean constructor argument alone.
     */
    public static void sendInsertHeld(boolean single) throws PlanException {
        try {
            ClassLoader loader = RefinedStorageClientTransferSender.class.getClassLoader();
            Class<?> messageClass = Class.forName(GRID_ITEM_INSERT_HELD_MESSAGE, true, loader);
            Constructor<?> constructor = messageClass.getConstructor(boolean.class);
            Object message = constructor.newInstance(single);

            Class<?> rsClass = Class.forName(RS_CLASS, true, loader);
            Field handlerField = rsClass.getField("NETWORK_HANDLER");
            Object networkHandler = handlerField.get(null);
            Method sendToServer = networkHandler.getClass().getMethod("sendToServer", Object.class);
            sendToServer.invoke(networkHandler, message);
            PrecraftAcceleratorMod.LOGGER.info("PCA Refined Storage sent GridItemInsertHeldMessage single={}", single);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new PlanException(Component.translatable("precraft_accelerator.message.failed"));
        }
    }
}
