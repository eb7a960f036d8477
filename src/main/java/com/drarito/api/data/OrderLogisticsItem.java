/*
 * Describes one shipment of an order: courier and tracking number, the history of status entries,
 * the current status, the items inside and the shipping company. Only accessors and Parcel
 * flattening are defined, with writeToParcel and CREATOR.createFromParcel handling the six fields
 * in the same sequence.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderLogisticsItem implements Parcelable, Serializable {

    private String provider; //택배사 명
    private String id; //운송장 번호
    private List<OrderLogisticsItemStatus> statusLogList; //배송 내역
    /**
     * The current status is held apart from the history list, and nothing here keeps it equal to
     * any entry of statusLogList.
     */
    private OrderLogisticsItemStatus status; //현재 배송상태
    private List<OrderLogisticsItemItem> itemList; //배송 아이템
    private Company company; //배송사


    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatusLogList(List<OrderLogisticsItemStatus> statusLogList) { this.statusLogList = statusLogList; }

    public List<OrderLogisticsItemStatus> getStatusLogList() { return statusLogList; }

    public OrderLogisticsItemStatus getStatus() {
        return status;
    }

    public void setStatus(OrderLogisticsItemStatus status) {
        this.status = status;
    }

    public List<OrderLogisticsItemItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<OrderLogisticsItemItem> itemList) {
        this.itemList = itemList;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(id);
        // The current status is written with writeParcelable between the two writeTypedList calls.
        // The reader must read list, single object, then list in that sequence.
        dest.writeTypedList(statusLogList);
        dest.writeParcelable(status, flags);
        dest.writeTypedList(itemList);
        dest.writeParcelable(company, flags);
    }

    public static final Creator<OrderLogisticsItem> CREATOR = new Creator<OrderLogisticsItem>() {
        @Override
        public OrderLogisticsItem createFromParcel(Parcel in) {
            OrderLogisticsItem orderLogisticsItem = new OrderLogisticsItem();
            orderLogisticsItem.setProvider(in.readString());
            orderLogisticsItem.setId(in.readString());
            // The reader builds new ArrayLists, so a null history or item list on the writing side
            // arrives as an empty list. A null status or company arrives as null.
            List<OrderLogisticsItemStatus> logisticsItemStatusList = new ArrayList<>();
            in.readTypedList(logisticsItemStatusList, OrderLogisticsItemStatus.CREATOR);
            orderLogisticsItem.setStatusLogList(logisticsItemStatusList);
            orderLogisticsItem.setStatus(in.<OrderLogisticsItemStatus>readParcelable(OrderLogisticsItemStatus.class.getClassLoader()));
            List<OrderLogisticsItemItem> logisticsItemItemList = new ArrayList<>();
            in.readTypedList(logisticsItemItemList, OrderLogisticsItemItem.CREATOR);
            orderLogisticsItem.setItemList(logisticsItemItemList);
            // Company is read last with its own class loader, matching the final writeParcelable.
            orderLogisticsItem.setCompany(in.<Company>readParcelable(Company.class.getClassLoader()));
            return orderLogisticsItem;
        }

        @Override
        public OrderLogisticsItem[] newArray(int size) {
            return new OrderLogisticsItem[size];
        }
    };
}
