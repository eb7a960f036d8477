/*
 * Subclass that marks its string as a subtitle, nothing else added.
 */
package com.welrovan.tvpay.model;

public class SubtitleValue extends StringValue {

    public SubtitleValue(String value) {
        super(value);
    }
}
