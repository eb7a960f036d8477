/*
 * Subclass that marks its string as a footer, nothing else added.
 */
package com.welrovan.tvpay.model;

public class FooterValue extends StringValue {

    public FooterValue(String value) {
        super(value);
    }
}
