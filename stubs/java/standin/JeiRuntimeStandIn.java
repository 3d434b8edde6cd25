// Part of the host stand-in: the runtime JEI hands to plugins, with its recipes screen and focus factory.
package standin;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.gui.recipes.RecipesGui;

public final class JeiRuntimeStandIn implements IJeiRuntime, IJeiHelpers, IFocusFactory {
    private final RecipesGui recipesGui = new RecipesGui();

    @Override
    public IRecipesGui getRecipesGui() {
        return recipesGui;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    /**
     * The ingredient type argument is ignored here, whereas JEI's own factory uses it to wrap the
     * ingredient as a typed ingredient.
     */
    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new IFocus<>() {
            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }

            @Override
            public V getValue() {
                return ingredient;
            }
        };
    }
}
