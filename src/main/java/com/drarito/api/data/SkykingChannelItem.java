/*
 * Holds one channel's id, name, stream and icon addresses and its number, set through setters
 * only.
 */
package com.drarito.api.data;

import java.io.Serializable;

/**
 * zh-tw: 頻道資料
 */
public class SkykingChannelItem implements Serializable
{
    // zh-tw: 頻道編號
    private int id;

    // zh-tw: 頻道名稱
    private String name;

    // zh-tw: 播放網址
    private String url;

    // zh-tw: 圖示網址
    private String icon;

    // zh-tw: 頻道號碼
    private String num;

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    /**
     * The number is a String, so leading zeros or non-digits are kept exactly as given.
     */
    public void setNum(String num)
    {
        this.num = num;
    }
}
