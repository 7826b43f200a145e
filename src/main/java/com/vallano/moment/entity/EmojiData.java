package com.vallano.moment.entity;

/**
 * One emoji of the picker: its code and the asset path of its image.
 */
public class EmojiData {

    private String name;
    private String suffix;

    public EmojiData() {
    }

    public EmojiData(String name, String suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
