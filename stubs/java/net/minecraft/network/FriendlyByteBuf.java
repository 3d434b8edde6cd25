// Stand-in for Minecraft 1.20.4's FriendlyByteBuf: a byte buffer with the game's encodings
// (var-ints, UUIDs as two longs, UTF-8 strings with a var-int length and a character limit).
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readerIndex;

    public FriendlyByteBuf() {
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        // The game's FriendlyByteBuf has no such constructor and wraps a netty ByteBuf; here the
        // first write makes later reads see only newly written bytes, so these are lost.
        this.readable = bytes.clone();
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    public FriendlyByteBuf writeByte(int value) {
        written.write(value);
        readable = null;
        return this;
    }

    public byte readByte() {
        if (readable == null) {
            readable = written.toByteArray();
        }
        if (readerIndex >= readable.length) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + readable.length + ")");
        }
        return readable[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift) & 0xFF);
        }
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | readByte() & 0xFF;
        }
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << position++ * 7;
            if (position > 5) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        return writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            // The game throws netty's EncoderException here and DecoderException for the readUtf
            // limits, with the same messages.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
        readable = null;
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = readByte();
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString(), 32767);
    }

    public ResourceLocation readResourceLocation() {
        return new ResourceLocation(readUtf(32767));
    }

    @Override
    public String toString() {
        return Arrays.toString(toByteArray());
    }
}
