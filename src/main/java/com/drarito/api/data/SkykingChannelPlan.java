/*
 * Holds one channel plan record: a channel key, start and end times kept as plain strings, and a
 * channel name. All four are parceled as strings. Because every field is a string, a mismatch
 * between writeToParcel and createFromParcel would not fail; it would silently swap values, for
 * example putting endTime into startTime. The two methods must keep the order channelKey,
 * startTime, endTime, name.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * zh-tw: 會員購買的頻道方案資料
 */
public class SkykingChannelPlan implements Parcelable, Serializable
{
    // zh-tw: 頻道編號
    private String channelKey;

    // zh-tw: 方案開始時間
    private String startTime;

    // zh-tw: 方案結束時間
    private String endTime;

    // zh-tw: 頻道名稱
    private String name;

    public String getChannelKey()
    {
        return channelKey;
    }

    public void setChannelKey(String channelKey)
    {
        this.channelKey = channelKey;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // Start and end times are copied as text, with no parsing and no check that start comes
        // before end.
        dest.writeString(this.channelKey);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<SkykingChannelPlan> CREATOR = new Parcelable.Creator<SkykingChannelPlan>()
    {

        @Override
        public SkykingChannelPlan createFromParcel(final Parcel source)
        {
            // Built with the implicit no-argument constructor, then filled through the setters in
            // the same order as the writes above.
            SkykingChannelPlan skykingChannelPlan = new SkykingChannelPlan();
            skykingChannelPlan.setChannelKey(source.readString());
            skykingChannelPlan.setStartTime(source.readString());
            skykingChannelPlan.setEndTime(source.readString());
            skykingChannelPlan.setName(source.readString());
            return skykingChannelPlan;
        }

        @Override
        public SkykingChannelPlan[] newArray(final int size)
        {
            // Lets Parcel allocate a typed array. SkykingAccount reads its plans through
            // readTypedList with this class's CREATOR.
            return new SkykingChannelPlan[size];
        }
    };
}
