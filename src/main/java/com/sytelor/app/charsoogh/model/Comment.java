/*
 * Holds one comment as public strings that the constructor sets, with no parsing or checks, so
 * date and rating stay exactly as received.
 */
package com.sytelor.app.charsoogh.model;

/**
 * One comment of a post. rating is null unless the post takes ratings.
 */
public class Comment {

    public String id;
    public String username;
    public String date;
    public String comment;
    public String rating;

    public Comment(String id, String username, String date, String comment, String rating) {
        this.id = id;
        this.username = username;
        this.date = date;
        this.comment = comment;
        this.rating = rating;
    }
}
