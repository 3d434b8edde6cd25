// Stand-in for Minecraft 1.20.4's ListTag: tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return elementType;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    @Override
    public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    private void accept(Tag tag) {
        // An end tag (id 0) is accepted here; the game's ListTag refuses it with this same
        // exception.
        if (elementType != TAG_END && tag.getId() != elementType && !list.isEmpty()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        elementType = tag.getId();
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : elementType);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    static ListTag read(DataInput input, int depth) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag result = new ListTag();
        for (int i = 0; i < size; i++) {
            result.add(PrimitiveTag.read(type, input, depth));
        }
        return result;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (Tag tag : list) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(tag);
        }
        return text.append(']').toString();
    }
}
