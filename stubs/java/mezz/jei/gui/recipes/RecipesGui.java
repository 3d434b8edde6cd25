// Stand-in for JEI's recipes screen: show(focus) opens it over the current screen with every
// crafting recipe whose output is the focused item, in a column; each recipe has a bookmark button
// above its transfer button to its right. A click that reaches the screen is reported.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public class RecipesGui extends Screen implements IRecipesGui {
    private static final int RECIPE_WIDTH = 116;
    private static final int RECIPE_HEIGHT = 54;
    private static final int BUTTON_SIZE = 13;

    private final List<IRecipeLayoutDrawable<?>> recipeLayouts = new ArrayList<>();
    private final List<AbstractWidget> recipeTransferButtons = new ArrayList<>();
    private Screen parentScreen;
    private ItemStack focused = ItemStack.EMPTY;
    /** What the last click that reached JEI hit (stand-in only). */
    public String lastClick = "";

    public RecipesGui() {
        super(Component.literal("Recipes"));
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        Minecraft minecraft = Minecraft.getInstance();
        // The focus role is ignored. JEI shows an item's uses for an input focus and its recipes
        // for an output focus, but here any item focus lists the recipes that make it, and a
        // non-item focus lists nothing.
        focused = focus.getValue() instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        if (minecraft.screen != this) {
            parentScreen = minecraft.screen;
        }
        minecraft.setScreen(this);
    }

    @Override
    protected void init() {
        recipeLayouts.clear();
        recipeTransferButtons.clear();
        int x = (width - RECIPE_WIDTH) / 2;
        int y = 40;
        // Only crafting recipes are listed, at fixed positions. JEI shows every recipe category,
        // each with its own layout and pages.
        for (RecipeHolder<CraftingRecipe> holder : minecraft.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            ItemStack result = holder.value().getResultItem(minecraft.level.registryAccess());
            if (focused.isEmpty() || !result.is(focused.getItem())) {
                continue;
            }
            Layout layout = new Layout(holder, new Rect2i(x, y, RECIPE_WIDTH, RECIPE_HEIGHT));
            recipeLayouts.add(layout);
            Rect2i transfer = layout.getRecipeTransferButtonArea();
            recipeTransferButtons.add(addRenderableWidget(new TransferButton(holder, x + transfer.getX(), y + transfer.getY())));
            y += RECIPE_HEIGHT + 16;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (IRecipeLayoutDrawable<?> layout : recipeLayouts) {
            Rect2i rect = layout.getRect();
            // Recipes are drawn as text lines only.
            graphics.drawString(minecraft.font, "recipe " + layout.getRecipe(), rect.getX(), rect.getY(), 0x404040);
            Rect2i bookmark = ((Layout) layout).getRecipeBookmarkButtonArea();
            graphics.drawString(minecraft.font, "bookmark button", rect.getX() + bookmark.getX(), rect.getY() + bookmark.getY(), 0x404040);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        lastClick = "screen";
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }

    public static final class Layout implements IRecipeLayoutDrawable<RecipeHolder<CraftingRecipe>> {
        private final RecipeHolder<CraftingRecipe> recipe;
        private final Rect2i rect;

        Layout(RecipeHolder<CraftingRecipe> recipe, Rect2i rect) {
            this.recipe = recipe;
            this.rect = rect;
        }

        @Override
        public RecipeHolder<CraftingRecipe> getRecipe() {
            return recipe;
        }

        @Override
        public Rect2i getRect() {
            return rect;
        }

        @Override
        public Rect2i getRecipeTransferButtonArea() {
            return new Rect2i(RECIPE_WIDTH + 2, RECIPE_HEIGHT - BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE);
        }

        public Rect2i getRecipeBookmarkButtonArea() {
            return new Rect2i(RECIPE_WIDTH + 2, RECIPE_HEIGHT - 2 * BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE);
        }
    }

    private final class TransferButton extends AbstractWidget {
        private final RecipeHolder<CraftingRecipe> recipe;

        private TransferButton(RecipeHolder<CraftingRecipe> recipe, int x, int y) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.literal("+"));
            this.recipe = recipe;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.drawString(minecraft.font, "transfer button", getX(), getY(), 0x404040);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            lastClick = "transfer " + recipe.id();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
