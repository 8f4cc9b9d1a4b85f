/*
 * Holds a blog category's id and name for the chip list and the extras of its tap.
 */
package app.core.ui.list.model;

/**
 * A blog category chip.
 */
public class BlogCategory {

    public String id;
    public String name;

    public BlogCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
