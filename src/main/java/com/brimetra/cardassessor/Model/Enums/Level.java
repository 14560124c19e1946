/*
 * Four level constants whose ordinals run from 0 for LEVEL1 to 3 for LEVEL4.
 */
package com.brimetra.cardassessor.Model.Enums;

public enum Level {
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4;
}
