/*
 * Plain two-field holder for a CUSTOMER row; CustomerDao builds it and needs the name to be
 * non-null before an insert.
 */
package com.cynenix.mirhythm.greendao;

/**
 * 客户
 */
public class Customer {

    private Long id;

    private String name;

    public Customer(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
