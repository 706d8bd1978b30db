/*
 * Pairs a numeric id with its text as mutable fields.
 */
package com.sylerel.gamma.data.model;

public final class Tag {
    public int id = 0;
    public String text = null;
}
