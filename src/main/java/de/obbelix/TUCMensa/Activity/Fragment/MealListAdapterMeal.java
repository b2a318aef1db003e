package de.obbelix.TUCMensa.Activity.Fragment;

import de.obbelix.TUCMensa.Essen;

/**
 * Item to be used in MealList for a Meal entrance.
 */
class MealListAdapterMeal extends MealListAdapterBase{
    /**
     * Supplies the name, the text and the image to load for the row.
     */
    Essen essen;
    String price;
    boolean separator;
}
