/*
 * Two values; Main cycles through them by ordinal, and image is the default.
 */
package de.obbelix.TUCMensa;

public enum ViewMode {
    image, list
}
