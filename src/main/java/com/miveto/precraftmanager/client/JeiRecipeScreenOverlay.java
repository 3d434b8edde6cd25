/*
 * Adds precraft buttons to JEI's recipes screen, each placed directly above a recipe's bookmark
 * button, so a click starts a client precraft task for that recipe. When the screen initialises, a
 * fixed pool of hidden buttons is created for it and kept in a weak map. On every render pass the
 * code reads the JEI screen by reflection to find the visible recipe layouts and their bookmark
 * and transfer bounds, works out a placement for each, and syncs the pool to the results in order
 * before drawing. Buttons appear only while the player's open menu resolves to a supported grid
 * and the recipe is a crafting recipe. Mouse presses go to the pool first and are canceled when a
 * button consumes them. A set of system-property test modes can open JEI on a chosen item, click
 * automatically and save screenshots.
 */
package com.miveto.precraftmanager.client;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedBackpacksCompat;
import com.miveto.precraftmanager.jei.JeiPrecraftPlugin;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.InventorySnapshot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.WeakHashMap;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.TickEvent;

@Mod.EventBusSubscriber(modid = "precraft_accelerator", value = Dist.CLIENT)
public final class JeiRecipeScreenOverlay {
    /**
     * Width and height a pooled button has before its first sync, and the size given to an
     * inferred bookmark when the transfer rectangle has no positive dimension.
     */
    private static final int JEI_FALLBACK_BUTTON_SIZE = 18;

    /**
     * Vertical pixel gap between bookmark and transfer buttons, used only when it cannot be
     * measured from JEI's declared button areas.
     */
    private static final int JEI_FALLBACK_NATIVE_GAP = 2;

    /**
     * Size of each screen's button pool. onRender binds context i to button i, so any visible
     * recipe past the twelfth gets no button.
     */
    private static final int MAX_VISIBLE_RECIPE_BUTTONS = 12;

    /**
     * Textures from JEI's own GUI atlas, chosen by buttonTexture so the button matches the native
     * ones: normal, hovered or focused, and inactive.
     */
    private static final ResourceLocation JEI_BUTTON_ENABLED =
            ResourceLocation.tryParse("jei:textures/jei/atlas/gui/button_enabled.png");

    private static final ResourceLocation JEI_BUTTON_HIGHLIGHT =
            ResourceLocation.tryParse("jei:textures/jei/atlas/gui/button_highlight.png");

    private static final ResourceLocation JEI_BUTTON_DISABLED =
            ResourceLocation.tryParse("jei:textures/jei/atlas/gui/button_disabled.png");

    /**
     * Button pool per JEI screen instance. Weak keys let a screen that is dropped without a
     * Closing event be collected together with its buttons.
     */
    private static final WeakHashMap<Screen, List<PrecraftButton>> BUTTONS = new WeakHashMap<>();

    /**
     * Key of the last route written by logRoute. logRoute runs every frame, and this key keeps it
     * to one log line per change of screen, menu, container id, adapter or visibility.
     */
    private static String lastRouteLogKey = "";

    /**
     * The test flags are read once at class load from JVM system properties, and the shift flag
     * also from an environment variable. All of them are off unless set.
     */
    private static final boolean DEV_AUTO_JEI_REPEAT_CLICK_TEST =
            Boolean.getBoolean("pca.dev.autoJeiRepeatClickTest");

    private static final boolean DEV_AUTO_JEI_OPEN_ONLY =
            Boolean.getBoolean("pca.dev.autoJeiOpenOnly");

    /**
     * Click mode is on when its own property is set, and also whenever repeat mode is on, because
     * repeat mode builds on the first automatic click.
     */
    private static final boolean DEV_AUTO_JEI_CLICK_TEST =
            Boolean.getBoolean("pca.dev.autoJeiClickTest")
                    || DEV_AUTO_JEI_REPEAT_CLICK_TEST;

    /**
     * When set, every precraft click asks for maximum crafting, as if shift were held.
     */
    private static final boolean DEV_AUTO_JEI_SHIFT_CLICK_TEST =
            Boolean.getBoolean("pca.dev.autoJeiShiftClickTest")
                    || "true".equalsIgnoreCase(System.getenv("PCA_DEV_AUTO_JEI_SHIFT_CLICK_TEST"));

    /**
     * Lets onClientTick open JEI in repeat mode even when the open menu is not a storage menu.
     */
    private static final boolean DEV_VANILLA_WORKBENCH_TEST =
            Boolean.getBoolean("pca.dev.vanillaWorkbenchTest");

    /**
     * Forces the test target to minecraft:ladder, overriding the recipe property in devRecipeId.
     */
    private static final boolean DEV_STICK_RECURSION_TEST =
            Boolean.getBoolean("pca.dev.stickRecursionTest");

    /**
     * Test target id, torch when the property is absent. It is null when the property cannot be
     * parsed, and devRecipeId covers that case.
     */
    private static final ResourceLocation DEV_AUTO_JEI_RECIPE_ID =
            ResourceLocation.tryParse(System.getProperty("pca.dev.autoJeiRecipe", "minecraft:torch"));

    /**
     * Set once JEI has been opened on the target. It stops onClientTick from opening JEI again and
     * allows runDevAutoJeiClick to act.
     */
    private static boolean devRecipeShown;

    /**
     * True after a click, so the render hook stops looking for a button and starts counting toward
     * the after-click screenshot.
     */
    private static boolean devClicked;

    private static boolean devAfterScreenshot;

    /**
     * Counts render passes of the JEI screen since the click, not game ticks. The twentieth pass
     * takes the after-click screenshot.
     */
    private static int devTicksAfterClick;

    /**
     * Number of automatic clicks so far: 1 after the first, 2 after the repeat. It is used in
     * screenshot names and in the repeat condition.
     */
    private static int devClickCount;

    /**
     * Wall-clock time of the latest automatic click. Repeat mode waits 4000 ms after the first one
     * before clicking again.
     */
    private static long devLastClickMillis;

    /**
     * Makes the second click in repeat mode arm only once, even though onClientTick keeps running.
     */
    private static boolean devSecondClickArmed;

    /**
     * Button hit by the first automatic click. Repeat mode clicks it again from onClientTick if it
     * still shows the target recipe.
     */
    private static PrecraftButton devLastClickedButton;

    /**
     * Makes sure JEI is closed only once after the first click in repeat mode.
     */
    private static boolean devClosedJeiAfterFirstClick;

    private JeiRecipeScreenOverlay() {
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!isJeiRecipesScreen(screen)) {
            return;
        }
        // The pooled buttons are reused from frame to frame and re-synced to whichever recipe
        // context sits at their index.
        List<PrecraftButton> buttons = new ArrayList<>();
        for (int i = 0; i < MAX_VISIBLE_RECIPE_BUTTONS; i++) {
            PrecraftButton button = new PrecraftButton();
            buttons.add(button);
        }
        BUTTONS.put(screen, buttons);

        PrecraftAcceleratorMod.LOGGER.info("PCA attached button listener to {}", screen.getClass().getName());
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        List<PrecraftButton> buttons = BUTTONS.get(screen);
        // The screen is checked again because the JEI runtime can be gone even while a pool still
        // exists for this screen.
        if (buttons == null || !isJeiRecipesScreen(screen)) {
            return;
        }

        List<ButtonContext> contexts = currentButtonContexts(screen);
        for (int i = 0; i < buttons.size(); i++) {
            PrecraftButton button = buttons.get(i);
            button.sync(i < contexts.size() ? Optional.of(contexts.get(i)) : Optional.<ButtonContext>empty());
            button.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick());
        }
        // Runs after syncing so a test click sees this frame's positions and recipe ids.
        runDevAutoJeiClick(screen, buttons);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if ((!DEV_AUTO_JEI_CLICK_TEST && !DEV_AUTO_JEI_OPEN_ONLY) || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || JeiPrecraftPlugin.runtime() == null) {
            return;
        }
        // Open-only mode without click mode waits until the player's open menu is a storage menu.
        if (DEV_AUTO_JEI_OPEN_ONLY && !DEV_AUTO_JEI_CLICK_TEST
                && !SophisticatedBackpacksCompat.isStorageMenu(minecraft.player.containerMenu)) {
            return;
        }
        // Repeat mode: after exactly one click and 4 s of wall-clock time, the click state is
        // reset and the second click is made from here instead of through the render hook.
        // devRecipeShown is set true so the open-JEI branch below does not run again.
        if (DEV_AUTO_JEI_REPEAT_CLICK_TEST
                && devClickCount == 1
                && !devSecondClickArmed
                && System.currentTimeMillis() - devLastClickMillis >= 4_000L) {
            devRecipeShown = true;
            devClicked = false;
            devAfterScreenshot = false;
            devTicksAfterClick = 0;
            devSecondClickArmed = true;
            devClosedJeiAfterFirstClick = false;
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test arming second JEI click after result take delay");
            saveDevScreenshot(screenshotName("before-click", 2));
            boolean started = false;
            ResourceLocation devRecipeId = devRecipeId();
            // The saved button is clicked only if it is still visible and bound to the target
            // recipe. If it is not, started stays false, but the click is still counted.
            if (devLastClickedButton != null
                    && devLastClickedButton.visible
                    && devRecipeId.equals(devLastClickedButton.recipeId)) {
                double clickX = devLastClickedButton.getX() + devLastClickedButton.getWidth() / 2.0D;
                double clickY = devLastClickedButton.getY() + devLastClickedButton.getHeight() / 2.0D;
                started = devLastClickedButton.mouseClicked(clickX, clickY, 0);
            }
            // Marking the click done and the count as 2 sends runDevAutoJeiClick straight to its
            // after-click phase, which yields the after-click-2 screenshot twenty render passes
            // later.
            devClicked = true;
            devClickCount = 2;
            devLastClickMillis = System.currentTimeMillis();
            PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click test clicked PCA button handled={} click={} screen=client-tick-saved-button recipe={} shift={}",
                    started,
                    devClickCount,
                    devRecipeId,
                    DEV_AUTO_JEI_SHIFT_CLICK_TEST);
        }
        if (devRecipeShown) {
            return;
        }
        // In repeat mode JEI is opened only from a storage menu, unless the vanilla workbench flag
        // is set. Other modes open it whenever the menu resolves to a grid. A storage menu may
        // open JEI even while its grid is unresolved, and that case is only logged.
        boolean repeatStorageMenu = DEV_AUTO_JEI_REPEAT_CLICK_TEST
                && SophisticatedBackpacksCompat.isStorageMenu(minecraft.player.containerMenu);
        if (!DEV_AUTO_JEI_REPEAT_CLICK_TEST || repeatStorageMenu || DEV_VANILLA_WORKBENCH_TEST) {
            if (minecraft.player.containerMenu == null
                    || (!repeatStorageMenu && GridAccess.forMenu(minecraft.player.containerMenu, false).isEmpty())) {
                return;
            }
            if (repeatStorageMenu && GridAccess.forMenu(minecraft.player.containerMenu, false).isEmpty()) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA dev repeat click test opening JEI while sophisticated grid is temporarily unresolved menu={} containerId={}",
                        minecraft.player.containerMenu.getClass().getName(),
                        minecraft.player.containerMenu.containerId);
            }
            // Opens JEI's recipe view focused on the target item in the output role, which lists
            // the recipes that make it. On failure the error is logged and devRecipeShown stays
            // false, so the next tick tries again.
            try {
                ItemStack target = devRecipeOutputStack();
                IFocus<ItemStack> focus = JeiPrecraftPlugin.runtime().getJeiHelpers().getFocusFactory()
                        .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, target);
                JeiPrecraftPlugin.runtime().getRecipesGui().show(focus);
                devRecipeShown = true;
                PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click test opened JEI recipe focus for {} recipe={}",
                        target.getDescriptionId(),
                        devRecipeId());
            } catch (RuntimeException exception) {
                PrecraftAcceleratorMod.LOGGER.error("PCA dev auto JEI click test failed to open JEI recipe focus", exception);
            }
            return;
        }
    }

    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        List<PrecraftButton> buttons = BUTTONS.get(event.getScreen());
        if (buttons == null) {
            return;
        }
        PrecraftAcceleratorMod.LOGGER.info(
                "PCA JEI mouse press screen={} mouse={},{} button={}",
                event.getScreen().getClass().getName(),
                event.getMouseX(),
                event.getMouseY(),
                event.getButton());
        for (PrecraftButton button : buttons) {
            if (button.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        BUTTONS.remove(event.getScreen());
    }

    /**
     * Matches by identity against the runtime's recipes GUI, or by class name when identity fails.
     * It returns false while the JEI runtime is unavailable, which hides every button.
     */
    private static boolean isJeiRecipesScreen(Screen screen) {
        if (screen == null || JeiPrecraftPlugin.runtime() == null) {
            return false;
        }
        Object recipesGui = JeiPrecraftPlugin.runtime().getRecipesGui();
        return screen == recipesGui
                || screen.getClass().getName().equals("mezz.jei.gui.recipes.RecipesGui");
    }

    /**
     * Returns the property id unless the stick recursion test forces ladder. An unparseable
     * property falls back to torch.
     */
    private static ResourceLocation devRecipeId() {
        if (DEV_AUTO_JEI_RECIPE_ID != null && !DEV_STICK_RECURSION_TEST) {
            return DEV_AUTO_JEI_RECIPE_ID;
        }
        if (DEV_STICK_RECURSION_TEST) {
            return new ResourceLocation("minecraft", "ladder");
        }
        return DEV_AUTO_JEI_RECIPE_ID == null
                ? new ResourceLocation("minecraft", "torch")
                : DEV_AUTO_JEI_RECIPE_ID;
    }

    /**
     * Looks the recipe id up as an item id, so JEI gets focused on the item that has the same name
     * as the recipe. The item registry answers air for an unknown id, and that is swapped for a
     * torch with a warning.
     */
    private static ItemStack devRecipeOutputStack() {
        ResourceLocation id = devRecipeId();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            PrecraftAcceleratorMod.LOGGER.warn("PCA dev auto JEI recipe item {} was not found; falling back to minecraft:torch", id);
            return new ItemStack(Items.TORCH);
        }
        return new ItemStack(item);
    }

    /**
     * Builds one context per recipe layout that can show a button, in JEI's layout order. It
     * returns nothing when the player's menu is not a supported grid. Layouts without a usable
     * transfer area and recipes rated UNSUPPORTED are skipped, so a context index need not match a
     * layout index.
     */
    private static List<ButtonContext> currentButtonContexts(Screen screen) {
        Optional<GridAccess> currentGrid = currentSupportedGrid(screen);
        if (currentGrid.isEmpty()) {
            return List.of();
        }
        List<JeiRecipeButtonSource> sources = visibleButtonSources(screen);
        if (sources.isEmpty()) {
            return List.of();
        }

        List<ButtonContext> contexts = new ArrayList<>();
        for (JeiRecipeButtonSource source : sources) {
            IRecipeLayoutDrawable<?> layout = source.layout();
            Optional<ButtonLayout> buttonLayout = buttonLayout(screen, source);
            if (buttonLayout.isEmpty()) {
                Object recipeObject = layout.getRecipe();
                ResourceLocation id = recipeId(recipeObject);
                PrecraftAcceleratorMod.LOGGER.debug("PCA hidden for recipe {} because no usable transfer button area exists", id);
                continue;
            }
            ButtonLayout buttons = buttonLayout.get();

            Object recipeObject = layout.getRecipe();
            ResourceLocation id = recipeId(recipeObject);
            // status yields only READY or UNSUPPORTED, and UNSUPPORTED layouts get no context and
            // so no button.
            ButtonStatus status = status(recipeObject, currentGrid.get());
            if (status == ButtonStatus.UNSUPPORTED) {
                continue;
            }
            ButtonContext context = new ButtonContext(
                    buttons.precraft(),
                    buttons.bookmark(),
                    buttons.transfer(),
                    buttons.nativeGap(),
                    buttons.mode(),
                    id,
                    status);
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * A RecipeHolder gives its own id. A bare Recipe is asked for a getId method by reflection,
     * for recipe APIs where the recipe carries its id. Anything else, or a failed call, gives
     * null, and sync then shows the button but leaves it inactive.
     */
    private static ResourceLocation recipeId(Object recipeObject) {
        if (recipeObject instanceof RecipeHolder<?> holder) {
            return holder.id();
        }
        if (recipeObject instanceof Recipe) {
            try {
                Object value = recipeObject.getClass().getMethod("getId").invoke(recipeObject);
                return value instanceof ResourceLocation id ? id : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Chooses where the precraft button goes, in this order of preference: JEI's declared bookmark
     * and transfer areas when both have size, share one column and do not overlap; the real widget
     * bounds under the same test; a bookmark inferred one gap above the real transfer button; and
     * last, the transfer area with either the declared bookmark or an inferred one. The result is
     * always empty when neither the transfer area nor the real transfer button has size.
     */
    private static Optional<ButtonLayout> buttonLayout(Screen screen, JeiRecipeButtonSource source) {
        // The declared transfer area wins over the real transfer button. This rectangle only
        // decides whether any button is possible at all.
        Rect2i transfer = nonEmpty(source.transferAreaBounds(), source.actualTransferButtonBounds());
        if (empty(transfer)) {
            return Optional.empty();
        }
        Rect2i bookmark = nonEmpty(source.bookmarkAreaBounds(), source.actualBookmarkButtonBounds());
        // The gap is -1 when either area is empty. It is kept to space the fallback layouts the
        // same way JEI spaces its own buttons.
        int areaGap = usableGap(source.bookmarkAreaBounds(), source.transferAreaBounds());

        // Example: a bookmark area at y=100 with height 10 and a transfer area at y=112 in the
        // same column give a gap of 2, so the precraft button goes at y=100-10-2=88.
        if (!empty(source.bookmarkAreaBounds()) && !empty(source.transferAreaBounds())) {
            int nativeGap = usableGap(source.bookmarkAreaBounds(), source.transferAreaBounds());
            // A negative gap means the transfer top lies above the bookmark bottom, from overlap
            // or reversed order, and the code falls through to the fallbacks.
            if (nativeGap >= 0 && sameColumn(source.bookmarkAreaBounds(), source.transferAreaBounds())) {
                return Optional.of(layoutAboveBookmark(
                        screen,
                        source.bookmarkAreaBounds(),
                        source.transferAreaBounds(),
                        nativeGap,
                        LayoutMode.NATIVE_BOOKMARK_TRANSFER));
            }
            PrecraftAcceleratorMod.LOGGER.debug("PCA area button layout unavailable, falling back. bookmark={} transfer={} nativeGap={} actualBookmark={} actualTransfer={}",
                    rect(source.bookmarkAreaBounds()),
                    rect(source.transferAreaBounds()),
                    nativeGap,
                    rect(source.actualBookmarkButtonBounds()),
                    rect(source.actualTransferButtonBounds()));
        } else if (!empty(source.actualBookmarkButtonBounds()) && !empty(source.actualTransferButtonBounds())) {
            int nativeGap = usableGap(source.actualBookmarkButtonBounds(), source.actualTransferButtonBounds());
            if (nativeGap >= 0 && sameColumn(source.actualBookmarkButtonBounds(), source.actualTransferButtonBounds())) {
                return Optional.of(layoutAboveBookmark(
                        screen,
                        source.actualBookmarkButtonBounds(),
                        source.actualTransferButtonBounds(),
                        nativeGap,
                        LayoutMode.NATIVE_BOOKMARK_TRANSFER));
            }
            PrecraftAcceleratorMod.LOGGER.debug("PCA actual button layout unavailable, falling back. bookmark={} transfer={} nativeGap={}",
                    rect(source.actualBookmarkButtonBounds()),
                    rect(source.actualTransferButtonBounds()),
                    nativeGap);
        }

        // Declared areas supply the gap when they can; otherwise the fixed 2 px is used.
        int fallbackGap = areaGap >= 0 ? areaGap : JEI_FALLBACK_NATIVE_GAP;
        // With a real transfer button, the bookmark is inferred one gap above it. Example:
        // transfer at y=120 with height 18 and a gap of 2 gives a bookmark at y=100 and a precraft
        // button at y=80.
        if (!empty(source.actualTransferButtonBounds())) {
            Rect2i fallbackBookmark = inferredBookmark(source.actualTransferButtonBounds(), fallbackGap);
            return Optional.of(layoutAboveBookmark(
                    screen,
                    fallbackBookmark,
                    source.actualTransferButtonBounds(),
                    fallbackGap,
                    LayoutMode.TRANSFER_BUTTON_FALLBACK));
        }

        // Here the real transfer button is empty, so the earlier check guarantees that the
        // transfer area has size. The merged bookmark is used only if it lines up with that area's
        // column.
        Rect2i fallbackTransfer = source.transferAreaBounds();
        Rect2i fallbackBookmark = !empty(bookmark) && sameColumn(bookmark, fallbackTransfer)
                ? bookmark
                : inferredBookmark(fallbackTransfer, fallbackGap);
        return Optional.of(layoutAboveBookmark(
                screen,
                fallbackBookmark,
                fallbackTransfer,
                fallbackGap,
                LayoutMode.TRANSFER_AREA_FALLBACK));
    }

    /**
     * Only the top edge is clamped. A button clamped to y=0 can then overlap the bookmark, and
     * nothing limits the bottom edge against the screen height.
     */
    private static ButtonLayout layoutAboveBookmark(
            Screen screen,
            Rect2i bookmark,
            Rect2i transfer,
            int nativeGap,
            LayoutMode mode) {
        Rect2i precraft = aboveBookmarkButtonBounds(bookmark, nativeGap);
        if (precraft.getY() < 0) {
            PrecraftAcceleratorMod.LOGGER.debug("PCA {} y was outside screen and was clamped. new={} screenHeight={}",
                    mode.id(),
                    rect(precraft),
                    screen.height);
            precraft = new Rect2i(precraft.getX(), 0, precraft.getWidth(), precraft.getHeight());
        }
        return new ButtonLayout(precraft, bookmark, transfer, nativeGap, mode);
    }

    /**
     * Same x and size as the bookmark, with its bottom edge one gap above the bookmark's top.
     */
    private static Rect2i aboveBookmarkButtonBounds(Rect2i bookmark, int nativeGap) {
        return new Rect2i(
                bookmark.getX(),
                bookmark.getY() - bookmark.getHeight() - nativeGap,
                bookmark.getWidth(),
                bookmark.getHeight());
    }

    /**
     * Returns first when it has size, otherwise second, even if second is empty too.
     */
    private static Rect2i nonEmpty(Rect2i first, Rect2i second) {
        return empty(first) ? second : first;
    }

    /**
     * Only the size counts, so the (0,0,0,0) placeholder used throughout means absent.
     */
    private static boolean empty(Rect2i rect) {
        return rect.getWidth() <= 0 || rect.getHeight() <= 0;
    }

    /**
     * Integer centre, used only in logs. x=10 with width 17 gives 18.
     */
    private static int centerX(Rect2i rect) {
        return rect.getX() + rect.getWidth() / 2;
    }

    /**
     * Needs exact equality of x and width, so a one-pixel offset fails the column test.
     */
    private static boolean sameColumn(Rect2i first, Rect2i second) {
        return first.getX() == second.getX() && first.getWidth() == second.getWidth();
    }

    /**
     * Distance from the upper rectangle's bottom to the lower one's top. The -1 for an empty input
     * is treated by callers like any overlap.
     */
    private static int usableGap(Rect2i upper, Rect2i lower) {
        if (empty(upper) || empty(lower)) {
            return -1;
        }
        return lower.getY() - (upper.getY() + upper.getHeight());
    }

    /**
     * A copy of the transfer size placed one gap above it. Any dimension that is zero or negative
     * becomes 18.
     */
    private static Rect2i inferredBookmark(Rect2i transfer, int nativeGap) {
        int width = transfer.getWidth() > 0 ? transfer.getWidth() : JEI_FALLBACK_BUTTON_SIZE;
        int height = transfer.getHeight() > 0 ? transfer.getHeight() : JEI_FALLBACK_BUTTON_SIZE;
        return new Rect2i(transfer.getX(), transfer.getY() - height - nativeGap, width, height);
    }

    /**
     * Log format x,y,WxH, for example 10,20,18x18.
     */
    private static String rect(Rect2i rect) {
        return rect.getX() + "," + rect.getY() + "," + rect.getWidth() + "x" + rect.getHeight();
    }

    /**
     * Resolves the player's open menu through GridAccess on every frame. A missing player or level
     * gives empty, and route changes are logged in both cases.
     */
    private static Optional<GridAccess> currentSupportedGrid(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            logRoute(screen, null, Optional.empty(), false);
            return Optional.empty();
        }
        Optional<GridAccess> grid = GridAccess.forMenu(minecraft.player.containerMenu, false);
        logRoute(screen, minecraft.player.containerMenu, grid, grid.isPresent());
        return grid;
    }

    /**
     * Sums up which adapter serves the current screen. The dedup key leaves out slot counts and
     * the inventory source, so a change in those alone writes no new line.
     */
    private static void logRoute(Screen screen, AbstractContainerMenu menu, Optional<GridAccess> grid, boolean pcaUiVisible) {
        String screenClass = screen == null ? "null" : screen.getClass().getName();
        String menuClass = menu == null ? "null" : menu.getClass().getName();
        int containerId = menu == null ? -1 : menu.containerId;
        String adapter = grid.map(JeiRecipeScreenOverlay::routeAdapterId).orElse("UNSUPPORTED");
        int inputSlotCount = grid.map(GridAccess::slotCount).orElse(0);
        int resultSlot = grid.map(GridAccess::resultSlot).orElse(-1);
        String inventorySource = grid.map(value -> value.requiresThirdPartyTransfer()
                ? "SOPHISTICATED_STORAGE"
                : "PLAYER_INVENTORY").orElse("NONE");
        String key = screenClass + "|" + menuClass + "|" + containerId + "|" + adapter + "|" + pcaUiVisible;
        if (key.equals(lastRouteLogKey)) {
            return;
        }
        lastRouteLogKey = key;
        PrecraftAcceleratorMod.LOGGER.info(
                "PCA route adapter={} screen={} menu={} containerId={} supportState={} pcaUiVisible={} inputSlotCount={} resultSlot={} inventorySourceType={}",
                adapter,
                screenClass,
                menuClass,
                containerId,
                grid.isPresent() ? "SUPPORTED" : "UNSUPPORTED",
                pcaUiVisible,
                inputSlotCount,
                resultSlot,
                inventorySource);
    }

    /**
     * Grids that need third-party transfer are reported under one backpack label instead of their
     * own adapter id.
     */
    private static String routeAdapterId(GridAccess grid) {
        if (grid.requiresThirdPartyTransfer()) {
            return "SOPHISTICATED_BACKPACK";
        }
        return grid.adapterId();
    }

    /**
     * Any crafting recipe is READY while a player, a level and a grid exist, and everything else
     * is UNSUPPORTED. The inventory is not consulted, so READY does not mean the ingredients are
     * on hand.
     */
    private static ButtonStatus status(Object recipeObject, GridAccess grid) {
        Minecraft minecraft = Minecraft.getInstance();
        CraftingRecipe recipe = craftingRecipe(recipeObject);
        if (recipe == null || minecraft.player == null || minecraft.level == null || grid == null) {
            return ButtonStatus.UNSUPPORTED;
        }
        return ButtonStatus.READY;
    }

    /**
     * Unwraps a RecipeHolder whose value is a crafting recipe, and also accepts a bare crafting
     * recipe object.
     */
    private static CraftingRecipe craftingRecipe(Object recipeObject) {
        if (recipeObject instanceof RecipeHolder<?> holder
                && holder.value() instanceof CraftingRecipe recipe) {
            return recipe;
        }
        return recipeObject instanceof CraftingRecipe plainRecipe
                ? plainRecipe
                : null;
    }

    /**
     * Each non-empty ingredient slot is checked separately with a quantity of 1. Slots for which
     * consume returns false are collected in recipe order, so the same ingredient can appear more
     * than once.
     */
    private static List<Ingredient> missingIngredients(
            CraftingRecipe recipe,
            InventorySnapshot snapshot) {
        List<Ingredient> missing = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) {
                continue;
            }
            if (!snapshot.consume(ingredient, 1)) {
                missing.add(ingredient);
            }
        }
        return missing;
    }

    /**
     * A result without tags always passes. A tagged result passes only if some stack the
     * ingredient accepts has the same item and the same tags, so an ingredient that accepts
     * nothing fails.
     */
    private static boolean nbtSafeOutput(Ingredient ingredient, ItemStack result) {
        if (!result.hasTag()) {
            return true;
        }
        for (ItemStack accepted : ingredient.getItems()) {
            if (ItemStack.isSameItemSameTags(accepted, result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three fixed translated lines, plus a fourth only for NO_RECIPE.
     */
    private static List<Component> tooltip(ButtonStatus status) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("precraft_accelerator.tooltip.title"));
        lines.add(Component.translatable("precraft_accelerator.tooltip.left"));
        lines.add(Component.translatable("precraft_accelerator.tooltip.shift"));
        if (status == ButtonStatus.NO_RECIPE) {
            lines.add(Component.translatable("precraft_accelerator.tooltip.no_recipe"));
        }
        return lines;
    }

    /**
     * Called on every render pass of a JEI screen with a pool. First phase: find the first visible
     * button bound to the target recipe, take a screenshot, left-click its centre and record it;
     * with no match yet, it retries next frame. Second phase: count passes, and on the twentieth
     * with a level loaded save the after-click screenshot once.
     */
    private static void runDevAutoJeiClick(Screen screen, List<PrecraftButton> buttons) {
        if (!DEV_AUTO_JEI_CLICK_TEST || !devRecipeShown) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!devClicked) {
            for (PrecraftButton button : buttons) {
                if (!button.visible || button.recipeId == null || !button.recipeId.equals(devRecipeId())) {
                    continue;
                }
                // The number is worked out before clicking so the before-click screenshot carries
                // the number of the click it precedes.
                int nextClick = devClickCount + 1;
                saveDevScreenshot(screenshotName("before-click", nextClick));
                // Clicking the exact centre passes the isMouseOver check inside mouseClicked.
                double clickX = button.getX() + button.getWidth() / 2.0D;
                double clickY = button.getY() + button.getHeight() / 2.0D;
                boolean handled = button.mouseClicked(clickX, clickY, 0);
                devLastClickedButton = button;
                devClicked = true;
                devClickCount = nextClick;
                devLastClickMillis = System.currentTimeMillis();
                PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click test clicked PCA button handled={} click={} screen={} recipe={} x={} y={} buttonBounds={},{} {}x{}",
                        handled,
                        devClickCount,
                        screen.getClass().getName(),
                        button.recipeId,
                        clickX,
                        clickY,
                        button.getX(),
                        button.getY(),
                        button.getWidth(),
                        button.getHeight());
                return;
            }
            return;
        }
        if (!devAfterScreenshot) {
            devTicksAfterClick++;
            if (devTicksAfterClick >= 20 && minecraft.level != null) {
                saveDevScreenshot(screenshotName("after-click", devClickCount));
                devAfterScreenshot = true;
                PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click test saved after-click screenshot click={}", devClickCount);
                // After the first click in repeat mode JEI is closed once. This fires Closing and
                // drops the pool, and the second click comes later from onClientTick.
                if (DEV_AUTO_JEI_REPEAT_CLICK_TEST && devClickCount == 1 && !devClosedJeiAfterFirstClick) {
                    devClosedJeiAfterFirstClick = true;
                    screen.onClose();
                    PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click test closed JEI after first click to verify backpack menu state");
                }
            }
        }
    }

    /**
     * Single-click modes use fixed names, so each run overwrites the last images. Repeat mode adds
     * phase and click number, for example pca-auto-jei-after-click-2.png.
     */
    private static String screenshotName(String phase, int click) {
        if (!DEV_AUTO_JEI_REPEAT_CLICK_TEST) {
            return "before-click".equals(phase)
                    ? "pca-auto-jei-before-click.png"
                    : "pca-auto-jei-after-click.png";
        }
        return "pca-auto-jei-" + phase + "-" + click + ".png";
    }

    /**
     * Captures the main render target under the game directory and logs the returned message.
     * Runtime failures are logged and not thrown, so a failed screenshot never stops the test.
     */
    private static void saveDevScreenshot(String fileName) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            Screenshot.grab(
                    minecraft.gameDirectory,
                    fileName,
                    minecraft.getMainRenderTarget(),
                    message -> PrecraftAcceleratorMod.LOGGER.info("PCA dev auto JEI click screenshot {} -> {}", fileName, message.getString()));
        } catch (RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA dev auto JEI click screenshot failed for {}", fileName, exception);
        }
    }

    /**
     * Tries the screen that holds parallel recipeLayouts and recipeTransferButtons lists first.
     * When that gives nothing, it reads the layouts field's list of entries, each of which carries
     * a recipe layout and its buttons. Any reflective or runtime failure gives an empty list,
     * which hides every button for that frame.
     */
    private static List<JeiRecipeButtonSource> visibleButtonSources(Screen screen) {
        try {
            List<JeiRecipeButtonSource> direct = visibleButtonSourcesFromJei17(screen);
            if (!direct.isEmpty()) {
                return direct;
            }

            // Other JEI layouts keep the recipe layouts together with their buttons
            Object layouts = readField(screen, "layouts");
            Object rawList = readField(layouts, "recipeLayoutsWithButtons");
            if (!(rawList instanceof List<?> list)) {
                return List.of();
            }

            List<JeiRecipeButtonSource> result = new ArrayList<>();
            for (Object layoutWithButtons : list) {
                // Accessors are looked up by reflection on every element and every frame, since
                // the entry type is not part of JEI's API.
                Method recipeLayoutMethod = layoutWithButtons.getClass().getMethod("recipeLayout");
                Object layout = recipeLayoutMethod.invoke(layoutWithButtons);
                if (!(layout instanceof IRecipeLayoutDrawable<?> drawable)) {
                    continue;
                }
                Rect2i recipeRect = drawable.getRect();
                // JEI's button areas are relative to the recipe rectangle and are moved into
                // screen coordinates here.
                Rect2i bookmarkAreaBounds = screenBounds(recipeRect, recipeBookmarkButtonArea(drawable));
                Rect2i transferAreaBounds = screenBounds(recipeRect, drawable.getRecipeTransferButtonArea());
                // A missing button becomes the zero rectangle, which empty() and buttonLayout
                // treat as absent.
                Rect2i bookmarkButtonBounds = actualButtonBounds(layoutWithButtons, "bookmarkButton").orElse(new Rect2i(0, 0, 0, 0));
                Rect2i transferButtonBounds = actualButtonBounds(layoutWithButtons, "transferButton").orElse(new Rect2i(0, 0, 0, 0));
                result.add(new JeiRecipeButtonSource(
                        drawable,
                        bookmarkAreaBounds,
                        transferAreaBounds,
                        bookmarkButtonBounds,
                        transferButtonBounds));
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.debug("Unable to inspect JEI recipe layouts", exception);
            return List.of();
        }
    }

    private static List<JeiRecipeButtonSource> visibleButtonSourcesFromJei17(Screen screen)
            throws NoSuchFieldException, IllegalAccessException {
        // A missing field throws to visibleButtonSources. A field that holds something other than
        // a List returns empty, which sends the caller on to the layouts field.
        Object rawLayouts = readField(screen, "recipeLayouts");
        Object rawTransferButtons = readField(screen, "recipeTransferButtons");
        if (!(rawLayouts instanceof List<?> layouts) || !(rawTransferButtons instanceof List<?> transferButtons)) {
            return List.of();
        }

        List<JeiRecipeButtonSource> result = new ArrayList<>();
        // The lists are paired by index only up to the shorter length.
        int count = Math.min(layouts.size(), transferButtons.size());
        for (int i = 0; i < count; i++) {
            Object layout = layouts.get(i);
            if (!(layout instanceof IRecipeLayoutDrawable<?> drawable)) {
                continue;
            }
            Rect2i recipeRect = drawable.getRect();
            Rect2i bookmarkAreaBounds = screenBounds(recipeRect, recipeBookmarkButtonArea(drawable));
            Rect2i transferAreaBounds = screenBounds(recipeRect, drawable.getRecipeTransferButtonArea());
            // The real bookmark bounds are always empty in this shape, so buttonLayout relies on
            // the declared areas. A transfer element that is not a widget falls back to its
            // declared area.
            Rect2i transferButtonBounds = widgetBounds(transferButtons.get(i)).orElse(transferAreaBounds);
            result.add(new JeiRecipeButtonSource(
                    drawable,
                    bookmarkAreaBounds,
                    transferAreaBounds,
                    new Rect2i(0, 0, 0, 0),
                    transferButtonBounds));
        }
        if (!result.isEmpty()) {
            PrecraftAcceleratorMod.LOGGER.debug("PCA inspected JEI 17 recipeLayouts={} transferButtons={} sources={}",
                    layouts.size(),
                    transferButtons.size(),
                    result.size());
        }
        return result;
    }

    /**
     * Called by reflection because the drawable type may not declare this method. Absence, failure
     * or a non-Rect2i result all give the zero rectangle.
     */
    private static Rect2i recipeBookmarkButtonArea(IRecipeLayoutDrawable<?> drawable) {
        try {
            Object value = drawable.getClass().getMethod("getRecipeBookmarkButtonArea").invoke(drawable);
            return value instanceof Rect2i rect ? rect : new Rect2i(0, 0, 0, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return new Rect2i(0, 0, 0, 0);
        }
    }

    /**
     * Three attempts, in order: the returned object is itself a widget; its field named button is
     * a widget; or its field named area can be converted. Reflective failures are logged at debug
     * level and give empty.
     */
    private static Optional<Rect2i> actualButtonBounds(Object layoutWithButtons, String methodName) {
        try {
            Method buttonMethod = layoutWithButtons.getClass().getMethod(methodName);
            Object jeiButton = buttonMethod.invoke(layoutWithButtons);
            Optional<Rect2i> directBounds = widgetBounds(jeiButton);
            if (directBounds.isPresent()) {
                return directBounds;
            }

            Object innerButton = readField(jeiButton, "button");
            Optional<Rect2i> innerBounds = widgetBounds(innerButton);
            if (innerBounds.isPresent()) {
                return innerBounds;
            }

            Object area = readField(jeiButton, "area");
            Rect2i converted = immutableAreaToRect(area);
            if (!empty(converted)) {
                return Optional.of(converted);
            }
            PrecraftAcceleratorMod.LOGGER.debug("PCA {} did not expose an AbstractWidget or readable area", methodName);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.debug("PCA could not read {} bounds", methodName, exception);
        }
        return Optional.empty();
    }

    /**
     * Widget coordinates are already absolute on screen, so no recipe offset is added.
     */
    private static Optional<Rect2i> widgetBounds(Object value) {
        if (value instanceof AbstractWidget widget) {
            return Optional.of(new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
        }
        return Optional.empty();
    }

    /**
     * Example: a recipe rectangle at (50,40) and an area (120,5,10,10) give (170,45,10,10). An
     * empty area stays the zero rectangle whatever the offset.
     */
    private static Rect2i screenBounds(Rect2i recipeRect, Rect2i area) {
        if (empty(area)) {
            return new Rect2i(0, 0, 0, 0);
        }
        return new Rect2i(
                recipeRect.getX() + area.getX(),
                recipeRect.getY() + area.getY(),
                area.getWidth(),
                area.getHeight());
    }

    /**
     * Accepts a Rect2i directly, or any object whose getX, getY, getWidth and getHeight return
     * numbers. Null, a missing method or a non-number gives the zero rectangle.
     */
    private static Rect2i immutableAreaToRect(Object area) {
        if (area instanceof Rect2i rect) {
            return rect;
        }
        if (area == null) {
            return new Rect2i(0, 0, 0, 0);
        }
        try {
            Method getX = area.getClass().getMethod("getX");
            Method getY = area.getClass().getMethod("getY");
            Method getWidth = area.getClass().getMethod("getWidth");
            Method getHeight = area.getClass().getMethod("getHeight");
            return new Rect2i(
                    ((Number) getX.invoke(area)).intValue(),
                    ((Number) getY.invoke(area)).intValue(),
                    ((Number) getWidth.invoke(area)).intValue(),
                    ((Number) getHeight.invoke(area)).intValue());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return new Rect2i(0, 0, 0, 0);
        }
    }

    // Reads a possibly private field, searching up the class hierarchy
    private static Object readField(Object owner, String name)
            throws NoSuchFieldException, IllegalAccessException {
        // The first match from the runtime class upward wins, so a subclass field hides a
        // superclass field with the same name. Any exception from setAccessible is not caught here
        // and goes to the caller.
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        // Reached only after Object's superclass, null, ends the walk.
        throw new NoSuchFieldException(name);
    }

    /**
     * Per-recipe state carried into the button. It sets the tooltip lines, and status() decides
     * which recipes get a context.
     */
    private enum ButtonStatus {
        READY,
        NO_PRECRAFT_NEEDED,
        NO_RECIPE,
        UNSUPPORTED
    }

    /**
     * Records which branch of buttonLayout made a placement. The id is the text written to logs.
     */
    private enum LayoutMode {
        NATIVE_BOOKMARK_TRANSFER("native-bookmark-transfer-layout"),
        TRANSFER_BUTTON_FALLBACK("transfer-button-fallback-layout"),
        TRANSFER_AREA_FALLBACK("transfer-area-fallback-layout");

        private final String id;

        LayoutMode(String id) {
            this.id = id;
        }

        private String id() {
            return id;
        }
    }

    /**
     * All rectangles are in screen coordinates, and the zero rectangle stands for a value that is
     * unknown.
     */
    private record JeiRecipeButtonSource(
            IRecipeLayoutDrawable<?> layout,
            Rect2i bookmarkAreaBounds,
            Rect2i transferAreaBounds,
            Rect2i actualBookmarkButtonBounds,
            Rect2i actualTransferButtonBounds) {
    }

    /**
     * Placement for one recipe: the precraft bounds plus the bookmark, transfer, gap and mode that
     * led to them.
     */
    private record ButtonLayout(Rect2i precraft, Rect2i bookmark, Rect2i transfer, int nativeGap, LayoutMode mode) {
    }

    /**
     * Everything one pooled button needs for a frame. The bookmark and transfer bounds, gap and
     * mode serve only the placement log.
     */
    private record ButtonContext(
            Rect2i bounds,
            Rect2i bookmarkButtonBounds,
            Rect2i transferButtonBounds,
            int nativeGap,
            LayoutMode mode,
            ResourceLocation recipeId,
            ButtonStatus status) {
    }

    /**
     * Never added to the screen's widget list. Drawing comes from onRender and input from
     * onMousePressed, and sync moves the button to a new recipe each frame.
     */
    private static final class PrecraftButton extends AbstractWidget {
        /**
         * The cooldown starts only after a successful start. Presses within 350 ms of one are
         * consumed without starting anything.
         */
        private static final long CLICK_COOLDOWN_MS = 350L;
        private ResourceLocation recipeId;
        private ButtonStatus status = ButtonStatus.UNSUPPORTED;
        /**
         * Starts at 0, so the first click is never throttled.
         */
        private long lastClickMillis;
        /**
         * Last recipe logged by this button, so the placement line is written once per recipe
         * change and not every frame.
         */
        private ResourceLocation loggedRecipeId;

        /**
         * Hidden and inactive until the first sync gives it a position and a recipe.
         */
        private PrecraftButton() {
            super(0, 0, JEI_FALLBACK_BUTTON_SIZE, JEI_FALLBACK_BUTTON_SIZE,
                    Component.translatable("precraft_accelerator.button.label"));
            this.visible = false;
            this.active = false;
        }

        /**
         * An empty context hides the button and clears its recipe but keeps its last status.
         * Otherwise bounds, status and recipe are copied, and the button is active only when it
         * has a recipe id. The label and the one-line tooltip are rebuilt every frame.
         */
        private void sync(Optional<ButtonContext> context) {
            if (context.isEmpty()) {
                this.visible = false;
                this.active = false;
                this.recipeId = null;
                return;
            }
            ButtonContext value = context.get();
            setX(value.bounds.getX());
            setY(value.bounds.getY());
            setWidth(value.bounds.getWidth());
            setHeight(value.bounds.getHeight());
            setMessage(Component.translatable("precraft_accelerator.button.label"));
            this.status = value.status;
            this.recipeId = value.recipeId;
            this.visible = true;
            this.active = recipeId != null;
            setTooltip(Tooltip.create(Component.translatable("precraft_accelerator.tooltip.title")));

            // Logged only when this pool slot moves to a different recipe.
            if (recipeId != null && !recipeId.equals(loggedRecipeId)) {
                loggedRecipeId = recipeId;
                int centerX = getX() + getWidth() / 2;
                int bookmarkCenterX = centerX(value.bookmarkButtonBounds);
                int transferCenterX = centerX(value.transferButtonBounds);
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA button visible using {} at {},{} size {}x{} above bookmark {},{} size {}x{} above transfer {},{} size {}x{} nativeGap {} centerX {} bookmarkCenterX {} transferCenterX {} for recipe {}",
                        value.mode.id(),
                        getX(),
                        getY(),
                        getWidth(),
                        getHeight(),
                        value.bookmarkButtonBounds.getX(),
                        value.bookmarkButtonBounds.getY(),
                        value.bookmarkButtonBounds.getWidth(),
                        value.bookmarkButtonBounds.getHeight(),
                        value.transferButtonBounds.getX(),
                        value.transferButtonBounds.getY(),
                        value.transferButtonBounds.getWidth(),
                        value.transferButtonBounds.getHeight(),
                        value.nativeGap,
                        centerX,
                        bookmarkCenterX,
                        transferCenterX,
                        recipeId);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!visible || button != 0 || !isMouseOver(mouseX, mouseY)) {
                return false;
            }
            if (!active || recipeId == null) {
                return false;
            }
            long now = System.currentTimeMillis();
            if (now - lastClickMillis < CLICK_COOLDOWN_MS) {
                return true;
            }
            // Holding shift, or the shift test flag, asks for the maximum craft instead of a
            // single one.
            boolean craftMaximum = DEV_AUTO_JEI_SHIFT_CLICK_TEST || Screen.hasShiftDown();
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA JEI button clicked recipe={} craftMaximum={} status={}",
                    recipeId,
                    craftMaximum,
                    status);
            boolean started = ClientPrecraftTaskManager.start(recipeId, craftMaximum);
            if (started) {
                lastClickMillis = now;
                playDownSound(Minecraft.getInstance().getSoundManager());
            }
            return true;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!visible) {
                return;
            }
            ResourceLocation texture = buttonTexture();
            graphics.blit(texture, getX(), getY(), 0.0F, 0.0F, width, height, width, height);
            drawPrecraftIcon(graphics, getX(), getY(), getWidth(), getHeight(), active);
            if (isMouseOver(mouseX, mouseY)) {
                graphics.renderComponentTooltip(Minecraft.getInstance().font, tooltip(status), mouseX, mouseY);
            }
        }

        /**
         * Inactive wins over hover, so a button without a recipe never shows the highlight.
         */
        private ResourceLocation buttonTexture() {
            if (!active) {
                return JEI_BUTTON_DISABLED;
            }
            if (isHoveredOrFocused()) {
                return JEI_BUTTON_HIGHLIGHT;
            }
            return JEI_BUTTON_ENABLED;
        }

        /**
         * Draws an 11x9 icon centred on the button and halves the alpha when it is inactive. For
         * an 18x18 button, startX=x+3 and startY=y+4 under integer division. Each chevron is 6 px
         * wide and the second starts 5 px right, so they share one column.
         */
        private void drawPrecraftIcon(
                GuiGraphics graphics,
                int x,
                int y,
                int buttonWidth,
                int buttonHeight,
                boolean enabled) {
            int color = enabled ? 0xFF303030 : 0x80303030;
            int highlight = enabled ? 0xFFFFFFFF : 0x66FFFFFF;
            int startX = x + (buttonWidth - 11) / 2;
            int startY = y + (buttonHeight - 9) / 2;
            drawChevron(graphics, startX, startY, color, highlight);
            drawChevron(graphics, startX + 5, startY, color, highlight);
        }

        /**
         * Each chevron is filled twice: a light copy one pixel lower, then the dark copy over it,
         * which leaves a light edge under the dark shape. Both copies step right in 2-pixel blocks
         * toward a point at x+4..x+6 and then back.
         */
        private void drawChevron(GuiGraphics graphics, int x, int y, int color, int highlight) {
            graphics.fill(x, y + 1, x + 2, y + 3, highlight);
            graphics.fill(x + 2, y + 3, x + 4, y + 5, highlight);
            graphics.fill(x + 4, y + 4, x + 6, y + 6, highlight);
            graphics.fill(x + 2, y + 5, x + 4, y + 7, highlight);
            graphics.fill(x, y + 7, x + 2, y + 9, highlight);

            graphics.fill(x, y, x + 2, y + 2, color);
            graphics.fill(x + 2, y + 2, x + 4, y + 4, color);
            graphics.fill(x + 4, y + 3, x + 6, y + 5, color);
            graphics.fill(x + 2, y + 4, x + 4, y + 6, color);
            graphics.fill(x, y + 6, x + 2, y + 8, color);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
