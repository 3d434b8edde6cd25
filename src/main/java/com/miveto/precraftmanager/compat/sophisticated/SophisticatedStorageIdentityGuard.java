/*
 * Keeps the contents UUID of an open backpack from drifting for a short window after a request.
 * protect records one guard per player, tied to the open menu's container id and the UUID parsed
 * from storageId. At the end of each server tick, onServerTick checks every guard whose player
 * still has that menu open and calls ensureStorageIdentity, which reads and rewrites the
 * backpack's identity through reflection on the menu's backpack context and wrapper. When the
 * stack's UUID differs, the new UUID is adopted if its storage shows items; otherwise the guarded
 * UUID is written back to both the wrapper and the stack tag. A guard ends when its ticks run out,
 * when the player is gone, or when another menu is open.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "precraft_accelerator")
public final class SophisticatedStorageIdentityGuard {
   /**
    * Lifetime of a guard in server ticks; at the standard 20 ticks per second, 160 gives about
    * eight seconds of checks.
    */
   private static final int PROTECTION_TICKS = 160;
   /**
    * Holds one guard per player UUID, so a later protect call for the same player replaces the
    * earlier guard. Entries are removed only by the tick handler.
    */
   private static final Map<UUID, SophisticatedStorageIdentityGuard.Guard> GUARDS = new HashMap<>();

   private SophisticatedStorageIdentityGuard() {
   }

   /**
    * Arms a guard only when storageId parses as a UUID; a malformed id logs nothing and leaves
    * existing guards untouched. The guard is bound to menu.containerId, so it stops as soon as the
    * player's open menu has a different id.
    */
   public static void protect(ServerPlayer player, AbstractContainerMenu menu, String storageId, UUID requestId) {
      Optional<UUID> uuid = parseUuid(storageId);
      if (!uuid.isEmpty()) {
         GUARDS.put(player.getUUID(), new SophisticatedStorageIdentityGuard.Guard(menu.containerId, uuid.get(), PROTECTION_TICKS, requestId));
         PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated identity guard armed player={} containerId={} storageIdentity={} request={}", player.getGameProfile().getName(), menu.containerId, uuid.get(), requestId);
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Runs once per tick, in the end phase, and skips the loop when nothing is guarded.
      if (event.phase == TickEvent.Phase.END && !GUARDS.isEmpty()) {
         // An explicit iterator is used so that entries can be removed or replaced while looping.
         Iterator<Map.Entry<UUID, SophisticatedStorageIdentityGuard.Guard>> iterator = GUARDS.entrySet().iterator();

         while (iterator.hasNext()) {
            Map.Entry<UUID, SophisticatedStorageIdentityGuard.Guard> entry = iterator.next();
            SophisticatedStorageIdentityGuard.Guard guard = entry.getValue();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // A guard survives only while its player is online and still has the guarded menu
            // open; otherwise it is dropped without touching the backpack.
            if (player != null && player.containerMenu.containerId == guard.containerId()) {
               SophisticatedStorageIdentityGuard.Guard updated = ensureStorageIdentity(player, guard);
               // The countdown is taken from the guard read before the check, so an adopted UUID
               // keeps the old tick count minus one. A guard armed with 160 is checked 160 times
               // and is removed on the check that brings it to 0.
               int remaining = guard.ticksLeft() - 1;
               if (remaining <= 0) {
                  iterator.remove();
               } else {
                  // Stores the possibly re-targeted UUID, so later ticks protect the storage that
                  // was accepted rather than the original one.
                  entry.setValue(new SophisticatedStorageIdentityGuard.Guard(updated.containerId(), updated.storageUuid(), remaining, updated.requestId()));
               }
            } else {
               iterator.remove();
            }
         }
      }
   }

   /**
    * Works on the open backpack's own stack, wherever the player carries it. The returned guard may
    * carry the stack's new UUID when that storage is judged to be in use.
    */
   private static SophisticatedStorageIdentityGuard.Guard ensureStorageIdentity(ServerPlayer player, SophisticatedStorageIdentityGuard.Guard guard) {
      // An empty stack, or one without a contentsUuid tag, gives an empty current. That skips the
      // acceptance checks and goes straight to restoring the guarded UUID.
      ItemStack backpackStack = openBackpackStack(player);
      Optional<UUID> current = stackContentsUuid(backpackStack);
      // If the backpack stack already carries the guarded UUID, there is nothing to do.
      if (current.isPresent() && current.get().equals(guard.storageUuid())) {
         return guard;
      } else {
         try {
            Object wrapper = backpackContextWrapper(player.containerMenu, player);
            Method setContentsUuid = wrapper.getClass().getMethod("setContentsUuid", UUID.class);
            if (current.isPresent()) {
               // Accept the new contents UUID when the menu or the storage under that UUID
               // already holds items; otherwise restore the guarded identity below.
               String menuFingerprint = menuStorageFingerprint(player.containerMenu);
               // A menu fingerprint of "empty" or "unavailable" is not taken as proof of use.
               // Anything else, such as "[0:<description id>x12]", lets the new UUID win without
               // touching the wrapper.
               if (!"empty".equals(menuFingerprint) && !"unavailable".equals(menuFingerprint)) {
                  PrecraftAcceleratorMod.LOGGER.info(
                     "PCA sophisticated identity guard accepted migrated backpack menu storage player={} containerId={} request={} previousGuardUuid={} currentUuid={} menuFingerprint={}",
                     player.getGameProfile().getName(),
                     player.containerMenu.containerId,
                     guard.requestId(),
                     guard.storageUuid(),
                     current.get(),
                     menuFingerprint
                  );
                  return new SophisticatedStorageIdentityGuard.Guard(guard.containerId(), current.get(), guard.ticksLeft(), guard.requestId());
               }
               // Points the wrapper at the new UUID first so that inventoryFingerprint reads the
               // storage behind it. If that storage turns out empty or unreadable, the wrapper is
               // switched back to the guarded UUID below.
               setContentsUuid.invoke(wrapper, current.get());
               String currentFingerprint = inventoryFingerprint(wrapper);
               if (!"empty".equals(currentFingerprint) && !"unavailable".equals(currentFingerprint)) {
                  PrecraftAcceleratorMod.LOGGER.info(
                     "PCA sophisticated identity guard accepted migrated backpack storage player={} containerId={} request={} previousGuardUuid={} currentUuid={} fingerprint={}",
                     player.getGameProfile().getName(),
                     player.containerMenu.containerId,
                     guard.requestId(),
                     guard.storageUuid(),
                     current.get(),
                     currentFingerprint
                  );
                  return new SophisticatedStorageIdentityGuard.Guard(guard.containerId(), current.get(), guard.ticksLeft(), guard.requestId());
               }
            }

            // Restores in order: the wrapper first, then the stack's contentsUuid tag, then the
            // inventory is marked changed and the menu broadcasts, so the client sees the
            // rewritten stack.
            setContentsUuid.invoke(wrapper, guard.storageUuid());
            backpackStack.getOrCreateTag().putUUID("contentsUuid", guard.storageUuid());
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            // The fingerprint is taken after the restore, so the log shows the contents found
            // under the guarded UUID.
            String fingerprint = inventoryFingerprint(wrapper);
            PrecraftAcceleratorMod.LOGGER.warn(
               "PCA sophisticated identity guard rebound selected backpack player={} containerId={} request={} previousUuid={} restoredUuid={} fingerprint={}",
               player.getGameProfile().getName(),
               player.containerMenu.containerId,
               guard.requestId(),
               current.map(UUID::toString).orElse("none"),
               guard.storageUuid(),
               fingerprint
            );
         } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any reflective or runtime failure leaves the guard unchanged, so the same repair is
            // tried again on the next tick until the guard expires.
            PrecraftAcceleratorMod.LOGGER.warn(
               "PCA sophisticated identity guard failed player={} containerId={} request={} storageIdentity={}",
               player.getGameProfile().getName(),
               player.containerMenu.containerId,
               guard.requestId(),
               guard.storageUuid(),
               exception
            );
         }

         // Reached after a restore or a failure; the guarded UUID stays the target.
         return guard;
      }
   }

   /**
    * Describes the items in the menu's storage slots as "[slot:descriptionIdxcount, ...]" in menu
    * slot order; for example, 12 items in slot 0 and 1 in slot 5 give "[0:<id>x12, 5:<id>x1]".
    * Returns "unavailable" for menus the compat layer does not treat as storage menus, and "empty"
    * when no storage slot holds anything.
    */
   private static String menuStorageFingerprint(AbstractContainerMenu menu) {
      if (!SophisticatedBackpacksCompat.isStorageMenu(menu)) {
         return "unavailable";
      } else {
         StringBuilder builder = new StringBuilder();

         for (int menuSlot = 0; menuSlot < menu.slots.size(); menuSlot++) {
            Slot slot = menu.slots.get(menuSlot);
            if (isSophisticatedStorageSlot(menu, menuSlot, slot)) {
               ItemStack stack = slot.getItem();
               if (!stack.isEmpty()) {
                  if (!builder.isEmpty()) {
                     builder.append(", ");
                  }

                  builder.append(menuSlot).append(':').append(stack.getDescriptionId()).append('x').append(stack.getCount());
               }
            }
         }

         return builder.isEmpty() ? "empty" : "[" + builder + "]";
      }
   }

   private static boolean isSophisticatedStorageSlot(AbstractContainerMenu menu, int menuSlot, Slot slot) {
      // The menu is asked about three candidate indices: the menu position, slot.index and the
      // container slot. A yes for any of them marks the slot as storage.
      if (!isStorageInventorySlot(menu, menuSlot) && !isStorageInventorySlot(menu, slot.index) && !isStorageInventorySlot(menu, slot.getContainerSlot())) {
         // Failing that, slots backed by the player's inventory are excluded, and other slots
         // count only when their class name starts with the storage mod's package prefix.
         if (slot.container instanceof Inventory) {
            return false;
         } else {
            return slot.getClass().getName().startsWith("net.p3pp3rf1y.sophisticated");
         }
      } else {
         return true;
      }
   }

   /**
    * Calls the menu's public isStorageInventorySlot(int) by reflection. A missing method, a thrown
    * exception or a non-Boolean result all count as false.
    */
   private static boolean isStorageInventorySlot(AbstractContainerMenu menu, int slot) {
      try {
         Method method = menu.getClass().getMethod("isStorageInventorySlot", int.class);
         Object value = method.invoke(menu, slot);
         return value instanceof Boolean result && result;
      } catch (ReflectiveOperationException | RuntimeException ignored) {
         return false;
      }
   }

   /**
    * Reads the wrapper's item handler by reflection and hands it to
    * SophisticatedInventorySource.fingerprint. A handler that is not an IItemHandler, or any
    * reflective or runtime failure, yields "unavailable", which ensureStorageIdentity treats as
    * not in use.
    */
   private static String inventoryFingerprint(Object wrapper) {
      try {
         Method getInventoryHandler = wrapper.getClass().getMethod("getInventoryHandler");
         Object handler = getInventoryHandler.invoke(wrapper);
         if (!(handler instanceof IItemHandler itemHandler)) {
            return "unavailable";
         }

         return SophisticatedInventorySource.fingerprint(itemHandler);
      } catch (ReflectiveOperationException | RuntimeException exception) {
         return "unavailable";
      }
   }

   /**
    * Chains menu.getBackpackContext() and context.getBackpackWrapper(player). Missing methods
    * throw checked reflective exceptions and a null context fails with a runtime exception; both
    * are left to the callers, which catch them.
    */
   private static Object backpackContextWrapper(AbstractContainerMenu menu, Player player) throws ReflectiveOperationException {
      Method getBackpackContext = menu.getClass().getMethod("getBackpackContext");
      Object context = getBackpackContext.invoke(menu);
      Method getBackpackWrapper = context.getClass().getMethod("getBackpackWrapper", Player.class);
      return getBackpackWrapper.invoke(context, player);
   }

   /**
    * The stack of the menu's backpack context; empty when the menu or its wrapper has none.
    */
   private static ItemStack openBackpackStack(ServerPlayer player) {
      try {
         Object wrapper = backpackContextWrapper(player.containerMenu, player);
         // Anything other than an ItemStack from getBackpack falls back to the empty stack.
         return wrapper.getClass().getMethod("getBackpack").invoke(wrapper) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
      } catch (ReflectiveOperationException | RuntimeException exception) {
         return ItemStack.EMPTY;
      }
   }

   private static Optional<UUID> stackContentsUuid(ItemStack stack) {
      // The tag is read only when contentsUuid is present as a UUID. An empty stack, no tag, a
      // missing key or a runtime error all give empty.
      if (!stack.isEmpty() && stack.getTag() != null) {
         try {
            return stack.getTag().hasUUID("contentsUuid") ? Optional.of(stack.getTag().getUUID("contentsUuid")) : Optional.empty();
         } catch (RuntimeException exception) {
            return Optional.empty();
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * Malformed strings give empty instead of throwing, so protect skips them without logging.
    */
   private static Optional<UUID> parseUuid(String value) {
      try {
         return Optional.of(UUID.fromString(value));
      } catch (IllegalArgumentException exception) {
         return Optional.empty();
      }
   }

   /**
    * Immutable per-player state. Each update replaces the whole record, keeping the container id
    * and request id and changing only the UUID or the tick count.
    */
   private record Guard(int containerId, UUID storageUuid, int ticksLeft, UUID requestId) {
   }
}
