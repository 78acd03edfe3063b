package com.garlalin.doctor.bean;

/**
 * Card data for the workbench. imageView is an int stored exactly as passed.
 */
public class WorkbenchCardBean {
    private int imageView;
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
     * Arguments come as title, imageView, flag.
     */
    public WorkbenchCardBean(String title,  int imageView, boolean show_red_circle) {
        this.title = title;
        this.imageView = imageView;
        this.show_red_circle = show_red_circle;
    }

    public int getImageView() {
        return imageView;
    }

    public void setImageView(int imageView) {
        this.imageView = imageView;
    }
}
