/*
 * Holds one channel group with its id, name, lock flag and channels; the class only accepts values
 * through setters and has no getters.
 */
package com.drarito.api.data;

import java.io.Serializable;
import java.util.List;

/**
 * zh-tw: 會員可看的頻道群組
 */
public class SkykingChannelGroup implements Serializable
{
    // zh-tw: 群組編號
    private int id;

    // zh-tw: 群組名稱
    private String name;

    // zh-tw: 是否鎖定
    private String isLock;

    // zh-tw: 群組內的頻道
    private List<SkykingChannelItem> skykingChannelItemList;

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The lock flag is a String, stored exactly as given.
     */
    public void setIsLock(String isLock)
    {
        this.isLock = isLock;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setSkykingChannelItemList(List<SkykingChannelItem> skykingChannelItemList)
    {
        this.skykingChannelItemList = skykingChannelItemList;
    }
}
