/*
 * Common supertype that lets the drawer list hold both kinds of entry.
 */
package de.obbelix.TUCMensa.Activity;

abstract class DrawerAdapterBase {
}
