/*
 * Reads and changes the item handler of the storage shown in the player's open menu, for simulated
 * and real extraction, insertion and rollback. Each access first checks that the player still has
 * the same menu open and that the storage identity matches the expected one. Until bindSession
 * runs, each call looks the handler up again from the menu; after it, one handler and its wrapper
 * stay pinned. Each real change then persists the wrapper through reflection: mark it persistent,
 * align its contents UUID, save the handler and upgrade inventories, refresh the contents, then
 * sync the player inventory and menu. Failures surface as PlanException with a translatable
 * message, and a detailed failure code goes only to the log.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedInventorySource.StorageAccess;
import com.miveto.precraftmanager.server.PlanException;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holds one request's context: the fields set in the constructor stay fixed, and the bound fields
 * change only in bindSession, where a later call replaces them all.
 */
final class SophisticatedInventoryMutationBridge {
	private final ServerPlayer player;
	private final AbstractContainerMenu menu;
	private final String expectedStorageId;
	private final UUID requestId;
	private final StorageAccess capturedAccess;
	/**
	 * Null until bindSession runs; while null, handler() looks the storage up again on every call.
	 */
	private IItemHandler boundHandler;
	private Object boundWrapper;
	private UUID boundSessionId;
	private String boundStorageId;
	private String boundStorageKind;
	/**
	 * Identity hash codes are used only in log lines, and a missing wrapper is logged as 0.
	 */
	private int boundWrapperIdentity;
	private int boundHandlerIdentity;

	SophisticatedInventoryMutationBridge(
		ServerPlayer player,
		AbstractContainerMenu menu,
		String expectedStorageId,
		UUID requestId,
		StorageAccess capturedAccess
	) {
		this.player = player;
		this.menu = menu;
		this.expectedStorageId = expectedStorageId;
		this.requestId = requestId;
		this.capturedAccess = capturedAccess;
	}

	/**
	 * Returns a copy, so a caller changing the result cannot alter the live slot; an out-of-range
	 * slot gives the rebind-failed message without an abort log.
	 */
	ItemStack getStack(int slot) throws PlanException {
		IItemHandler handler = this.handler();
		if (slot < 0 || slot >= handler.getSlots()) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_rebind_failed"));
		}
		return handler.getStackInSlot(slot).copy();
	}

	UUID bindSession(String phase) throws PlanException {
		// abort gets slot -1 and empty stacks here because no slot is involved yet.
		if (this.player.containerMenu != this.menu) {
			throw this.abort("STORAGE_CONTEXT_CHANGED", -1, ItemStack.EMPTY, 0, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
		}
		StorageAccess value = this.chooseAccessForBind();
		// Checked again here because an access looked up again in chooseAccessForBind is not
		// checked for compatibility there.
		if (!this.isCompatibleStorage(value.storageId())) {
			throw this.abort("MENU_SCOPED_TOKEN_MISMATCH", -1, ItemStack.EMPTY, 0, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
		}
		this.boundHandler = value.handler();
		this.boundWrapper = value.wrapper();
		this.boundStorageId = value.storageId();
		this.boundStorageKind = value.storageIdentityKind();
		this.boundWrapperIdentity = this.boundWrapper == null ? 0 : System.identityHashCode(this.boundWrapper);
		this.boundHandlerIdentity = System.identityHashCode(this.boundHandler);
		// A fresh random id on each bind, written into the later mutation and abort logs so their
		// lines can be grouped by session.
		this.boundSessionId = UUID.randomUUID();
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA sophisticated bound inventory session request={} phase={} batchSessionId={} expectedStorageIdentity={} boundStorageIdentity={} storageIdentityKind={} wrapperIdentity={} handlerIdentity={} handlerClass={} handlerSlots={} fingerprint={}",
			this.requestId,
			phase,
			this.boundSessionId,
			this.expectedStorageId,
			this.boundStorageId,
			this.boundStorageKind,
			this.boundWrapperIdentity,
			this.boundHandlerIdentity,
			this.boundHandler.getClass().getName(),
			this.boundHandler.getSlots(),
			SophisticatedInventorySource.fingerprint(this.boundHandler)
		);
		return this.boundSessionId;
	}

	private StorageAccess chooseAccessForBind() throws PlanException {
		// The access captured earlier wins only while its storage id is still compatible and the
		// same menu is open; otherwise the storage is looked up again from the menu.
		if (this.capturedAccess != null && this.isCompatibleStorage(this.capturedAccess.storageId()) && this.player.containerMenu == this.menu) {
			PrecraftAcceleratorMod.LOGGER.info(
				"PCA sophisticated bind using captured access request={} expectedStorageIdentity={} capturedStorageIdentity={} wrapperIdentity={} handlerIdentity={} method={} fingerprint={}",
				this.requestId,
				this.expectedStorageId,
				this.capturedAccess.storageId(),
				this.capturedAccess.wrapper() == null ? 0 : System.identityHashCode(this.capturedAccess.wrapper()),
				System.identityHashCode(this.capturedAccess.handler()),
				this.capturedAccess.methodName(),
				SophisticatedInventorySource.fingerprint(this.capturedAccess.handler())
			);
			return this.capturedAccess;
		}
		// Passes true here, while handler() passes false for its unbound lookups.
		Optional<StorageAccess> access = SophisticatedInventorySource.storageAccess(this.menu, true);
		if (access.isEmpty()) {
			throw this.abort("HANDLER_REBIND_FAILED", -1, ItemStack.EMPTY, 0, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
		}
		StorageAccess rebound = access.get();
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA sophisticated bind using rebound access request={} expectedStorageIdentity={} reboundStorageIdentity={} wrapperIdentity={} handlerIdentity={} method={} fingerprint={}",
			this.requestId,
			this.expectedStorageId,
			rebound.storageId(),
			rebound.wrapper() == null ? 0 : System.identityHashCode(rebound.wrapper()),
			System.identityHashCode(rebound.handler()),
			rebound.methodName(),
			SophisticatedInventorySource.fingerprint(rebound.handler())
		);
		return rebound;
	}

	/**
	 * Runs a simulated extraction and checks it before any real change; any failure code throws.
	 * Example: slot holds 5 dirt, expected dirt, amount 3, simulation gives 3 dirt and the slot
	 * still holds 5, so the result is OK; a simulation giving 2 dirt fails with
	 * RAW_SIMULATION_COUNT_SHORT.
	 */
	ItemStack simulateExtract(int slot, ItemStack expected, int amount) throws PlanException {
		IItemHandler handler = this.handler();
		if (slot < 0 || slot >= handler.getSlots()) {
			throw this.abort("SLOT_OUT_OF_RANGE", slot, expected, amount, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
		}
		// The slot is read before and after the simulation so that a simulation that changes the
		// inventory can be detected.
		ItemStack before = handler.getStackInSlot(slot).copy();
		ItemStack simulated = handler.extractItem(slot, amount, true).copy();
		ItemStack after = handler.getStackInSlot(slot).copy();
		String failureCode = this.simulationFailureCode(before, expected, amount, simulated, after);
		boolean success = failureCode == null;
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA sophisticated mutation simulate extract request={} batchSessionId={} sourceKey=sophisticated:{}:main_inventory:{} expectedStorageIdentity={} boundStorageIdentity={} wrapperIdentity={} handlerIdentity={} handlerClass={} handlerSlots={} slot={} before={} expected={} amount={} rawSimulated={} after={} storageTokenValid={} itemMatches={} countMatches={} inventoryUnchanged={} failureCode={}",
			this.requestId,
			this.boundSessionId,
			this.expectedStorageId,
			slot,
			this.expectedStorageId,
			this.boundStorageId,
			this.boundWrapperIdentity,
			this.boundHandlerIdentity,
			handler.getClass().getName(),
			handler.getSlots(),
			slot,
			describe(before),
			describe(expected),
			amount,
			describe(simulated),
			describe(after),
			this.isCompatibleStorage(this.boundStorageId),
			ItemStack.isSameItemSameTags(simulated, expected),
			simulated.getCount() >= amount,
			ItemStack.isSameItemSameTags(before, after) && before.getCount() == after.getCount(),
			success ? "OK" : failureCode
		);
		// The detailed code is only logged; the player sees the generic extract-failed message.
		if (!success) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_extract_failed"));
		}
		return simulated.copy();
	}

	/**
	 * Returns the first failing check's code, or null when all pass; the slot is checked before
	 * the simulation result, so a changed slot is reported even if the simulation looks right.
	 */
	private String simulationFailureCode(ItemStack before, ItemStack expected, int amount, ItemStack simulated, ItemStack after) {
		if (before.isEmpty()) {
			return "STACK_BECAME_EMPTY";
		}
		if (!ItemStack.isSameItemSameTags(before, expected)) {
			// Same item but different tags is reported as an NBT change, a different item as an
			// item change.
			return before.is(expected.getItem()) ? "STACK_NBT_CHANGED" : "STACK_ITEM_CHANGED";
		}
		if (before.getCount() < amount) {
			return "INSUFFICIENT_COUNT";
		}
		if (!ItemStack.isSameItemSameTags(before, after) || before.getCount() != after.getCount()) {
			return "SIMULATION_MUTATED_INVENTORY";
		}
		if (simulated.isEmpty()) {
			return "RAW_SIMULATION_RETURNED_EMPTY";
		}
		if (!ItemStack.isSameItemSameTags(simulated, expected) || simulated.getCount() < amount) {
			return simulated.is(expected.getItem()) ? "RAW_SIMULATION_COUNT_SHORT" : "RAW_SIMULATION_ITEM_MISMATCH";
		}
		return null;
	}

	/**
	 * Extracts for real; on a mismatch the items already taken out are not returned to the slot in
	 * this method, and on success changed() persists and syncs the storage.
	 */
	ItemStack extract(int slot, ItemStack expected, int amount) throws PlanException {
		IItemHandler handler = this.handler();
		if (slot < 0 || slot >= handler.getSlots()) {
			throw this.abort("SLOT_OUT_OF_RANGE", slot, expected, amount, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
		}
		ItemStack before = handler.getStackInSlot(slot).copy();
		ItemStack extracted = handler.extractItem(slot, amount, false);
		ItemStack after = handler.getStackInSlot(slot).copy();
		// The extracted stack must match the expected item and tags and hold at least amount,
		// since the handler may return fewer.
		if (!ItemStack.isSameItemSameTags(extracted, expected) || extracted.getCount() < amount) {
			PrecraftAcceleratorMod.LOGGER.error(
				"PCA sophisticated mutation extract mismatch request={} storageId={} slot={} before={} expected={} amount={} extracted={} after={}",
				this.requestId,
				this.expectedStorageId,
				slot,
				describe(before),
				describe(expected),
				amount,
				describe(extracted),
				describe(after)
			);
			throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_extract_failed"));
		}
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA transaction mutation request={} batchSessionId={} phase=REMOVE_INPUTS sourceKey=sophisticated:{}:main_inventory:{} wrapperIdentity={} handlerIdentity={} before={} amount={} returned={} after={} destination=precraft_pool_or_final_grid",
			this.requestId,
			this.boundSessionId,
			this.expectedStorageId,
			slot,
			this.boundWrapperIdentity,
			this.boundHandlerIdentity,
			describe(before),
			amount,
			describe(extracted),
			describe(after)
		);
		this.changed();
		return extracted.copy();
	}

	/**
	 * True only when a simulated insert leaves nothing over.
	 */
	boolean canInsert(ItemStack stack) throws PlanException {
		return this.insert(stack, true).isEmpty();
	}

	/**
	 * Returns the leftover that did not fit, in two passes: first topping up non-empty slots
	 * holding the same item and tags, then filling empty slots. Example: inserting 70 items where
	 * slot 2 holds 40 of them with room for 64 puts 24 there and the other 46 in the first empty
	 * slot.
	 */
	ItemStack insert(ItemStack stack, boolean simulate) throws PlanException {
		// An empty stack returns at once without touching the handler or the menu check.
		if (stack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		IItemHandler handler = this.handler();
		ItemStack remaining = stack.copy();
		for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); ++slot) {
			ItemStack current = handler.getStackInSlot(slot);
			if (current.isEmpty() || !ItemStack.isSameItemSameTags(current, remaining)) continue;
			remaining = handler.insertItem(slot, remaining, simulate);
		}
		for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); ++slot) {
			if (!handler.getStackInSlot(slot).isEmpty()) continue;
			remaining = handler.insertItem(slot, remaining, simulate);
		}
		// Only a real insert persists and broadcasts; simulations leave no trace.
		if (!simulate) {
			this.changed();
			PrecraftAcceleratorMod.LOGGER.info(
				"PCA sophisticated mutation insert request={} storageId={} stack={} remaining={}",
				this.requestId,
				this.expectedStorageId,
				describe(stack),
				describe(remaining)
			);
		}
		return remaining;
	}

	/**
	 * Puts a stack back during rollback: the preferred slot first, then any slot via insert, then
	 * the player's inventory. It never throws, because a failed rebind is caught and logged.
	 */
	void restore(int preferredSlot, ItemStack stack) {
		if (stack.isEmpty()) {
			return;
		}
		try {
			IItemHandler handler = this.handler();
			ItemStack remaining = handler.insertItem(preferredSlot, stack.copy(), false);
			if (!remaining.isEmpty()) {
				remaining = this.insert(remaining, false);
			}
			if (!remaining.isEmpty()) {
				// add gets a copy, so the logged remaining still shows the full leftover if the
				// inventory refuses it.
				boolean accepted = this.player.getInventory().add(remaining.copy());
				if (!accepted) {
					PrecraftAcceleratorMod.LOGGER.error(
						"PCA rollback failed to restore sophisticated stack request={} storageId={} preferredSlot={} stack={} remaining={}",
						this.requestId,
						this.expectedStorageId,
						preferredSlot,
						describe(stack),
						describe(remaining)
					);
				}
			}
			this.changed();
		} catch (PlanException exception) {
			PrecraftAcceleratorMod.LOGGER.error(
				"PCA rollback failed to rebind sophisticated storage request={} storageId={} preferredSlot={} stack={}",
				this.requestId,
				this.expectedStorageId,
				preferredSlot,
				describe(stack),
				exception
			);
		}
	}

	/**
	 * Every operation goes through here, so a closed or switched menu fails all of them, even once
	 * a handler is bound.
	 */
	private IItemHandler handler() throws PlanException {
		if (this.boundHandler != null) {
			if (this.player.containerMenu != this.menu) {
				throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_context_changed"));
			}
			return this.boundHandler;
		}
		if (this.player.containerMenu != this.menu) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_context_changed"));
		}
		Optional<StorageAccess> access = SophisticatedInventorySource.storageAccess(this.menu, false);
		// An unbound lookup must also match the expected storage, or the rebind-failed message is
		// thrown.
		if (access.isEmpty() || !this.isCompatibleStorage(access.get().storageId())) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_rebind_failed"));
		}
		return access.get().handler();
	}

	/**
	 * Matches the exact id, or two menu-scoped tokens whose parts before the last colon agree.
	 * Example: "menuScopedStorageToken:a:1" and "menuScopedStorageToken:a:2" both give
	 * "menuScopedStorageToken:a" and are compatible. A null actual id is never compatible.
	 */
	private boolean isCompatibleStorage(String actualStorageId) {
		if (this.expectedStorageId.equals(actualStorageId)) {
			return true;
		}
		if (this.expectedStorageId.startsWith("menuScopedStorageToken:") && actualStorageId != null && actualStorageId.startsWith("menuScopedStorageToken:")) {
			return SophisticatedInventoryMutationBridge.menuScopedPrefix(this.expectedStorageId).equals(SophisticatedInventoryMutationBridge.menuScopedPrefix(actualStorageId));
		}
		return false;
	}

	private static String menuScopedPrefix(String token) {
		// A token with no colon, or with its only colon at index 0, is returned whole.
		int last = token.lastIndexOf(':');
		// Example: "menuScopedStorageToken:a:7" gives "menuScopedStorageToken:a".
		return last > 0 ? token.substring(0, last) : token;
	}

	/**
	 * Logs the failure code with the bound session state and returns the exception; callers throw
	 * it. All codes share the same player message.
	 */
	private PlanException abort(String failureCode, int slot, ItemStack expected, int amount, ItemStack before, ItemStack simulated, ItemStack after) {
		PrecraftAcceleratorMod.LOGGER.error(
			"PCA sophisticated mutation abort request={} batchSessionId={} failureCode={} expectedStorageIdentity={} boundStorageIdentity={} wrapperIdentity={} handlerIdentity={} slot={} before={} expected={} amount={} simulated={} after={}",
			this.requestId,
			this.boundSessionId,
			failureCode,
			this.expectedStorageId,
			this.boundStorageId,
			this.boundWrapperIdentity,
			this.boundHandlerIdentity,
			slot,
			describe(before),
			describe(expected),
			amount,
			describe(simulated),
			describe(after)
		);
		return new PlanException(Component.translatable("precraft_accelerator.message.sophisticated_extract_failed"));
	}

	/**
	 * Runs after each real change; persistWrapper runs first so the saved state matches what the
	 * menu broadcast shows.
	 */
	private void changed() {
		this.persistWrapper();
		this.player.getInventory().setChanged();
		this.menu.broadcastChanges();
	}

	/**
	 * Persists the wrapper without the extra inventory and menu sync that changed() adds.
	 */
	void persistChanges() {
		this.persistWrapper();
	}

	/**
	 * Falls back to the captured wrapper when nothing is bound. With no wrapper at all nothing is
	 * saved or broadcast. The UUID steps run only when a storage id parses to a UUID; the contents
	 * UUID is set before the saves and the contents are refreshed after them.
	 */
	private void persistWrapper() {
		Object wrapper = this.boundWrapper;
		if (wrapper == null && this.capturedAccess != null) {
			wrapper = this.capturedAccess.wrapper();
		}
		if (wrapper == null) {
			return;
		}
		// Any failure of this reflective call is ignored, as in the other invoke helpers.
		SophisticatedInventoryMutationBridge.invokeBoolean(wrapper, "setPersistent", true);
		UUID uuid = this.storageUuid();
		if (uuid != null) {
			this.stabilizeWrapperContentsUuidBeforeSave(wrapper, uuid);
		}
		this.saveBoundInventory();
		this.saveWrapperUpgradeInventory(wrapper);
		if (uuid != null) {
			this.refreshWrapperContentsAfterSave(wrapper, uuid);
		}
		this.player.getInventory().setChanged();
		this.menu.broadcastChanges();
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA sophisticated saved live wrapper inventories without whole-storage rewrite request={} wrapperIdentity={} handlerFingerprint={}",
			this.requestId,
			System.identityHashCode(wrapper),
			this.boundHandler == null ? "unbound" : SophisticatedInventorySource.fingerprint(this.boundHandler)
		);
	}

	/**
	 * Sets the wrapper's contents UUID, then writes the same UUID into the wrapper's stack under
	 * "contentsUuid" and into the matching player stack. Any failure is only logged as a warning;
	 * if setContentsUuid fails, no stack tag is written.
	 */
	private void stabilizeWrapperContentsUuidBeforeSave(Object wrapper, UUID uuid) {
		try {
			Method setContentsUuid = wrapper.getClass().getMethod("setContentsUuid", UUID.class);
			setContentsUuid.invoke(wrapper, uuid);
			ItemStack wrapperStack = this.wrapperStack(wrapper);
			if (!wrapperStack.isEmpty()) {
				wrapperStack.getOrCreateTag().putUUID("contentsUuid", uuid);
				this.syncOpenedBackpackStack(wrapperStack, uuid);
			}
			PrecraftAcceleratorMod.LOGGER.info(
				"PCA sophisticated stabilized open wrapper contents UUID before save request={} storageUuid={} wrapperIdentity={}",
				this.requestId,
				uuid,
				System.identityHashCode(wrapper)
			);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			PrecraftAcceleratorMod.LOGGER.warn(
				"PCA sophisticated failed to stabilize open wrapper contents UUID before save request={} storageUuid={} wrapperIdentity={}",
				this.requestId,
				uuid,
				System.identityHashCode(wrapper),
				exception
			);
		}
	}

	/**
	 * Does nothing while unbound, even when persistWrapper used the captured wrapper.
	 */
	private void saveBoundInventory() {
		if (this.boundHandler == null) {
			return;
		}
		SophisticatedInventoryMutationBridge.invokeNoArg(this.boundHandler, "saveInventory");
	}

	/**
	 * Saves the inventory of whatever getUpgradeHandler returns, if it is not null.
	 */
	private void saveWrapperUpgradeInventory(Object wrapper) {
		if (wrapper == null) {
			return;
		}
		SophisticatedInventoryMutationBridge.invokeNoArgOnNoArgResult(wrapper, "getUpgradeHandler", "saveInventory");
	}

	/**
	 * Runs after the saves so the open wrapper reads the freshly saved contents; a failure is only
	 * logged.
	 */
	private void refreshWrapperContentsAfterSave(Object wrapper, UUID uuid) {
		try {
			Method onContentsNbtUpdated = wrapper.getClass().getMethod("onContentsNbtUpdated");
			onContentsNbtUpdated.invoke(wrapper);
			PrecraftAcceleratorMod.LOGGER.info(
				"PCA sophisticated refreshed open wrapper contents after handler save request={} storageUuid={} wrapperIdentity={}",
				this.requestId,
				uuid,
				System.identityHashCode(wrapper)
			);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			PrecraftAcceleratorMod.LOGGER.warn(
				"PCA sophisticated failed to refresh open wrapper contents after handler save request={} storageUuid={} wrapperIdentity={}",
				this.requestId,
				uuid,
				System.identityHashCode(wrapper),
				exception
			);
		}
	}

	/**
	 * Nothing to do when the player carries the wrapper's own stack, which already holds the UUID.
	 * Otherwise checks the selected item first, then the main inventory. Only the first match is
	 * updated.
	 */
	private void syncOpenedBackpackStack(ItemStack wrapperStack, UUID uuid) {
		if (wrapperStack.isEmpty()) {
			return;
		}
		for (int slot = 0; slot < this.player.getInventory().getContainerSize(); slot++) {
			if (this.player.getInventory().getItem(slot) == wrapperStack) {
				return;
			}
		}
		boolean synced = SophisticatedInventoryMutationBridge.syncStackUuid(this.player.getInventory().getSelected(), wrapperStack, uuid);
		if (!synced) {
			for (ItemStack stack : this.player.getInventory().items) {
				if (!SophisticatedInventoryMutationBridge.syncStackUuid(stack, wrapperStack, uuid)) continue;
				synced = true;
				break;
			}
		}
		if (synced) {
			this.player.getInventory().setChanged();
			this.menu.broadcastChanges();
			PrecraftAcceleratorMod.LOGGER.info(
				"PCA sophisticated synchronized opened backpack item UUID request={} storageUuid={}",
				this.requestId,
				uuid
			);
		}
	}

	/**
	 * A getBackpack result that is null or not an ItemStack gives EMPTY, which makes the caller
	 * skip the tag writes.
	 */
	private ItemStack wrapperStack(Object wrapper) throws ReflectiveOperationException {
		Method getBackpack = wrapper.getClass().getMethod("getBackpack");
		Object value = getBackpack.invoke(wrapper);
		return value instanceof ItemStack stack ? stack : ItemStack.EMPTY;
	}

	/**
	 * Writes the UUID into the candidate's tag only if it is the same item as the reference and
	 * has the same slot counts.
	 */
	private static boolean syncStackUuid(ItemStack candidate, ItemStack reference, UUID uuid) {
		if (candidate.isEmpty() || reference.isEmpty() || !candidate.is(reference.getItem())) {
			return false;
		}
		if (!SophisticatedInventoryMutationBridge.sameBackpackShape(candidate, reference)) {
			return false;
		}
		candidate.getOrCreateTag().putUUID("contentsUuid", uuid);
		return true;
	}

	/**
	 * A stack without a tag counts as -1, so two untagged stacks match; a missing key in a present
	 * tag reads as 0. Example: tags with inventorySlots 27 and no upgradeSlots on both sides give
	 * 27 == 27 and 0 == 0, so they match.
	 */
	private static boolean sameBackpackShape(ItemStack candidate, ItemStack reference) {
		int candidateInventorySlots = candidate.getTag() == null ? -1 : candidate.getTag().getInt("inventorySlots");
		int referenceInventorySlots = reference.getTag() == null ? -1 : reference.getTag().getInt("inventorySlots");
		int candidateUpgradeSlots = candidate.getTag() == null ? -1 : candidate.getTag().getInt("upgradeSlots");
		int referenceUpgradeSlots = reference.getTag() == null ? -1 : reference.getTag().getInt("upgradeSlots");
		return candidateInventorySlots == referenceInventorySlots && candidateUpgradeSlots == referenceUpgradeSlots;
	}

	/**
	 * The bound storage id is tried first, then the expected one; null when neither yields a UUID.
	 */
	private UUID storageUuid() {
		UUID uuid = SophisticatedInventoryMutationBridge.parseUuid(this.boundStorageId);
		if (uuid != null) {
			return uuid;
		}
		return SophisticatedInventoryMutationBridge.parseUuid(this.expectedStorageId);
	}

	/**
	 * Tries the whole string, then the 36 characters after each colon in turn, returning the first
	 * that parses. Example: a 41-character "kind:" plus a UUID has its colon at 4; 4 + 37 = 41
	 * fits, so characters 5 to 40 are tried.
	 */
	private static UUID parseUuid(String value) {
		if (value == null) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			int start = value.indexOf(':');
			while (start >= 0 && start + 37 <= value.length()) {
				String candidate = value.substring(start + 1, Math.min(start + 37, value.length()));
				try {
					return UUID.fromString(candidate);
				} catch (IllegalArgumentException ignoredCandidate) {
					start = value.indexOf(':', start + 1);
				}
			}
			return null;
		}
	}

	/**
	 * getMethod finds only public methods with an exact primitive boolean parameter; any failure
	 * is silently ignored.
	 */
	private static void invokeBoolean(Object target, String methodName, boolean value) {
		try {
			Method method = target.getClass().getMethod(methodName, boolean.class);
			method.invoke(target, value);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	/**
	 * A null getter result or any reflective failure leaves the step undone without notice.
	 */
	private static void invokeNoArgOnNoArgResult(Object target, String getterName, String methodName) {
		try {
			Method getter = target.getClass().getMethod(getterName);
			Object value = getter.invoke(target);
			if (value == null) {
				return;
			}
			SophisticatedInventoryMutationBridge.invokeNoArg(value, methodName);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	/**
	 * Silently does nothing when the target has no public no-argument method of that name or the
	 * call throws.
	 */
	private static void invokeNoArg(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			method.invoke(target);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	/**
	 * Formats a stack as its description id, "x" and count, or "empty".
	 */
	private static String describe(ItemStack stack) {
		return stack.isEmpty() ? "empty" : stack.getDescriptionId() + "x" + stack.getCount();
	}
}
