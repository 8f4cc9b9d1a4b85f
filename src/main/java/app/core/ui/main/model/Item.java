/*
 * Holds one home-list ad as plain strings, set once in the constructor and read directly through
 * the public fields.
 */
package app.core.ui.main.model;

/**
 * One ad of the home list. price "" or "0" means no price was given; image "" or "false" means
 * the ad has no picture.
 */
public class Item {

    public String id;
    public String title;
    public String image;
    public String price;
    public String date;

    public Item(String id, String title, String image, String price, String date) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.price = price;
        this.date = date;
    }
}
