/*
 * Serializable holder for a title and subtitle, both null until set through their setters.
 */
package com.welrovan.tvpay.model;

import java.io.Serializable;

public class TitlePair implements Serializable {
    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
