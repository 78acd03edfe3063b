/*
 * Groups a flat list of experts into rows of up to four, one ExpertInfo per slot, so each row
 * object holds four consecutive entries of the input.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;
import java.util.List;

public class ExpertMultiContentInfo {

    private ExpertInfo expert1;
    private ExpertInfo expert2;
    private ExpertInfo expert3;
    private ExpertInfo expert4;

    public ExpertInfo getExpert1() {
        return expert1;
    }

    public void setExpert1(ExpertInfo expert1) {
        this.expert1 = expert1;
    }

    public ExpertInfo getExpert2() {
        return expert2;
    }

    public void setExpert2(ExpertInfo expert2) {
        this.expert2 = expert2;
    }

    public ExpertInfo getExpert3() {
        return expert3;
    }

    public void setExpert3(ExpertInfo expert3) {
        this.expert3 = expert3;
    }

    public ExpertInfo getExpert4() {
        return expert4;
    }

    public void setExpert4(ExpertInfo expert4) {
        this.expert4 = expert4;
    }

    /**
     * Returns null for a null or empty list. For example, six experts give two rows: the first
     * holds indices 0 to 3, and the second holds indices 4 and 5 in expert1 and expert2, with
     * expert3 and expert4 left null.
     */
    public static ArrayList<ExpertMultiContentInfo> tolist(List<ExpertInfo> data) {
        ArrayList<ExpertMultiContentInfo> list = null;
        if (data != null && data.size() > 0) {
            list = new ArrayList<>();
            ExpertMultiContentInfo multiContentInfo = null;
            for (int i = 0, len = data.size(); i < len; i++) {
                // Each index that is a multiple of four closes the row built so far and opens a
                // new one, so a row is added to the list only when the next row starts.
                switch (i % 4) {
                    case 0:
                        if (multiContentInfo != null) {
                            list.add(multiContentInfo);
                        }
                        multiContentInfo = new ExpertMultiContentInfo();
                        multiContentInfo.setExpert1(data.get(i));
                        break;
                    case 1:
                        if (multiContentInfo != null) {
                            multiContentInfo.setExpert2(data.get(i));
                        }
                        break;
                    case 2:
                        if (multiContentInfo != null) {
                            multiContentInfo.setExpert3(data.get(i));
                        }
                        break;
                    case 3:
                        if (multiContentInfo != null) {
                            multiContentInfo.setExpert4(data.get(i));
                        }
                        break;
                }
            }
            // The loop adds a row only when the next one begins, so the final row, full or
            // partial, is added here.
            if (multiContentInfo != null) {
                list.add(multiContentInfo);
            }
        }
        return list;
    }
}
