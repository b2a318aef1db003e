/*
 * Immutable meal record: every field is final and set once by the constructor, in parameter order.
 * Prices for guests, employees and students are kept as strings. The flags use boxed Boolean, so
 * they are null wherever the caller passes null.
 */
package de.obbelix.TUCMensa;

public class Essen {
    public final String name;
    public final int id;
    public final String text;
    public final Boolean imageExist;
    public final String imgBig;
    public final int rating;
    public final String priceGuest;
    public final String priceEmployee;
    public final String priceStudent;
    public final Boolean vegetarian;
    public final Boolean alcohol;
    public final Boolean cow;
    public final Boolean pig;

    public Essen(String name, int id, String text, Boolean imageExist, String imgBig, int rating, String priceGuest, String priceEmployee, String priceStudent, Boolean vegetarian, Boolean alcohol, Boolean cow, Boolean pig) {
        this.name = name;
        this.id = id;
        this.text = text;
        this.imageExist = imageExist;
        this.imgBig = imgBig;
        this.rating = rating;
        this.priceGuest = priceGuest;
        this.priceEmployee = priceEmployee;
        this.priceStudent = priceStudent;
        this.vegetarian = vegetarian;
        this.alcohol = alcohol;
        this.cow = cow;
        this.pig = pig;
    }
}
