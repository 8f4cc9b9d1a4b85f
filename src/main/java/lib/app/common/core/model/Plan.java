/*
 * Holds one plan's fields as strings from the server. Numbers such as id, price and days are
 * converted only where they are used, and PlansAdapter compares the three status fields against
 * "yes".
 */
package lib.app.common.core.model;

/**
 * A membership plan from getPlansData. id is the plan's index in the server's list.
 */
public class Plan {

    public String id;
    public String name;
    public String description;
    public String price;
    public String days;
    public String visitContactStatus;
    public String submitAdStatus;
    /**
     * Either a count or the word "unlimited", as PlansAdapter reads it.
     */
    public String advAmount;
    public String profileStatus;

    public Plan(String id, String name, String description, String price, String days,
                String visitContactStatus, String submitAdStatus, String advAmount, String profileStatus) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.days = days;
        this.visitContactStatus = visitContactStatus;
        this.submitAdStatus = submitAdStatus;
        this.advAmount = advAmount;
        this.profileStatus = profileStatus;
    }
}
