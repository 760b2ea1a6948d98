package com.galbenex.control.foriphone.model;

/**
 * A launcher app found by the search: its name, its package and its icon as PNG bytes.
 */
public class ItemApp {
    private final String name;
    private final String packageName;
    private final byte[] iconByteArray;

    public ItemApp(String name, String packageName, byte[] iconByteArray) {
        this.name = name;
        this.packageName = packageName;
        this.iconByteArray = iconByteArray;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public byte[] getIconByteArray() {
        return iconByteArray;
    }
}
