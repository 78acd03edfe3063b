/*
 * Holds the optional extra payloads that can accompany a message: an article, a coupon, a system
 * notice and a separate system_message. Each payload is a plain field with a getter and setter,
 * and any of them stays null until set.
 */
package com.garlalin.doctor.bean;

public class ExtMsgInfo {
    private MsgArticleInfo article;
    private MsgCoupon coupon;
    private MsgSystem system;
    /**
     * This field is separate from system and has its own type, CooperationSysMsg, so the two are
     * set and read independently.
     */
    private CooperationSysMsg system_message;

    public CooperationSysMsg getSystem_message() {
        return system_message;
    }

    public void setSystem_message(CooperationSysMsg system_message) {
        this.system_message = system_message;
    }

    public MsgArticleInfo getArticle() {
        return article;
    }

    public void setArticle(MsgArticleInfo article) {
        this.article = article;
    }

    public MsgCoupon getCoupon() {
        return coupon;
    }

    public void setCoupon(MsgCoupon coupon) {
        this.coupon = coupon;
    }

    public MsgSystem getSystem() {
        return system;
    }

    public void setSystem(MsgSystem system) {
        this.system = system;
    }
}
