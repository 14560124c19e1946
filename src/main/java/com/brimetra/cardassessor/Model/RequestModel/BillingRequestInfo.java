/*
 * Customer billing fields without serialized-name annotations, so under Gson's default naming the
 * keys match the field names.
 */
package com.brimetra.cardassessor.Model.RequestModel;

public class BillingRequestInfo {

    public String customerName;
    public String customerEmail;
    public String customerPhone;
    public String customerAddress;
}
