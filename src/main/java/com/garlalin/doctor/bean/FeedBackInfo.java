/*
 * Pairs a feedback summary with the list of image strings attached to it, exposed through plain
 * getters and setters.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class FeedBackInfo {
    private FeedBackSummaryInfo feedback;
    /**
     * Stays null until set; the getter returns the stored list itself.
     */
    private List<String> feedback_images;

    public FeedBackSummaryInfo getFeedback() {
        return feedback;
    }

    public void setFeedback(FeedBackSummaryInfo feedback) {
        this.feedback = feedback;
    }

    public List<String> getFeedback_images() {
        return feedback_images;
    }

    public void setFeedback_images(List<String> feedback_images) {
        this.feedback_images = feedback_images;
    }
}
