/*
 * Serializable record for a selectable entry with a label, a code and a tag list. Fields are
 * public and also have getters and setters.
 */
package com.welrovan.tvpay.model;

import java.io.Serializable;
import java.util.List;

public class ItemInfo implements Serializable {

    public String label;
    public String code;
    public boolean selected;
    /**
     * setTags stores the given list itself, so later changes to that list show up here.
     */
    public List<String> tags;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
