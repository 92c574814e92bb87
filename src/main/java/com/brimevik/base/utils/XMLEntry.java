package com.brimevik.base.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One setting of the licence document: an element's name, its text and its attributes.
 */
public class XMLEntry {
    private final String mName;
    private final String mValue;
    /**
     * A LinkedHashMap keeps the attributes in the order they were put.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    public XMLEntry(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Returns the live map; the parsers fill it after construction.
     */
    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
