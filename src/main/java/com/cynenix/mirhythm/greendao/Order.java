/*
 * Plain data object for one customer order, stored by OrderDao in the ORDER table; id is null for
 * an unsaved order, and OrderDao fills it from the row id after insert.
 */
package com.cynenix.mirhythm.greendao;

import java.util.Date;

/**
 * 客户的订单
 */
public class Order {

    private Long id;

    private Date date;

    /**
     * Required link to the customer; it is a primitive, so it can never be null.
     */
    private long customerId;

    public Order(Long id, Date date, long customerId) {
        this.id = id;
        this.date = date;
        this.customerId = customerId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }
}
