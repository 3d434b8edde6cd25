// Stand-in for JEI's IFocus: an ingredient looked up in a role.
package mezz.jei.api.recipe;

public interface IFocus<V> {
    RecipeIngredientRole getRole();

    V getValue();
}
