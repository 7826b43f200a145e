/*
 * Holds one video entry as plain strings with getters and setters and no logic.
 */
package com.vallano.moment.entity;

/**
 * One replay video of the video list.
 */
public class RePlayVideoData {

    /**
     * Every field, id and views included, is a String, so a value that is absent stays null rather
     * than 0 and must be parsed before arithmetic or numeric sorting.
     */
    private String id;
    private String title;
    private String author;
    private String views;
    /**
     * Both urls are kept as given; nothing here checks their form.
     */
    private String img_url;
    private String video_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }
}
