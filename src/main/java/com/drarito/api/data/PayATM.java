/*
 * Holds the bank code, account and payment deadline of an ATM transfer as Serializable data; each
 * setter stores its value unchecked and the class has no getters.
 */
package com.drarito.api.data;

import java.io.Serializable;

/**
 * zh-tw: ATM 轉帳付款資訊
 */
public class PayATM implements Serializable
{

    //zh-tw: 銀行代碼
    private String bankCode;

    //zh-tw: 轉帳帳號
    private String account;

    //zh-tw: 付款到期時間
    private long expiredTime;

    public void setBankCode(final String bankCode)
    {
        this.bankCode = bankCode;
    }

    public void setAccount(final String account)
    {
        this.account = account;
    }

    public void setExpiredTime(final long expiredTime)
    {
        this.expiredTime = expiredTime;
    }
}
