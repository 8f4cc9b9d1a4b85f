/*
 * Holds one custom field's meta key, numeric flag, entered text and type as public fields, filled
 * in by FieldsAdapter.getFieldItems.
 */
package app.core.ui.ads.models;

/**
 * One custom field value of a new ad, as sent in postingData's metas.
 */
public class FieldItem {

    public String metaKey;
    /**
     * "yes" when the field is numeric; never null.
     */
    public String isNumeric;
    public String value;
    /**
     * Can be null when the field has no type.
     */
    public String type;

    public FieldItem(String metaKey, String isNumeric, String value, String type) {
        this.metaKey = metaKey;
        this.isNumeric = isNumeric;
        this.value = value;
        this.type = type;
    }
}
