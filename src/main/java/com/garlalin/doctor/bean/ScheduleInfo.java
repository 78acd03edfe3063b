/*
 * Holds one schedule summary as seven strings. Counts and time bounds all stay as text, so any
 * arithmetic or time comparison needs the caller to parse them.
 */
package com.garlalin.doctor.bean;

public class ScheduleInfo {

    /**
     * all_count : 2
     * unsatisfy_count : 190
     * all_min : 10:30
     * count : 2
     * all_max : 11:00
     * min : 10:30
     * max : 11:00
     */

    private String count;
    /**
     * Even the count values are strings, so a value such as "190" has to be parsed before it can
     * be compared or added.
     */
    private String unsatisfy_count;
    private String all_min;
    private String all_max;
    private String all_count;
    private String min;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUnsatisfy_count() {
        return unsatisfy_count;
    }

    public void setUnsatisfy_count(String unsatisfy_count) {
        this.unsatisfy_count = unsatisfy_count;
    }

    public String getAll_min() {
        return all_min;
    }

    public void setAll_min(String all_min) {
        this.all_min = all_min;
    }

    public String getAll_max() {
        return all_max;
    }

    public void setAll_max(String all_max) {
        this.all_max = all_max;
    }

    public String getAll_count() {
        return all_count;
    }

    public void setAll_count(String all_count) {
        this.all_count = all_count;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * Declared last, after its accessors; Java lets methods use a field that is declared further
     * down the class.
     */
    private String max;
}
