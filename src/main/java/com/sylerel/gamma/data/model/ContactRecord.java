/*
 * Holds one contact's name, phone and email as plain mutable fields.
 */
package com.sylerel.gamma.data.model;

public final class ContactRecord {
    public String name = null;
    public String phone = null;
    public String email = null;
}
