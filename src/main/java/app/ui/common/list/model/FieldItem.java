/*
 * Mutable holder for one filter field; the filter adapters write selectedValue in place as the
 * user picks.
 */
package app.ui.common.list.model;

/**
 * One search-filter field of the filter screen and the value chosen for it. isNumeric is "yes"
 * for number fields and never null.
 */
public class FieldItem {

    public String metaKey;
    public String type;
    /**
     * Empty means any value; check-box fields hold the checked options joined with ",".
     */
    public String selectedValue;
    public String isNumeric;
    public String title;

    public FieldItem(String metaKey, String type, String selectedValue, String isNumeric, String title) {
        this.metaKey = metaKey;
        this.type = type;
        this.selectedValue = selectedValue;
        this.isNumeric = isNumeric;
        this.title = title;
    }
}
