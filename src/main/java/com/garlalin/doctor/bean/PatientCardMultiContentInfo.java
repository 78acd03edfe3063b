/*
 * Packs a flat list of patient cards into consecutive groups of six so each group can be shown
 * together. tolist walks the list once, assigns card1 through card6 in turn and starts a new group
 * at every sixth index. The last group may be only partly filled, leaving its higher slots null.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;
import java.util.List;

public class PatientCardMultiContentInfo {

    private PatientCardInfo card1;
    private PatientCardInfo card2;
    private PatientCardInfo card3;
    private PatientCardInfo card4;
    private PatientCardInfo card5;
    private PatientCardInfo card6;

    public PatientCardInfo getCard1() {
        return card1;
    }

    public void setCard1(PatientCardInfo card1) {
        this.card1 = card1;
    }

    public PatientCardInfo getCard2() {
        return card2;
    }

    public void setCard2(PatientCardInfo card2) {
        this.card2 = card2;
    }

    public PatientCardInfo getCard3() {
        return card3;
    }

    public void setCard3(PatientCardInfo card3) {
        this.card3 = card3;
    }

    public PatientCardInfo getCard4() {
        return card4;
    }

    public void setCard4(PatientCardInfo card4) {
        this.card4 = card4;
    }

    public PatientCardInfo getCard5() {
        return card5;
    }

    public void setCard5(PatientCardInfo card5) {
        this.card5 = card5;
    }

    public PatientCardInfo getCard6() {
        return card6;
    }

    public void setCard6(PatientCardInfo card6) {
        this.card6 = card6;
    }

    /**
     * For 13 cards, indexes 0–5 and 6–11 fill two full groups, and index 12 opens a third group
     * holding only card1, so the result has three entries.
     */
    public static ArrayList<PatientCardMultiContentInfo> tolist(List<PatientCardInfo> data) {
        ArrayList<PatientCardMultiContentInfo> result = null;
        int len;
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (data == null || data.size() <= 0) {
            return null;
        } else {
            result = new ArrayList<PatientCardMultiContentInfo>();

        }
        PatientCardMultiContentInfo item = null;
        int p;
        len = data.size();
        for (int i = 0; i < len; i++) {
            // i % 6 maps each card to its slot: 0 to card1 up to 5 to card6. Index 0 is also where
            // the finished previous group is added to the result.
            p = i % 6;
            if (p == 0) {
                if (item != null) {
                    result.add(item);
                }

                item = new PatientCardMultiContentInfo();
                item.setCard1(data.get(i));
            } else if (p == 1) {
                if (item != null) {

                    item.setCard2(data.get(i));
                }
            } else if (p == 2) {
                if (item != null) {
                    item.setCard3(data.get(i));
                }
            } else if (p == 3) {
                if (item != null) {

                    item.setCard4(data.get(i));
                }
            }  else if (p == 4) {
                if (item != null) {

                    item.setCard5(data.get(i));
                }
            }  else if (p == 5) {
                if (item != null) {

                    item.setCard6(data.get(i));
                }
            }
        }
        // The loop adds a group only when the next one opens, so the final group, full or partial,
        // is added here.
        if (item != null) {
            result.add(item);
        }
        return result;
    }

}
