/*
 * Spinner option holding an id and a display name. toString returns the name, which an
 * ArrayAdapter shows as the item text.
 */
package com.miravo.util;

/**
 * 下拉框选项：显示 name，取 id
 */
public class SpinnerItem {

    private final String id;
    private final String name;

    public SpinnerItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
