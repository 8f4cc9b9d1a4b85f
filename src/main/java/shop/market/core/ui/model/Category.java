/*
 * Plain holder of one category node. children stays as raw JSON and becomes Category objects only
 * when CategoryAdapter opens the node.
 */
package shop.market.core.ui.model;

import org.json.JSONArray;

/**
 * One node of the category tree. children holds the sub-categories as the index sends them.
 */
public class Category {

    public String title;
    public String id;
    public String image;
    public JSONArray children;
    public String count;

    public Category(String title, String id, String image, JSONArray children, String count) {
        this.title = title;
        this.id = id;
        this.image = image;
        this.children = children;
        this.count = count;
    }
}
