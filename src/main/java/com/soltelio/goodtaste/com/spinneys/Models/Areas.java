package com.soltelio.goodtaste.com.spinneys.Models;

/** An area of a city as the server lists it: its name and its pk. */
public class Areas {
    private String name;
    /**
     * Both fields are null until their setters run; nothing is checked.
     */
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
