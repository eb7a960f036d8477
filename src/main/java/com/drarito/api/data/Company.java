package com.drarito.api.data;

/**
 * A content company as listed by the company API.
 */
public class Company {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
