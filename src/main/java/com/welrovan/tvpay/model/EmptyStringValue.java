package com.welrovan.tvpay.model;

public class EmptyStringValue extends StringValue {

    /**
     * getValue always returns null here. Only subclasses or classes in this package can create
     * one.
     */
    protected EmptyStringValue() {
        super(null);
    }
}
