package com.welrovan.tvpay.model;

public class EmptyStringValue extends StringValue {

    /**
     * getValue returns the label the empty tile shows.
     */
    public EmptyStringValue(String value) {
        super(value);
    }
}
