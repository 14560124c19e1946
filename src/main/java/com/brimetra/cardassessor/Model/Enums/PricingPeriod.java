/*
 * The two pricing periods on offer, daily or monthly.
 */
package com.brimetra.cardassessor.Model.Enums;

public enum PricingPeriod {
    DAILY,
    MONTHLY;
}
