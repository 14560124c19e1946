/*
 * Card subclass that Gson fills with a graded card's flags and grading. It records whether the
 * card sits in the collection or in a listing, a breakdown into centering, corners, edges and
 * surface, and comparison grades keyed BGS, PSA and SGC. Each sub-grade is kept as text.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GradedCard  extends Card{

     @SerializedName("inCollection")
     public boolean inCollection;
     @SerializedName("inListing")
     public boolean inListing;
     @SerializedName("grading")
     public CardAssessmentInfo grading;
     @SerializedName("gradingComps")
     public GradingComps gradingComps;

    public static class CardAssessmentInfo implements Serializable{
        /**
         * Defaults to NA, so a response without an overallGrade key still leaves a non-null grade
         * to show.
         */
        @SerializedName("overallGrade")
        public String overallGrade = "NA";
        @SerializedName("centering")
        public CenteringInfo centering;
        @SerializedName("corners")
        public CardCornersInfo corners;
        @SerializedName("edges")
        public EdgesInfo edges;
        @SerializedName("surface")
        public SurfaceDetails surface;

    }

    /**
     * Comparison grades read from the JSON keys BGS, PSA and SGC; a missing key leaves that field
     * null.
     */
    public static class GradingComps implements Serializable{
        @SerializedName("BGS")
        public String BGS;
        @SerializedName("PSA")
        public String PSA;
        @SerializedName("SGC")
        public String SGC;
    }

    public static class CenteringInfo implements Serializable{
        @SerializedName("letter_grade")
        public String letterGrade;
        /**
         * These JSON keys contain a slash, so they cannot be Java field names and are mapped
         * through SerializedName instead.
         */
        @SerializedName("left/right")
        public String leftRight;
        @SerializedName("top/bottom")
        public String topBottom;
    }

    public static class CardCornersInfo implements Serializable{
        @SerializedName("corner_grade")
        public String cornerGrade;
        @SerializedName("top_left")
        public String topLeft;
        @SerializedName("top_right")
        public String topRight;
        @SerializedName("bottom_left")
        public String bottomLeft;
        @SerializedName("bottom_right")
        public String bottomRight;
    }
    public static class EdgesInfo implements Serializable{
        @SerializedName("edge_grade")
        public String edgeGrade;
        @SerializedName("left")
        public String left;
        @SerializedName("right")
        public String right;
        @SerializedName("top")
        public String top;
        @SerializedName("bottom")
        public String bottom;

    }
    public static class SurfaceDetails implements Serializable{
        /**
         * Gson leaves primitives at their default, so this reads as false when the key is absent.
         */
        @SerializedName("success")
        public boolean success;
        @SerializedName("surface_defect_img")
        public String surfaceDefectImage;
        @SerializedName("surface_grade")
        public String surfaceGrade;
    }
}
