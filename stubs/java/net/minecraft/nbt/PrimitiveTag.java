// Stand-in for Minecraft 1.20.4's value tags (byte, short, int, long, float, double, string, arrays).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class PrimitiveTag implements Tag {
    private final byte type;
    final Object value;

    PrimitiveTag(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public byte getId() {
        return type;
    }

    @Override
    public Tag copy() {
        if (value instanceof int[] ints) {
            return new PrimitiveTag(type, ints.clone());
        }
        if (value instanceof byte[] bytes) {
            return new PrimitiveTag(type, bytes.clone());
        }
        return value instanceof long[] longs ? new PrimitiveTag(type, longs.clone()) : this;
    }

    Number number() {
        return value instanceof Number number ? number : 0;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (type) {
            case TAG_BYTE -> output.writeByte((Byte) value);
            case TAG_SHORT -> output.writeShort((Short) value);
            case TAG_INT -> output.writeInt((Integer) value);
            case TAG_LONG -> output.writeLong((Long) value);
            case TAG_FLOAT -> output.writeFloat((Float) value);
            case TAG_DOUBLE -> output.writeDouble((Double) value);
            case TAG_STRING -> output.writeUTF((String) value);
            case TAG_BYTE_ARRAY -> {
                byte[] bytes = (byte[]) value;
                output.writeInt(bytes.length);
                output.write(bytes);
            }
            case TAG_INT_ARRAY -> {
                int[] ints = (int[]) value;
                output.writeInt(ints.length);
                for (int i : ints) {
                    output.writeInt(i);
                }
            }
            default -> {
                long[] longs = (long[]) value;
                output.writeInt(longs.length);
                for (long l : longs) {
                    output.writeLong(l);
                }
            }
        }
    }

    static Tag read(byte type, DataInput input, int depth) throws IOException {
        return switch (type) {
            case TAG_BYTE -> new PrimitiveTag(type, input.readByte());
            case TAG_SHORT -> new PrimitiveTag(type, input.readShort());
            case TAG_INT -> new PrimitiveTag(type, input.readInt());
            case TAG_LONG -> new PrimitiveTag(type, input.readLong());
            case TAG_FLOAT -> new PrimitiveTag(type, input.readFloat());
            case TAG_DOUBLE -> new PrimitiveTag(type, input.readDouble());
            case TAG_STRING -> new PrimitiveTag(type, input.readUTF());
            case TAG_BYTE_ARRAY -> {
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                yield new PrimitiveTag(type, bytes);
            }
            case TAG_INT_ARRAY -> {
                int[] ints = new int[input.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = input.readInt();
                }
                yield new PrimitiveTag(type, ints);
            }
            case TAG_LONG_ARRAY -> {
                long[] longs = new long[input.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = input.readLong();
                }
                yield new PrimitiveTag(type, longs);
            }
            case TAG_LIST -> ListTag.read(input, depth + 1);
            case TAG_COMPOUND -> CompoundTag.read(input, depth + 1);
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    @Override
    public String getAsString() {
        // Gives the bare value: a byte reads 5 where the game gives 5b, and arrays print as Java
        // object text; only strings match the game.
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrimitiveTag tag && tag.type == type && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {type, value});
    }

    @Override
    public String toString() {
        return switch (type) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            // Always double quotes here; the game uses single quotes when a double quote appears
            // before any single one, giving 'say "hi"'.
            case TAG_STRING -> "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            case TAG_INT_ARRAY -> "[I;" + Arrays.toString((int[]) value).replaceAll("[\\[\\] ]", "") + "]";
            // The game suffixes each element, giving [B;1B,2B] and [L;1L,2L]; this stub gives
            // [B;1,2] and [L;1,2].
            case TAG_BYTE_ARRAY -> "[B;" + Arrays.toString((byte[]) value).replaceAll("[\\[\\] ]", "") + "]";
            case TAG_LONG_ARRAY -> "[L;" + Arrays.toString((long[]) value).replaceAll("[\\[\\] ]", "") + "]";
            default -> String.valueOf(value);
        };
    }
}
