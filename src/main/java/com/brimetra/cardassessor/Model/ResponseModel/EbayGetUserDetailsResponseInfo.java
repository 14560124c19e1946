/*
 * Maps an account lookup whose reply may carry an individualAccount or a businessAccount. The
 * class does not tie either one to accountType, so callers must null-check each before use.
 * Address and Phone are shared by both account shapes.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EbayGetUserDetailsResponseInfo implements Serializable {


    @SerializedName("userId") public String userId;
    @SerializedName("status") public String status;
    @SerializedName("accountType") public String accountType;
    @SerializedName("registrationMarketplaceId") public String registrationMarketplaceId;
    @SerializedName("username") public String username;
    @SerializedName("individualAccount") public IndividualAccount individualAccount;
    @SerializedName("businessAccount") public BusinessAccount businessAccount;

    /**
     * Business shape: company name, trade name, website and email, plus a primary contact person,
     * an address and two phones built from the shared types.
     */
    public static class BusinessAccount implements Serializable {

        @SerializedName("address") public Address address;
        @SerializedName("primaryContact") public PrimaryContact primaryContact;
        @SerializedName("doingBusinessAs") public String doingBusinessAs;
        @SerializedName("website") public String website;
        @SerializedName("name") public String name;
        @SerializedName("primaryPhone") public Phone primaryPhone;
        @SerializedName("email") public String email;
        @SerializedName("secondaryPhone") public Phone secondaryPhone;

    }

    public static class PrimaryContact implements Serializable {

        @SerializedName("firstName") public String firstName;
        @SerializedName("lastName") public String lastName;

    }

    /**
     * Shared by both account types: businessAccount reads it from key address, individualAccount
     * from key registrationAddress.
     */
    public static class Address implements Serializable {

        @SerializedName("addressLine1") public String addressLine1;
        @SerializedName("addressLine2") public String addressLine2;
        @SerializedName("postalCode") public String postalCode;
        @SerializedName("city") public String city;
        @SerializedName("stateOrProvince") public String stateOrProvince;
        @SerializedName("country") public String country;

    }

    /**
     * Used for primary and secondary phones in both shapes; every part, number included, is a
     * string, so no digits are lost to numeric parsing.
     */
    public static class Phone implements Serializable {

        @SerializedName("number") public String number;
        @SerializedName("countryCode") public String countryCode;
        @SerializedName("phoneType") public String phoneType;

    }

    public static class IndividualAccount implements Serializable {

        @SerializedName("registrationAddress") public Address registrationAddress;
        @SerializedName("primaryPhone") public Phone primaryPhone;
        @SerializedName("lastName") public String lastName;
        @SerializedName("firstName") public String firstName;
        @SerializedName("email") public String email;
        @SerializedName("secondaryPhone") public Phone secondaryPhone;

    }


}
