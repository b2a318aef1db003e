/*
 * Three values; the ordinal indexes the Preise array, and s is the default.
 */
package de.obbelix.TUCMensa;

public enum PriceCategory {
    s, m, g
}
