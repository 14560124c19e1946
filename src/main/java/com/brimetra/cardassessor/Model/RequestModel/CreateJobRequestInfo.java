/*
 * Request body describing a card to create a job for, by type, year, brand, model number, card
 * number and a list of player names.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CreateJobRequestInfo implements Serializable {

    @SerializedName("cardType")
    public String cardType;
    @SerializedName("year")
    public int year;
    @SerializedName("brand")
    public String brand;
    @SerializedName("playerNames")
    public List<String> playerNames;
    @SerializedName("modelNo")
    public String modelNo;
    @SerializedName("cardNumber")
    public String cardNumber;

    /**
     * Builds one line of every field for logs; year is quoted like the strings, so 2020 shows as
     * year='2020', and playerNames prints through the List's own toString, such as [A, B].
     */
    @Override
    public String toString() {
        return "CreatePricingJobRequestInfo{"
                + "cardType='" + cardType + '\''
                + ", year='" + year + '\''
                + ", brand='" + brand + '\''
                + ", playerNames=" + playerNames
                + ", modelNo='" + modelNo + '\''
                + ", cardNumber='" + cardNumber + '\''
                + '}';
    }
}
