/*
 * Holds only string constants, each the lower-case form of its field name, e.g. ADD_TO_MARKETPLACE
 * is "add_to_marketplace". Changing a value changes the name EventTracker receives for that event.
 */
package com.brimetra.cardassessor.Utils;

/**
 * Names of the events passed to EventTracker.
 */
public class AppEvents {
    public static final String CAPTURE_IMAGES_FRONT = "capture_images_front";
    public static final String CAPTURE_IMAGES_BACK = "capture_images_back";
    public static final String ADD_TO_MY_COLLECTION = "add_to_my_collection";
    public static final String ADD_TO_MARKETPLACE = "add_to_marketplace";
    public static final String SNAP_SCORE_SUBMIT = "snap_score_submit";
    public static final String GENERATED_A_SNAPSCORE_REPORT = "generated_a_snapscore_report";
    public static final String DOWNLOAD_OR_SHARE_SNAPSCORE_REPORT_LINK = "download_or_share_snapscore_report_link";
}
