/*
 * Subclass that marks its string as a caption, nothing else added.
 */
package com.welrovan.tvpay.model;

public class CaptionValue extends StringValue {

    public CaptionValue(String value) {
        super(value);
    }
}
