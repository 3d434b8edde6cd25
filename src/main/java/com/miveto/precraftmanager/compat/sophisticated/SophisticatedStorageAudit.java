/*
 * Reads the backpack storage data file in the world's data folder, turns each stored entry into a
 * StorageRecord of text fingerprints, and links those entries to backpack items the given player
 * holds through the contents UUID. audit is the base step that the other public entry points
 * (except the log methods) run: compareAndSave audits, captures the open menu's live state, forces
 * a server save and audits again so disk and memory can be compared. preview, previewCurrent,
 * candidates and suggestedUuids score records by item evidence into ranked Candidates and an
 * action string, and write nothing. The log methods print those results through the mod logger,
 * and the nested records carry them between calls.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class SophisticatedStorageAudit {
    /**
     * Fixed set of storage UUIDs that get flagged as watched in every record, add 10 to a
     * candidate's confidence, are always logged by logAudit, and are the only suggestions returned
     * when the audit fails.
     */
    private static final List<UUID> WATCHED_UUIDS = List.of(
        UUID.fromString("3492c73a-c0ee-46f7-b6bd-c94b3c292e49"),
        UUID.fromString("1c945d47-6d59-469d-8792-4f32beef13e1"),
        UUID.fromString("2abcaace-0ee8-42e6-a505-6d625dcd3b80"),
        UUID.fromString("dd0af525-0636-4828-944f-1e3602abc4cb"),
        UUID.fromString("e1d9de52-9a64-49bb-9a73-89b8126d9b59"),
        UUID.fromString("a978ac1b-da74-449b-9dfc-d52c7990e7bf"),
        UUID.fromString("c27e57f0-1e2c-41d4-b655-c62dfb669066"),
        UUID.fromString("8f7e0228-ce9d-480c-bac7-fb0bc2e2a6e7"),
        UUID.fromString("a892a8be-768a-441c-8ac2-26bde15b4e91")
    );

    private SophisticatedStorageAudit() {
    }

    /**
     * Reads the whole file on each call with an unlimited NBT heap allowance, so every entry point
     * pays one full read per audit and compareAndSave pays two. File size and modification time
     * are taken before the read, describing the file as it was when parsing began.
     */
    public static AuditResult audit(MinecraftServer server, ServerPlayer player) throws IOException {
        Path storageFile = storageFile(server);
        DiskFileState fileState = fileState(storageFile);
        // An unreadable or absent file makes this throw IOException, which propagates to the
        // caller.
        CompoundTag root = NbtIo.readCompressed(storageFile, NbtAccounter.unlimitedHeap());
        // NBT getters return empty defaults for missing keys, so a file without these keys yields
        // zero records rather than an error.
        ListTag entries = root.getCompound("data").getList("backpackContents", Tag.TAG_COMPOUND);
        // Player references are collected once here and then filtered per entry by referencesFor.
        List<BackpackReference> references = currentBackpackReferences(player);
        List<StorageRecord> records = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            UUID uuid = uuidFromIntArray(entry.getIntArray("uuid")).orElse(null);
            // Entries without a four-int uuid are skipped, but i still advances, so
            // StorageRecord.index is the position in the raw list, not in records.
            if (uuid == null) {
                continue;
            }

            CompoundTag contents = entry.getCompound("contents");
            Fingerprint inventory = inventoryFingerprint(contents.getCompound("inventory"));
            Fingerprint upgrades = inventoryFingerprint(contents.getCompound("upgradeInventory"));
            // The craft matrix is read from the upgrade inventory, inside each upgrade item's
            // nested crafting inventory tag.
            Fingerprint craftMatrix = craftMatrixFingerprint(contents.getCompound("upgradeInventory"));
            boolean watched = WATCHED_UUIDS.contains(uuid);
            // A storage counts as empty only when all three fingerprints have zero entries; an
            // inventory with no items but an installed upgrade is not empty.
            boolean empty = inventory.nonEmptySlots() == 0 && upgrades.nonEmptySlots() == 0 && craftMatrix.nonEmptySlots() == 0;
            boolean containsTargetItems = containsTargetItems(inventory.text(), upgrades.text(), craftMatrix.text());
            records.add(new StorageRecord(
                i,
                uuid,
                inventory.slots(),
                inventory.text(),
                upgrades.slots(),
                upgrades.text(),
                craftMatrix.text(),
                versionFields(contents),
                referencesFor(uuid, references),
                watched,
                empty,
                containsTargetItems
            ));
        }

        return new AuditResult(storageFile, fileState, records, references);
    }

    /**
     * Order matters: the first audit and the live menu state are captured before the save, and the
     * second audit after it, so the status can show whether saving brought the disk in line with
     * the in-memory handler.
     */
    public static CompareResult compareAndSave(MinecraftServer server, ServerPlayer player, AbstractContainerMenu menu) throws IOException {
        AuditResult before = audit(server, player);
        LiveState liveBefore = liveState(player, menu);
        server.saveEverything(false, true, false);
        AuditResult after = audit(server, player);
        // Both lookups use the live UUID, so a storage that first appears on disk after the save
        // gives beforeRecord empty and the status ORPHANED_STORAGE_REFERENCE.
        Optional<StorageRecord> beforeRecord = liveBefore.uuid().flatMap(before::record);
        Optional<StorageRecord> afterRecord = liveBefore.uuid().flatMap(after::record);
        String status = compareStatus(liveBefore, beforeRecord, afterRecord);
        return new CompareResult(before, liveBefore, after, beforeRecord.orElse(null), afterRecord.orElse(null), status);
    }

    public static RecoveryPreview preview(MinecraftServer server, ServerPlayer player, UUID oldUuid) throws IOException {
        AuditResult audit = audit(server, player);
        Optional<StorageRecord> oldRecord = audit.record(oldUuid);
        // The current storage is the open menu's storage id, falling back to the first carried
        // backpack reference; references are built inventory, then armor, then offhand, then
        // carried, so the lowest inventory slot wins.
        Optional<StorageRecord> currentRecord = currentStorageUuid(player.containerMenu)
            .flatMap(audit::record)
            .or(() -> audit.references().stream().findFirst().flatMap(reference -> audit.record(reference.uuid())));
        List<Candidate> candidates = candidates(audit);
        String action;
        // Checks run in order and the first match decides; for example, a found old record with an
        // empty current storage yields REFERENCE_RESTORE_POSSIBLE_IN_RECOVERY_TEST_ONLY. The
        // action is only a label, and nothing is restored or merged here.
        if (oldRecord.isEmpty()) {
            action = "OLD_UUID_NOT_FOUND";
        } else if (currentRecord.isEmpty()) {
            action = "NO_CURRENT_BACKPACK_REFERENCE";
        } else if (currentRecord.get().empty()) {
            action = "REFERENCE_RESTORE_POSSIBLE_IN_RECOVERY_TEST_ONLY";
        } else {
            action = "MERGE_REQUIRED_PREVIEW_ONLY";
        }
        return new RecoveryPreview(audit.storageFile(), oldRecord.orElse(null), currentRecord.orElse(null), audit.references(), candidates, action);
    }

    /**
     * Uses the current storage UUID as the old UUID, so preview looks up the same storage for both
     * roles when it is found.
     */
    public static RecoveryPreview previewCurrent(MinecraftServer server, ServerPlayer player) throws IOException {
        Optional<UUID> currentUuid = currentStorageUuid(player.containerMenu)
            .or(() -> currentBackpackReferences(player).stream().findFirst().map(BackpackReference::uuid));
        // When no UUID is found an audit still runs here so the caller gets the references and
        // candidates; otherwise preview performs its own audit.
        if (currentUuid.isEmpty()) {
            AuditResult audit = audit(server, player);
            return new RecoveryPreview(audit.storageFile(), null, null, audit.references(), candidates(audit), "NO_CURRENT_BACKPACK_REFERENCE");
        }
        return preview(server, player, currentUuid.get());
    }

    public static List<Candidate> candidates(MinecraftServer server, ServerPlayer player) throws IOException {
        return candidates(audit(server, player));
    }

    /**
     * Builds tab-completion style suggestions in priority order: open menu storage, carried
     * references, the top 12 candidates, then watched UUIDs. distinct keeps the first occurrence
     * of each, preserving that order.
     */
    public static List<String> suggestedUuids(MinecraftServer server, ServerPlayer player) {
        try {
            AuditResult audit = audit(server, player);
            List<String> values = new ArrayList<>();
            currentStorageUuid(player.containerMenu).ifPresent(uuid -> values.add(uuid.toString()));
            audit.references().forEach(reference -> values.add(reference.uuid().toString()));
            candidates(audit).stream().limit(12).forEach(candidate -> values.add(candidate.uuid().toString()));
            WATCHED_UUIDS.forEach(uuid -> values.add(uuid.toString()));
            return values.stream().distinct().toList();
        } catch (IOException exception) {
            // An IOException from the audit falls back to the watched UUIDs alone.
            return WATCHED_UUIDS.stream().map(UUID::toString).toList();
        }
    }

    /**
     * Logs one summary line, one line per carried backpack reference, then one line per record
     * that passes the filter below.
     */
    public static void logAudit(AuditResult result) {
        PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated storage audit summary source=disk file={} size={} modified={} storages={} currentOnlinePlayerReferences={} watchedMatches={}",
            result.storageFile(),
            result.fileState().size(),
            result.fileState().lastModified(),
            result.records().size(),
            result.references().size(),
            result.records().stream().filter(StorageRecord::watched).count());

        for (BackpackReference reference : result.references()) {
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated backpack reference source=currentOnlinePlayer location={} armorMeaning={} item={} count={} uuid={} nbtHash={} nbtKeys={}",
                reference.location(),
                reference.armorMeaning(),
                reference.itemId(),
                reference.count(),
                reference.uuid(),
                reference.nbtHash(),
                reference.nbtKeys());
        }

        for (StorageRecord record : result.records()) {
            // Records that are not watched, not referenced and hold no target items are skipped,
            // so unrelated storages stay out of the log.
            if (!record.watched() && record.references().isEmpty() && !record.containsTargetItems()) {
                continue;
            }

            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated storage audit layer=disk uuid={} index={} referencedBy={} empty={} targetItems={} inventorySlots={} inventory={} upgradeSlots={} upgrades={} craftMatrix={} versionFields={}",
                record.uuid(),
                record.index(),
                record.referenceLocations(),
                record.empty(),
                record.containsTargetItems(),
                record.inventorySlots(),
                record.inventoryFingerprint(),
                record.upgradeSlots(),
                record.upgradeFingerprint(),
                record.craftMatrixFingerprint(),
                record.versionFields());
        }
    }

    public static void logCompare(CompareResult result) {
        PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated storage compare status={} beforeFile(size={}, modified={}) afterFile(size={}, modified={}) liveUuid={} liveHandler={} liveFingerprint={} liveUpgradeStatus={} liveUpgradeFingerprint={} itemRefs={}",
            result.status(),
            result.before().fileState().size(),
            result.before().fileState().lastModified(),
            result.after().fileState().size(),
            result.after().fileState().lastModified(),
            result.live().uuid().map(UUID::toString).orElse("none"),
            result.live().handlerClass(),
            result.live().inventoryFingerprint(),
            result.live().upgradeStatus(),
            result.live().upgradeFingerprint(),
            result.live().references().stream().map(BackpackReference::location).toList());
        // This second line prints the records' generated toString, which includes every component,
        // with each reference's full NBT text.
        PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated storage compare diskBefore={} diskAfter={} live={}", result.beforeRecord(), result.afterRecord(), result.live());
    }

    public static void logCandidates(List<Candidate> candidates) {
        // Only the first 12 are logged, matching the cap in suggestedUuids; candidates() returns
        // them sorted by descending confidence.
        for (Candidate candidate : candidates.stream().limit(12).toList()) {
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated recovery candidate uuid={} confidence={} evidence={} conflicts={} recommendedAction={}",
                candidate.uuid(),
                candidate.confidence(),
                candidate.evidence(),
                candidate.conflicts(),
                candidate.recommendedAction());
        }
    }

    /**
     * Candidates with zero confidence are dropped; the rest sort by confidence descending with
     * ties broken by UUID string, so the order is stable between calls.
     */
    private static List<Candidate> candidates(AuditResult audit) {
        return audit.records().stream()
            .map(record -> candidate(record, audit.references()))
            .filter(candidate -> candidate.confidence() > 0)
            .sorted(Comparator.comparingInt(Candidate::confidence).reversed().thenComparing(candidate -> candidate.uuid().toString()))
            .toList();
    }

    /**
     * Sums fixed weights; the maximum is 10+25+20+15+10+10+15 = 105. Example: a non-empty,
     * unwatched, unreferenced record with a crafting upgrade and oak logs scores 10+25+20 = 55
     * and, because it holds target items, also gets orphan_candidate. Matching is by substring on
     * the fingerprint text, so any id that begins with a checked id also counts.
     */
    private static Candidate candidate(StorageRecord record, List<BackpackReference> references) {
        int confidence = 0;
        List<String> evidence = new ArrayList<>();
        List<String> conflicts = new ArrayList<>();
        if (!record.empty()) {
            confidence += 10;
            evidence.add("non_empty_storage");
        } else {
            conflicts.add("empty_storage");
        }
        if (record.upgradeFingerprint().contains("sophisticatedbackpacks:crafting_upgrade")) {
            confidence += 25;
            evidence.add("has_crafting_upgrade");
        } else {
            conflicts.add("missing_crafting_upgrade");
        }
        if (record.inventoryFingerprint().contains("minecraft:oak_log") || record.inventoryFingerprint().contains("minecraft:coal")) {
            confidence += 20;
            evidence.add("contains_runtime_target_items");
        }
        if (record.inventoryFingerprint().contains("minecraft:oak_planks") || record.inventoryFingerprint().contains("minecraft:stick")) {
            confidence += 15;
            evidence.add("contains_precraft_result_items");
        }
        if (record.craftMatrixFingerprint().contains("minecraft:coal") || record.craftMatrixFingerprint().contains("minecraft:stick")) {
            confidence += 10;
            evidence.add("has_craft_matrix_history");
        }
        if (WATCHED_UUIDS.contains(record.uuid())) {
            confidence += 10;
            evidence.add("watched_uuid");
        }
        if (!record.references().isEmpty()) {
            confidence += 15;
            evidence.add("currently_referenced:" + record.referenceLocations());
        }
        // When called from candidates(audit), record.references() came from the same reference
        // list, so this is true exactly when the record is referenced.
        boolean referencedElsewhere = references.stream().anyMatch(reference -> reference.uuid().equals(record.uuid()));
        if (!referencedElsewhere && record.containsTargetItems()) {
            evidence.add("orphan_candidate");
        }
        // The action depends only on emptiness, never on the score.
        String action = record.empty() ? "DO_NOT_RESTORE_EMPTY" : "PREVIEW_ONLY_USE_RECOVERY_TEST_WORLD";
        return new Candidate(record.uuid(), confidence, evidence, conflicts, action);
    }

    /**
     * The handler class and fingerprint fall back to "none" and "empty" when no storage access is
     * found; compareStatus compares against that literal "empty".
     */
    private static LiveState liveState(ServerPlayer player, AbstractContainerMenu menu) {
        Optional<SophisticatedInventorySource.StorageAccess> access = SophisticatedInventorySource.storageAccess(menu, true);
        Optional<UUID> uuid = access.flatMap(value -> parseUuid(value.storageId()));
        Object craftingContainer = SophisticatedBackpacksCompat.getCraftingContainer(menu, true).orElse(null);
        SophisticatedBackpacksCompat.UpgradePresence upgradePresence = SophisticatedBackpacksCompat.upgradePresence(menu, craftingContainer, true);
        // With a live UUID only references to that storage are kept; without one every carried
        // backpack reference is kept.
        List<BackpackReference> references = currentBackpackReferences(player).stream()
            .filter(reference -> uuid.isEmpty() || reference.uuid().equals(uuid.get()))
            .toList();
        return new LiveState(
            uuid,
            access.map(value -> value.handler().getClass().getName()).orElse("none"),
            access.map(value -> SophisticatedInventorySource.fingerprint(value.handler())).orElse("empty"),
            upgradePresence.status(),
            upgradePresence.upgradeFingerprint(),
            references
        );
    }

    private static Optional<UUID> currentStorageUuid(AbstractContainerMenu menu) {
        // Storage ids that are not valid UUID strings give an empty result.
        return SophisticatedInventorySource.storageAccess(menu, false).flatMap(value -> parseUuid(value.storageId()));
    }

    /**
     * The first matching rule wins. Example: if the disk record was empty before the save but the
     * live fingerprint is not "empty", the result is DISK_MEMORY_MISMATCH even when the after-save
     * record matches memory.
     */
    private static String compareStatus(LiveState live, Optional<StorageRecord> beforeRecord, Optional<StorageRecord> afterRecord) {
        if (live.uuid().isEmpty()) {
            return "NO_LIVE_UUID";
        }
        if (beforeRecord.isEmpty() || afterRecord.isEmpty()) {
            return "ORPHANED_STORAGE_REFERENCE";
        }
        if (beforeRecord.get().empty() && !"empty".equals(live.inventoryFingerprint())) {
            return "DISK_MEMORY_MISMATCH";
        }
        if (afterRecord.get().empty() && !"empty".equals(live.inventoryFingerprint())) {
            return "DISK_MEMORY_MISMATCH_AFTER_SAVE";
        }
        if ("STALE_CRAFTING_CONTAINER".equals(live.upgradeStatus())) {
            return "STALE_CRAFTING_CONTAINER";
        }
        return "PERSISTENCE_COMPARE_RECORDED";
    }

    /**
     * A wider net than candidate scoring: torches count here, and so does any installed crafting
     * upgrade, even in an otherwise empty backpack.
     */
    private static boolean containsTargetItems(String inventory, String upgrades, String craftMatrix) {
        return inventory.contains("minecraft:oak_log")
            || inventory.contains("minecraft:coal")
            || inventory.contains("minecraft:oak_planks")
            || inventory.contains("minecraft:stick")
            || inventory.contains("minecraft:torch")
            || upgrades.contains("sophisticatedbackpacks:crafting_upgrade")
            || craftMatrix.contains("minecraft:coal")
            || craftMatrix.contains("minecraft:stick");
    }

    private static Path storageFile(MinecraftServer server) {
        // Resolves to data/sophisticatedbackpacks.dat under the world root folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("sophisticatedbackpacks.dat");
    }

    /**
     * An absent file is reported as size -1 and the epoch instant instead of throwing here.
     */
    private static DiskFileState fileState(Path path) throws IOException {
        return new DiskFileState(
            path,
            Files.exists(path) ? Files.size(path) : -1L,
            Files.exists(path) ? Files.getLastModifiedTime(path).toInstant() : Instant.EPOCH
        );
    }

    /**
     * Location strings such as "inventory:5" or "armor:2" record where each backpack was found;
     * the list order is the scan order.
     */
    private static List<BackpackReference> currentBackpackReferences(ServerPlayer player) {
        List<BackpackReference> references = new ArrayList<>();
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            addReference(references, "inventory:" + i, "none", player.getInventory().items.get(i));
        }
        for (int i = 0; i < player.getInventory().armor.size(); i++) {
            addReference(references, "armor:" + i, armorMeaning(i), player.getInventory().armor.get(i));
        }
        for (int i = 0; i < player.getInventory().offhand.size(); i++) {
            addReference(references, "offhand:" + i, "none", player.getInventory().offhand.get(i));
        }
        // The stack held on the cursor of the open container menu, so a backpack being moved is
        // still found.
        addReference(references, "carried", "menu carried stack", player.containerMenu.getCarried());
        return references;
    }

    /**
     * Maps the vanilla armor list order, feet first and head last; other indexes get a generic
     * label.
     */
    private static String armorMeaning(int index) {
        return switch (index) {
            case 0 -> "vanilla armor list index 0: feet";
            case 1 -> "vanilla armor list index 1: legs";
            case 2 -> "vanilla armor list index 2: chest";
            case 3 -> "vanilla armor list index 3: head";
            default -> "unknown armor index";
        };
    }

    private static void addReference(List<BackpackReference> references, String location, String armorMeaning, ItemStack stack) {
        // Only non-empty stacks with a tag whose description id contains the mod namespace are
        // considered; stacks without a four-int contentsUuid are then dropped silently.
        if (stack.isEmpty() || stack.getTag() == null || !stack.getDescriptionId().contains("sophisticatedbackpacks")) {
            return;
        }
        Optional<UUID> uuid = uuidFromIntArray(stack.getTag().getIntArray("contentsUuid"));
        uuid.ifPresent(value -> references.add(new BackpackReference(
            location,
            armorMeaning,
            value,
            stack.getDescriptionId(),
            stack.getCount(),
            hash(stack.getTag().toString()),
            stack.getTag().getAllKeys().stream().sorted().collect(Collectors.joining(",")),
            stack.getTag().toString()
        )));
    }

    private static List<BackpackReference> referencesFor(UUID uuid, List<BackpackReference> references) {
        return references.stream().filter(reference -> reference.uuid().equals(uuid)).toList();
    }

    /**
     * The count is the number of entries in the Items list, not a sum of item counts. Example: two
     * entries give count 2 and text "[slot0:minecraft:oak_logx12, slot5:minecraft:coalx3]".
     */
    private static Fingerprint inventoryFingerprint(CompoundTag inventory) {
        ListTag items = inventory.getList("Items", Tag.TAG_COMPOUND);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            parts.add(itemSummary(item));
        }
        return new Fingerprint(items.size(), parts.isEmpty() ? "[]" : "[" + String.join(", ", parts) + "]");
    }

    /**
     * The count is the total number of matrix entries across every upgrade, each prefixed by its
     * upgrade slot, as in "upgradeSlot1/slot0:minecraft:coalx1".
     */
    private static Fingerprint craftMatrixFingerprint(CompoundTag upgradeInventory) {
        ListTag upgrades = upgradeInventory.getList("Items", Tag.TAG_COMPOUND);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < upgrades.size(); i++) {
            CompoundTag upgrade = upgrades.getCompound(i);
            ListTag matrix = upgrade.getCompound("tag").getCompound("craftingInventory").getList("Items", Tag.TAG_COMPOUND);
            for (int matrixIndex = 0; matrixIndex < matrix.size(); matrixIndex++) {
                parts.add("upgradeSlot" + upgrade.getByte("Slot") + "/" + itemSummary(matrix.getCompound(matrixIndex)));
            }
        }
        return new Fingerprint(parts.size(), parts.isEmpty() ? "[]" : "[" + String.join(", ", parts) + "]");
    }

    private static String itemSummary(CompoundTag item) {
        // realCount, an int, is preferred when present, since the byte Count cannot hold large
        // stacks; with realCount 300 the summary ends in "x300". A missing Count reads as 0.
        String count = item.contains("realCount") ? String.valueOf(item.getInt("realCount")) : String.valueOf(item.getByte("Count"));
        return "slot" + item.getByte("Slot") + ":" + item.getString("id") + "x" + count;
    }

    /**
     * Collects keys whose lowercase form contains "version" or "data", printed as key=tag text;
     * with none it returns "none".
     */
    private static String versionFields(CompoundTag contents) {
        List<String> fields = new ArrayList<>();
        for (String key : contents.getAllKeys()) {
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.contains("version") || lower.contains("data")) {
                fields.add(key + "=" + contents.get(key));
            }
        }
        return fields.isEmpty() ? "none" : String.join(",", fields);
    }

    // Decodes the four-int NBT form of a UUID (most significant bits first).
    private static Optional<UUID> uuidFromIntArray(int[] values) {
        if (values.length != 4) {
            return Optional.empty();
        }
        // Masking the low int stops sign extension: for values[1] = -1 the mask gives 0xFFFFFFFFL,
        // while an unmasked cast would also set the upper 32 bits and wipe the high word.
        long msb = ((long) values[0] << 32) | (values[1] & 0xFFFFFFFFL);
        long lsb = ((long) values[2] << 32) | (values[3] & 0xFFFFFFFFL);
        return Optional.of(new UUID(msb, lsb));
    }

    /**
     * Turns a malformed string into an empty Optional instead of an exception.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 text, or a fixed marker if the
     * algorithm is unavailable.
     */
    private static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            return "sha256-unavailable";
        }
    }

    /**
     * slots() returns the same value as nonEmptySlots, the number of list entries that were
     * summarised.
     */
    private record Fingerprint(int nonEmptySlots, String text) {
        int slots() {
            return nonEmptySlots;
        }
    }

    /**
     * size is -1 and lastModified is the epoch when the file did not exist at capture time.
     */
    public record DiskFileState(Path path, long size, Instant lastModified) {
    }

    /**
     * nbt holds the full tag text, and nbtHash its SHA-256, so two backpacks can be told apart in
     * logs without printing the whole tag.
     */
    public record BackpackReference(String location, String armorMeaning, UUID uuid, String itemId, int count, String nbtHash, String nbtKeys, String nbt) {
    }

    /**
     * index is the position in the raw backpackContents list; references holds only the carried
     * items pointing at this uuid.
     */
    public record StorageRecord(
        int index,
        UUID uuid,
        int inventorySlots,
        String inventoryFingerprint,
        int upgradeSlots,
        String upgradeFingerprint,
        String craftMatrixFingerprint,
        String versionFields,
        List<BackpackReference> references,
        boolean watched,
        boolean empty,
        boolean containsTargetItems
    ) {
        /**
         * Yields "none" or a comma-joined list of locations such as "inventory:3,carried".
         */
        public String referenceLocations() {
            if (references.isEmpty()) {
                return "none";
            }
            return references.stream().map(BackpackReference::location).collect(Collectors.joining(","));
        }
    }

    public record AuditResult(Path storageFile, DiskFileState fileState, List<StorageRecord> records, List<BackpackReference> references) {
        /**
         * Returns the first record with this UUID, so if the file repeats a UUID, later entries
         * are never returned.
         */
        public Optional<StorageRecord> record(UUID uuid) {
            return records.stream().filter(record -> record.uuid().equals(uuid)).findFirst();
        }
    }

    public record LiveState(Optional<UUID> uuid, String handlerClass, String inventoryFingerprint, String upgradeStatus, String upgradeFingerprint, List<BackpackReference> references) {
    }

    /**
     * beforeRecord and afterRecord are null when the live UUID is absent or not found in that
     * audit.
     */
    public record CompareResult(AuditResult before, LiveState live, AuditResult after, StorageRecord beforeRecord, StorageRecord afterRecord, String status) {
    }

    public record Candidate(UUID uuid, int confidence, List<String> evidence, List<String> conflicts, String recommendedAction) {
    }

    /**
     * oldRecord and currentRecord may be null; action is one of the labels chosen in preview or
     * previewCurrent.
     */
    public record RecoveryPreview(
        Path storageFile,
        StorageRecord oldRecord,
        StorageRecord currentRecord,
        List<BackpackReference> references,
        List<Candidate> candidates,
        String action
    ) {
    }
}
