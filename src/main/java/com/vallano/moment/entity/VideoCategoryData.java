/*
 * Response whose data is the category list itself, null when unset, with no nested page bean.
 */
package com.vallano.moment.entity;

import java.util.List;

/**
 * Response with the replay-video categories.
 */
public class VideoCategoryData extends BaseResData {

    private List<VideoCategory> data;

    public List<VideoCategory> getData() {
        return data;
    }

    public void setData(List<VideoCategory> data) {
        this.data = data;
    }
}
