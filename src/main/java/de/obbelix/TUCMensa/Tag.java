/*
 * Holds a list and a Calendar, both given at construction and kept as final fields.
 */
package de.obbelix.TUCMensa;

import java.util.Calendar;
import java.util.List;

public class Tag {
    public final List essenList;
    public final Calendar calendar;

    public Tag(List essen, Calendar calendar) {
        essenList = essen;
        this.calendar = calendar;
    }
}
