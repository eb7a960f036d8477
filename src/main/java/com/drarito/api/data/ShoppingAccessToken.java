package com.drarito.api.data;

import java.util.Date;

/**
 * An access token of the shopping API, anonymous or a user's. A null expiry date means it never
 * expires.
 */
public class ShoppingAccessToken {
    private String token;
    private String scope;
    private Date expiredDate;

    public ShoppingAccessToken(String token, String scope, Date expiredDate) {
        this.token = token;
        this.scope = scope;
        this.expiredDate = expiredDate;
    }

    public String getToken() {
        return token;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * An expiry equal to the current time already counts as expired.
     */
    public boolean isExpired() {
        return (expiredDate != null && expiredDate.getTime() <= System.currentTimeMillis());
    }
}
