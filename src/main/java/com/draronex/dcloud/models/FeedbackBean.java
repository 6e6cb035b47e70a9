/*
 * Serializable carrier of one feedback submission: question type, text, contact number, a path and
 * a list of picture entries. It only stores values; every field starts null or false, and the
 * getters return the stored references, so a caller editing the returned list edits this bean.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * 用户反馈, as the page sends it; each picture is uploaded before the feedback is committed.
 */
public class FeedbackBean implements Serializable {
    private String questionType;
    private String feedbackContent;
    private String contactNum;
    /**
     * Path of the feedback itself, separate from the path held by each FileList entry.
     */
    private String path;
    /**
     * Null until setFileList runs; the class neither creates nor checks this list.
     */
    private List<FileList> fileList;

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getFeedbackContent() {
        return feedbackContent;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.feedbackContent = feedbackContent;
    }

    public String getContactNum() {
        return contactNum;
    }

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<FileList> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileList> fileList) {
        this.fileList = fileList;
    }

    /**
     * One picture: its local path, and once uploaded its OSS path and status.
     */
    public static class FileList implements Serializable {
        private String id;
        private String path;
        /**
         * Stays null until set, so an entry not yet uploaded has no OSS path.
         */
        private String ossPath;
        /**
         * Starts false, as a primitive boolean, so an entry reads as not done until
         * setStatus(true) is called.
         */
        private boolean status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getOssPath() {
            return ossPath;
        }

        public void setOssPath(String ossPath) {
            this.ossPath = ossPath;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
}
