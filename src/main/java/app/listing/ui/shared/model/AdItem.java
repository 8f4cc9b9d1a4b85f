/*
 * Holds the id, title and image url of one ad, set in the constructor.
 */
package app.listing.ui.shared.model;

/**
 * One ad in the related and other-ads strips of the single ad screen.
 */
public class AdItem {

    public String id;
    public String title;
    public String image;

    public AdItem(String id, String title, String image) {
        this.id = id;
        this.title = title;
        this.image = image;
    }
}
