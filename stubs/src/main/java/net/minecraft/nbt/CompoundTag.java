// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String value) { put(key, new PrimitiveTag(TAG_STRING, value)); }
    public void putInt(String key, int value) { put(key, new PrimitiveTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new PrimitiveTag(TAG_LONG, value)); }
    public void putDouble(String key, double value) { put(key, new PrimitiveTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { put(key, new PrimitiveTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putIntArray(String key, int[] value) { put(key, new PrimitiveTag(TAG_INT_ARRAY, value)); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public boolean hasUUID(String key) { return getIntArray(key).length == 4; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    private Object value(String key, int type) {
        Tag tag = tags.get(key);
        int id = tag == null ? TAG_END : tag.getId();
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE ? ((PrimitiveTag) tag).value() : null;
    }

    private Number number(String key) { return value(key, TAG_ANY_NUMERIC) instanceof Number n ? n : 0; }

    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public String getString(String key) { return value(key, TAG_STRING) instanceof String s ? s : ""; }
    public int[] getIntArray(String key) { return value(key, TAG_INT_ARRAY) instanceof int[] a ? a : new int[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public void remove(String key) { tags.remove(key); }

    @Override
    public byte getId() { return TAG_COMPOUND; }
}
