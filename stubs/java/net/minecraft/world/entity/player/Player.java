// Stand-in for Minecraft 1.20.4's Player. In the stand-in game the client's player shares the
// server player's inventory, open menu and chat, so both see one state.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Level level;
    private final CompoundTag persistentData;
    /** Chat lines shown to this player, shared with its other side (stand-in only). */
    public final List<String> receivedMessages;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** The same player on the other side of the integrated game, or null. */
    protected Player otherSide;

    protected Player(Level level, GameProfile gameProfile) {
        this.level = level;
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        this.persistentData = new CompoundTag();
        this.receivedMessages = new ArrayList<>();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    /** The client's view of a server player: the same inventory, menus and chat. */
    protected Player(Level level, Player serverPlayer) {
        this.level = level;
        this.gameProfile = serverPlayer.gameProfile;
        this.inventory = serverPlayer.inventory;
        this.persistentData = serverPlayer.persistentData;
        this.receivedMessages = serverPlayer.receivedMessages;
        this.inventoryMenu = serverPlayer.inventoryMenu;
        this.containerMenu = serverPlayer.containerMenu;
        this.otherSide = serverPlayer;
        serverPlayer.otherSide = this;
    }

    /** Opens the menu on both sides. */
    protected void setContainerMenu(AbstractContainerMenu menu) {
        containerMenu = menu;
        if (otherSide != null) {
            otherSide.containerMenu = menu;
        }
    }

    public Level level() {
        return level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.getId();
    }

    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public BlockPos blockPosition() {
        return new BlockPos(0, 64, 0);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Chat messages print as resolved English text. */
    public void displayClientMessage(Component message, boolean actionBar) {
        String text = message.getString();
        receivedMessages.add(text);
        System.out.println("[CHAT] " + text);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
        }
        setContainerMenu(inventoryMenu);
    }
}
