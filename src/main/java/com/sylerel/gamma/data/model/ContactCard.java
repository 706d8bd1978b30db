/*
 * Holds a contact's name parts, nickname and organization as plain mutable fields.
 */
package com.sylerel.gamma.data.model;

public final class ContactCard {
    public String givenName = null;
    public String familyName = null;
    private String nickname = null;
    public String organization = null;
}
