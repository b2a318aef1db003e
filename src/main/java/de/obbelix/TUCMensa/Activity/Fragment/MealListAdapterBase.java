package de.obbelix.TUCMensa.Activity.Fragment;

/**
 * Base item of MealList. Acts like a interface. MealListAdapterMeal and MealListAdapterHead
 * extended from this base.
 */
abstract class MealListAdapterBase {

}
