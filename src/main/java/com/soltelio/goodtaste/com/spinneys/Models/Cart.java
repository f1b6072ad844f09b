package com.soltelio.goodtaste.com.spinneys.Models;

/** One line of the cart as the server sends it: product pk, quantity and unit. */
public class Cart {
    /**
     * Fields start null; each setter stores its value unchanged.
     */
    private String quantity;
    private String pk;
    private String unit;

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
