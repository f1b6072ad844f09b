package com.soltelio.goodtaste.com.spinneys.Models;

/**
 * A row of the sort list: its label, the sort key it stands for (kept in count) and whether it is
 * the chosen one ("true" or "false").
 */
public class Brands {
    private String name;
    private String count;
    /**
     * SortAdapter ticks a row only when this equals "true". It must not be null once the row is
     * shown.
     */
    private String isselected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getIsselected() {
        return isselected;
    }

    public void setIsselected(String isselected) {
        this.isselected = isselected;
    }
}
