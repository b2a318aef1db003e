/*
 * Drawer entry with only a label; its click goes straight to the listener.
 */
package de.obbelix.TUCMensa.Activity;

class DrawerAdapterPref extends DrawerAdapterBase {
    String text;
}
