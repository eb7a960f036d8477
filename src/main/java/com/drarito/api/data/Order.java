/*
 * Holds one order: its timestamps, five separate status objects, item, discount and refund lists,
 * money amounts, logistics, payment and invoice details, and ids linking it to a company and a
 * refund. Besides accessors, its only behaviour is Parcel flattening. writeToParcel writes the
 * fields in a fixed sequence, and CREATOR.createFromParcel reads them back in that same sequence
 * into a new Order. Nested objects travel through their own Parcelable implementations, so a
 * change to any nested type's parcel layout also affects reading an Order.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order implements Parcelable, Serializable {

    private String id;
    /**
     * Both timestamps are plain longs set from outside, and nothing here compares or converts
     * them.
     */
    private long createdDateTime;
    private long expiredDateTime;
    /**
     * The five status fields share the OrderStatus type and are parceled one by one. Their
     * relative order in writeToParcel and createFromParcel must stay the same, or one status would
     * be read into another's field.
     */
    private OrderStatus orderStatus;
    private OrderStatus refundStatus;
    private OrderStatus cancelLationStatus;
    private OrderStatus logiStatus;
    private OrderStatus paymentStatus;
    /**
     * The three lists may be null on a newly built Order but are never null after a Parcel round
     * trip. The reader creates an ArrayList for each, and readTypedList leaves it empty when the
     * writer had null.
     */
    private List<OrderItem> orderItemList;
    private List<OrderDiscount> orderDiscountList;
    /**
     * subtotal, discount, total, totalPaid and skykingRebate are independent ints. The class
     * computes none of them from the others; each is stored and parceled as given.
     */
    private int subtotal;
    private OrderLogistics orderLogistics;
    private OrderPayment orderPayment;
    private int discount;
    private String discountDesc;
    private int total;
    private int totalPaid;
    private String currency;
    private String companyId;
    private int skykingRebate;
    private OrderInvoice orderInvoice;
    private String refundId;
    private List<OrderRefund> refundList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(long createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public long getExpiredDateTime() {
        return expiredDateTime;
    }

    public void setExpiredDateTime(long expiredDateTime) {
        this.expiredDateTime = expiredDateTime;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public OrderStatus getRefundStatus() {
        return refundStatus;
    }

    public void setRefundStatus(OrderStatus refundStatus) {
        this.refundStatus = refundStatus;
    }

    public OrderStatus getCancelLationStatus() {
        return cancelLationStatus;
    }

    public void setCancelLationStatus(OrderStatus cancelLationStatus) {
        this.cancelLationStatus = cancelLationStatus;
    }

    public OrderStatus getLogiStatus() {
        return logiStatus;
    }

    public void setLogiStatus(OrderStatus logiStatus) {
        this.logiStatus = logiStatus;
    }

    public OrderStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(OrderStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public List<OrderItem> getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItem> orderItemList) {
        this.orderItemList = orderItemList;
    }

    public List<OrderDiscount> getOrderDiscountList() {
        return orderDiscountList;
    }

    public void setOrderDiscountList(List<OrderDiscount> orderDiscountList) {
        this.orderDiscountList = orderDiscountList;
    }

    public int getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(int subtotal) {
        this.subtotal = subtotal;
    }

    public OrderLogistics getOrderLogistics() {
        return orderLogistics;
    }

    public void setOrderLogistics(OrderLogistics orderLogistics) {
        this.orderLogistics = orderLogistics;
    }

    public OrderPayment getOrderPayment() {
        return orderPayment;
    }

    public void setOrderPayment(OrderPayment orderPayment) {
        this.orderPayment = orderPayment;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalPaid() {
        return totalPaid;
    }

    public void setTotalPaid(int totalPaid) {
        this.totalPaid = totalPaid;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getSkykingRebate() {
        return skykingRebate;
    }

    public void setSkykingRebate(int skykingRebate) {
        this.skykingRebate = skykingRebate;
    }

    public OrderInvoice getOrderInvoice() {
        return orderInvoice;
    }

    public void setOrderInvoice(OrderInvoice orderInvoice) {
        this.orderInvoice = orderInvoice;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }

    public List<OrderRefund> getRefundList() {
        return refundList;
    }

    public void setRefundList(List<OrderRefund> refundList) {
        this.refundList = refundList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write sequence: id, the two timestamps, the five statuses, the item and discount lists,
        // subtotal, logistics, payment, discount amount and text, total, totalPaid, currency,
        // companyId, skykingRebate, invoice, refundId and refund list. createFromParcel mirrors it
        // field for field.
        dest.writeString(id);
        dest.writeLong(createdDateTime);
        dest.writeLong(expiredDateTime);
        // writeParcelable records the object's class name before its contents. A null status
        // writes only a null marker and comes back as null.
        dest.writeParcelable(orderStatus, flags);
        dest.writeParcelable(refundStatus, flags);
        dest.writeParcelable(cancelLationStatus, flags);
        dest.writeParcelable(logiStatus, flags);
        dest.writeParcelable(paymentStatus, flags);
        // writeTypedList writes the size and then each element through its own writeToParcel,
        // without class names. The reader must therefore know the element type, which is why
        // createFromParcel passes each list type's CREATOR.
        dest.writeTypedList(orderItemList);
        dest.writeTypedList(orderDiscountList);
        dest.writeInt(subtotal);
        dest.writeParcelable(orderLogistics, flags);
        dest.writeParcelable(orderPayment, flags);
        dest.writeInt(discount);
        dest.writeString(discountDesc);
        dest.writeInt(total);
        dest.writeInt(totalPaid);
        dest.writeString(currency);
        dest.writeString(companyId);
        dest.writeInt(skykingRebate);
        dest.writeParcelable(orderInvoice, flags);
        dest.writeString(refundId);
        dest.writeTypedList(refundList);
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            Order order = new Order();
            order.setId(in.readString());
            order.setCreatedDateTime(in.readLong());
            order.setExpiredDateTime(in.readLong());
            // Each status is read with OrderStatus's class loader, which readParcelable uses to
            // find the class named in the stream.
            order.setOrderStatus(in.<OrderStatus>readParcelable(OrderStatus.class.getClassLoader()));
            order.setRefundStatus(in.<OrderStatus>readParcelable(OrderStatus.class.getClassLoader()));
            order.setCancelLationStatus(in.<OrderStatus>readParcelable(OrderStatus.class.getClassLoader()));
            order.setLogiStatus(in.<OrderStatus>readParcelable(OrderStatus.class.getClassLoader()));
            order.setPaymentStatus(in.<OrderStatus>readParcelable(OrderStatus.class.getClassLoader()));
            List<OrderItem> orderItemList = new ArrayList<>();
            in.readTypedList(orderItemList, OrderItem.CREATOR);
            order.setOrderItemList(orderItemList);
            List<OrderDiscount> orderDiscountList = new ArrayList<>();
            in.readTypedList(orderDiscountList, OrderDiscount.CREATOR);
            order.setOrderDiscountList(orderDiscountList);
            order.setSubtotal(in.readInt());
            order.setOrderLogistics(in.<OrderLogistics>readParcelable(OrderLogistics.class.getClassLoader()));
            order.setOrderPayment(in.<OrderPayment>readParcelable(OrderPayment.class.getClassLoader()));
            // The discount amount and its description are adjacent in both methods. Swapping the
            // int and string reads would misalign every field after them.
            order.setDiscount(in.readInt());
            order.setDiscountDesc(in.readString());
            order.setTotal(in.readInt());
            order.setTotalPaid(in.readInt());
            order.setCurrency(in.readString());
            order.setCompanyId(in.readString());
            order.setSkykingRebate(in.readInt());
            order.setOrderInvoice(in.<OrderInvoice>readParcelable(OrderInvoice.class.getClassLoader()));
            order.setRefundId(in.readString());
            // The refund list is the last item in the stream, matching its position at the end of
            // writeToParcel.
            List<OrderRefund> orderRefundList = new ArrayList<>();
            in.readTypedList(orderRefundList, OrderRefund.CREATOR);
            order.setRefundList(orderRefundList);
            return order;
        }

        // newArray only allocates an array of nulls of the requested size for the Parcelable
        // framework.
        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
