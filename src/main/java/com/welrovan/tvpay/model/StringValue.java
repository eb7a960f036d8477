/*
 * Holds one string, set once, for subclasses to mark by type.
 */
package com.welrovan.tvpay.model;

public class StringValue {
    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
