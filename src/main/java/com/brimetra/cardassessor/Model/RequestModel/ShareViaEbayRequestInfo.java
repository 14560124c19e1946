/*
 * Request body wrapping one product, with a title and a list of image URLs, for sharing.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShareViaEbayRequestInfo implements Serializable {

    @SerializedName("product")
    public Product product;

    /**
     * Creates the product, and through it an empty image list, so callers can set the title and
     * add URLs right away.
     */
    public ShareViaEbayRequestInfo() {
        product = new Product();
    }

    public static class Product implements Serializable {
        @SerializedName("title")
        public String title;

        @SerializedName("imageUrls")
        public List<String> imageUrls;

        public Product() {
            imageUrls = new ArrayList<>();
        }
    }
}
