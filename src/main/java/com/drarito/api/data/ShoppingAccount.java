/*
 * Holds login credentials and the token returned for them. Each field can be changed through a
 * setter, and all three are part of the Serializable form.
 */
package com.drarito.api.data;

import java.io.Serializable;

/**
 * zh-tw: 購物帳號
 * Account name, password and the token the login gives.
 */
public class ShoppingAccount implements Serializable
{
    private String account;

    private String password;

    private String token;

    /**
     * Leaves account, password and token null until they are set.
     */
    public ShoppingAccount()
    {
    }

    public ShoppingAccount(final String account, final String password)
    {
        this.account = account;
        this.password = password;
    }

    /**
     * Delegates to the two-argument constructor, then adds the token.
     */
    public ShoppingAccount(final String account, final String password, final String token)
    {
        this(account, password);
        this.token = token;
    }

    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }
}
