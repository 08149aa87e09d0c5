package com.valtelio.megg;

/**
 * A value the user provides for a template: its name, its default and what it is for.
 */
public class Key {

    private String title;

    private String example;

    private String description;

    /**
     * @param title the name of the value
     * @param example the default, taken when the user gives an empty answer
     * @param description what the value is for, shown at the prompt
     */
    public Key(String title, String example, String description) {
        this.title = title;
        this.example = example;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getExample() {
        return example;
    }

    public String getDescription() {
        return description;
    }
}
