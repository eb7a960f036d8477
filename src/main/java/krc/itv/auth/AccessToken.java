/*
 * Holds a token string with an optional scope and an expiry date. The getters are public, but the
 * setters are package-private, so only code in this package can update a token in place. Expiry is
 * checked against the system clock, and invalidation is passed on to the AuthClient the token was
 * built with.
 */
package krc.itv.auth;

import java.util.Date;

public class AccessToken {
    private final AuthClient authClient;
    private String token;
    private String scope;
    private Date expiredDate;

    AccessToken(AuthClient authClient, String token, String scope, Date expiredDate) {
        this.authClient = authClient;
        this.token = token;
        this.scope = scope;
        this.expiredDate = expiredDate;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    public String getScope() {
        return scope;
    }

    void setScope(String scope) {
        this.scope = scope;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * A null expiry date means the token never reports as expired. An expiry equal to the current
     * millisecond already counts as expired.
     */
    public boolean isExpired() {
        return (expiredDate!=null && expiredDate.getTime()<=System.currentTimeMillis());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("AccessToken[token=\"%s\"", token));
        if(scope!=null){
            builder.append(String.format(", scope=\"%s\"", scope));
        }
        builder.append(String.format(", expiredDate=\"%s\"]", expiredDate));
        return builder.toString();
    }

    /**
     * This locks on this token object, not on authClient.
     */
    public synchronized void invalidate(){
        authClient.invalidateAccessToken();
    }
}
