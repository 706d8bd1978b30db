/*
 * Pairs a string name with an int value, both set at construction.
 */
package com.sylerel.gamma.data.model;

public final class NamedValue {
    public String name = null;
    public int value = 0;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
