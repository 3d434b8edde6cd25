// Stand-in for Minecraft 1.20.4's NbtIo: gzip-compressed NBT files in the game's binary format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** A missing file is an IOException, as in the game. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream file = Files.newInputStream(path);
                DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(file)))) {
            byte type = input.readByte();
            if (type != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            input.readUTF();
            // The accounter is ignored here; the game charges each byte read against its quota and
            // throws once it is exceeded.
            return CompoundTag.read(input, 0);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        try (OutputStream file = Files.newOutputStream(path);
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(file)))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            tag.write(output);
        }
    }
}
