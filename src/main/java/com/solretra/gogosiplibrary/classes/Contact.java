package com.solretra.gogosiplibrary.classes;

import java.io.Serializable;
import java.util.ArrayList;

import app.sip.model.StoredItem;

/**
 * A person of the address book (or a number typed in), with their phone numbers.
 */
public class Contact implements Serializable {

    public String name;
    public String displayName;
    public long id;
    public long contactId;
    /**
     * Numbers keep the order they were added in.
     */
    public final ArrayList<StoredItem> phoneNumbers = new ArrayList<>();
    /** Further numbers of the contact; none is kept. */
    public ArrayList<StoredItem> legs;

    public Contact(String name, long id) {
        // displayName and contactId start out equal to name and id.
        this.name = this.displayName = name;
        this.id = this.contactId = id;
    }

    public void addPhoneNumber(String number, int type, long dataId) {
        phoneNumbers.add(new StoredItem(number, type, dataId));
    }

    /**
     * Same as addPhoneNumber.
     */
    public void addNumber(String number, int type, long dataId) {
        addPhoneNumber(number, type, dataId);
    }
}
