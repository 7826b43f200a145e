/*
 * Wraps one page of videos under data, reached as getData().getList(), with the paging flag beside
 * the list.
 */
package com.vallano.moment.entity;

import java.util.List;

/**
 * Response with a page of replay videos; next is 1 while more pages follow.
 */
public class RePlayVideoEntity extends BaseResData {

    private RePlayVideoPage data;

    public RePlayVideoPage getData() {
        return data;
    }

    public void setData(RePlayVideoPage data) {
        this.data = data;
    }

    public static class RePlayVideoPage {

        /**
         * Null when absent; check before iterating.
         */
        private List<RePlayVideoData> list;
        /**
         * Primitive, so a response without it reads as 0 rather than 1.
         */
        private int next;

        public List<RePlayVideoData> getList() {
            return list;
        }

        public void setList(List<RePlayVideoData> list) {
            this.list = list;
        }

        public int getNext() {
            return next;
        }

        public void setNext(int next) {
            this.next = next;
        }
    }
}
