/*
 * Requests grade analytics for one job, with an optional grader filter held in a nested filters
 * object.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetGradeAnalyticsRequestInfo implements Serializable {

    @SerializedName("jobId")
    public String jobId;

    @SerializedName("filters")
    public Filters filters;

    /**
     * Creates filters up front so callers can set filters.grader directly without a null check.
     */
    public GetGradeAnalyticsRequestInfo() {
        filters = new Filters();
    }

    public static class Filters implements Serializable {
        /**
         * Gson writes this as one key literally named gradeData.grader inside filters; it builds
         * no nested gradeData object.
         */
        @SerializedName("gradeData.grader")
        public String grader;
    }
}
