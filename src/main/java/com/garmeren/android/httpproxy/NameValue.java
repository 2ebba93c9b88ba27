package com.garmeren.android.httpproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * One request field, or one (label, id) option of a list dialog. The value is sent as
 * String.valueOf(value); a null value is skipped when the request is built.
 */
public class NameValue {
    public String name;
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static List<NameValue> list() {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
