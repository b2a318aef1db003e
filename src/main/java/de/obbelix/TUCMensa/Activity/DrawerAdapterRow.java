/*
 * Drawer entry that ties a label to one Mensa for selection.
 */
package de.obbelix.TUCMensa.Activity;

import de.obbelix.TUCMensa.Mensa;

class DrawerAdapterRow extends DrawerAdapterBase {
    Mensa mensa;
    String text;
}
