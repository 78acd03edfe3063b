/*
 * Holds a memo text and its change log; both getters turn null into an empty string so callers
 * never get null from them, while the setters store whatever they receive, null included.
 */
package com.garlalin.doctor.bean;

public class CiMemo {

    private String ci_memo;
    /**
     * 病例单变更的记录
     */
    private String ci_memo_change_log;

    public String getCi_memo() {
        return ci_memo == null ? "" : ci_memo;
    }

    public void setCi_memo(String ci_memo) {
        this.ci_memo = ci_memo;
    }

    public String getCi_memo_change_log() {
        return ci_memo_change_log == null ? "" : ci_memo_change_log;
    }

    public void setCi_memo_change_log(String ci_memo_change_log) {
        this.ci_memo_change_log = ci_memo_change_log;
    }
}
