/*
 * Six values; their order sets the drawer rows and the Mensen array indexes.
 */
package de.obbelix.TUCMensa;

public enum Mensa {
    cf, rh, st, gc, rg, sb
}
