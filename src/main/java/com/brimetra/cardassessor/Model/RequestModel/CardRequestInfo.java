/*
 * Payment card fields, with the expiry month and year held as plain ints.
 */
package com.brimetra.cardassessor.Model.RequestModel;

public class CardRequestInfo {

    public String cardNumber;
    public String cvv;
    public int expiryMonth;
    public int expiryYear;
}
