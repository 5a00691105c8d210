/*
 * Serializable map from field name to value, filled by JsonUtil from a response's data object.
 * getFields returns the backing map's key set view, so it reflects later setValue calls.
 */
package com.miravo.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * 通用数据对象：字段名到值
 */
public class BaseVO implements Serializable {

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Collection<String> getFields() {
        return values.keySet();
    }
}
