/*
 * Subclass that marks its string as a title, nothing else added.
 */
package com.welrovan.tvpay.model;

public class TitleValue extends StringValue {

    public TitleValue(String value) {
        super(value);
    }
}
