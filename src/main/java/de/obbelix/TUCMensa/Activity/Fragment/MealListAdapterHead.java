package de.obbelix.TUCMensa.Activity.Fragment;

import java.util.Calendar;

/**
 * Item to be used in MealList for a Head entrance.
 */
class MealListAdapterHead extends MealListAdapterBase{
    /**
     * The day shown by this header. It must be set before binding, because onBindViewHolder reads
     * it without a null check.
     */
    Calendar calendar;
}
