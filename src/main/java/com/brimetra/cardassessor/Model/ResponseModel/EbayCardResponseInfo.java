/*
 * Maps one listing record with nested types for category, listing, seller, selling status,
 * shipping and grade data. Most values, including yes/no ones such as autoPay or topRatedListing,
 * are kept as strings exactly as sent, so callers must compare text instead of reading booleans.
 * Only the prices, the grade and __v are numeric.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EbayCardResponseInfo implements Serializable {

    /**
     * Two ids are kept: _id and id come from separate keys and need not hold the same value.
     */
    @SerializedName("_id") public String _id;
    @SerializedName("id") public String id;
    @SerializedName("globalId") public String globalId;
    @SerializedName("itemId") public String itemId;
    @SerializedName("title") public String title;
    @SerializedName("location") public String location;
    @SerializedName("postalCode") public String postalCode;
    @SerializedName("country") public String country;
    /**
     * Read from the key galleryURL, which the annotation sets.
     */
    @SerializedName("galleryURL") public String galleryURL;
    @SerializedName("pictureURLLarge") public String pictureURLLarge;
    @SerializedName("autoPay") public String autoPay;
    @SerializedName("viewItemURL") public String viewItemURL;
    /**
     * Held as text like the other flag-style keys, so a value "true" must be compared as a string.
     */
    @SerializedName("isMultiVariationListing") public String isMultiVariationListing;
    @SerializedName("topRatedListing") public String topRatedListing;
    @SerializedName("primaryCategory") public PrimaryCategory primaryCategory;
    @SerializedName("listingInfo") public ListingInfo listingInfo;
    @SerializedName("returnsAccepted") public String returnsAccepted;
    @SerializedName("sellerInfo") public SellerInfo sellerInfo;
    @SerializedName("sellingStatus") public SellingStatus sellingStatus;
    @SerializedName("shippingInfo") public ShippingInfo shippingInfo;
    @SerializedName("gradeData") public GradeData gradeData;
    @SerializedName("jobId") public String jobId;
    /**
     * Read as int; stays 0 when the reply has no __v key.
     */
    @SerializedName("__v") public int __v;


    /**
     * Shipping details; the cost sits one level deeper in ShippingServiceCostInfo.
     */
    public static class ShippingInfo implements Serializable {

        @SerializedName("shippingServiceCost") public ShippingServiceCostInfo shippingServiceCostInfo;
        @SerializedName("shippingType") public String shippingType;
        @SerializedName("shipToLocations") public String shipToLocations;
        @SerializedName("expeditedShipping") public String expeditedShipping;
        @SerializedName("oneDayShippingAvailable") public String oneDayShippingAvailable;
        @SerializedName("handlingTime") public String handlingTime;

    }


    public static class ShippingServiceCostInfo implements Serializable {

        @SerializedName("__value__") public String value;
        @SerializedName("@currencyId") public String currencyId;

    }

    /**
     * Prices are doubles, so a missing price reads 0.0 and cannot be told apart from a price of
     * zero.
     */
    public static class SellingStatus implements Serializable {

        @SerializedName("currentPrice") public double currentPrice;
        @SerializedName("convertedCurrentPrice") public double convertedCurrentPrice;
        @SerializedName("sellingState") public String sellingState;
        @SerializedName("timeLeft") public String timeLeft;

    }

    public static class SellerInfo implements Serializable {

        @SerializedName("sellerUserName") public String sellerUserName;
        @SerializedName("feedbackScore") public String feedbackScore;
        @SerializedName("positiveFeedbackPercent") public String positiveFeedbackPercent;
        @SerializedName("feedbackRatingStar") public String feedbackRatingStar;
        @SerializedName("topRatedSeller") public String topRatedSeller;

    }

    public static class ListingInfo implements Serializable {

        @SerializedName("bestOfferEnabled") public String bestOfferEnabled;
        @SerializedName("buyItNowAvailable") public String buyItNowAvailable;
        @SerializedName("startTime") public String startTime;
        @SerializedName("endTime") public String endTime;
        @SerializedName("listingType") public String listingType;
        @SerializedName("gift") public String gift;
        @SerializedName("watchCount") public String watchCount;

    }

    public static class PrimaryCategory implements Serializable {

        @SerializedName("categoryId") public String categoryId;
        @SerializedName("categoryName") public String categoryName;

    }

    /**
     * A float grade paired with the grader's name; gradeData itself stays null when the listing
     * has no gradeData key.
     */
    public static class GradeData implements Serializable {

        @SerializedName("grade") public float grade;
        @SerializedName("grader") public String grader;
    }
}
