/*
 * Describes one card: drawable and string resource ids, a tip flag, a class reference and a card
 * type string, all as plain getters and setters. PatientCardMultiContentInfo groups these cards
 * six at a time.
 */
package com.garlalin.doctor.bean;

public class PatientCardInfo {
    private int imgId;
    private int stringId;
    private boolean is_tip;
    /**
     * Stores a class reference, which may be null; this bean never instantiates it.
     */
    private Class<?> cls;
    private String cardType;


    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public int getStringId() {
        return stringId;
    }

    public void setStringId(int stringId) {
        this.stringId = stringId;
    }

    public boolean isIs_tip() {
        return is_tip;
    }

    public void setIs_tip(boolean is_tip) {
        this.is_tip = is_tip;
    }

    public Class<?> getCls() {
        return cls;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
