// Stand-in for JEI's IRecipeLayoutDrawable: a drawn recipe, its screen rectangle and its transfer
// button area (relative to the recipe).
package mezz.jei.api.gui;

import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    R getRecipe();

    Rect2i getRect();

    Rect2i getRecipeTransferButtonArea();
}
