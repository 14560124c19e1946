/*
 * Envelope for averages grouped by grade: each data entry pairs an avgValue with its group key.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetGradeAnalyticsResponseInfo extends BaseResponseInfo {
    @SerializedName("data") public  List<Data> data;

    public static class Data implements Serializable{
        @SerializedName("avgValue") public float avgValue;
        /**
         * The JSON key _id holds an object, not a string, with grade and grader, and is read into
         * GradeInfo.
         */
        @SerializedName("_id") public GradeInfo gradeInfo;
    }

    public static class GradeInfo implements Serializable{
        @SerializedName("grade") public float grade;
        @SerializedName("grader") public String grader;
    }

}
