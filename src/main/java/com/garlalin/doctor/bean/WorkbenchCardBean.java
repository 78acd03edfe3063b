package com.garlalin.doctor.bean;

/**
 * Card data for the workbench. imageResId is an int stored exactly as passed.
 */
public class WorkbenchCardBean {
    private int imageResId;
    private String title;
    private boolean show_red_circle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShow_red_circle() {
        return show_red_circle;
    }

    public void setShow_red_circle(boolean show_red_circle) {
        this.show_red_circle = show_red_circle;
    }
    public WorkbenchCardBean(){}

    /**
     * Arguments come as title, imageResId, flag.
     */
    public WorkbenchCardBean(String title,  int imageResId, boolean show_red_circle) {
        this.title = title;
        this.imageResId = imageResId;
        this.show_red_circle = show_red_circle;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
