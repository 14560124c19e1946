/*
 * Names the media kind an upload carries; the video screen passes VIDEO.
 */
package com.brimetra.cardassessor.Model.Enums;

public enum CardScannerViewType {

    IMAGE,
    VIDEO;

}
