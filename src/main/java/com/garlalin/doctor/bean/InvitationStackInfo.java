/*
 * Packs a flat list of invitations into consecutive groups of three so each group can be shown
 * together. tolist walks the list once and fills info1, info2 and info3 in turn. A new group
 * starts at every third index, and the last group may be only partly filled.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;
import java.util.List;

public class InvitationStackInfo {

    private InvitationInfo info1;
    private InvitationInfo info2;
    private InvitationInfo info3;

    public InvitationInfo getInfo3() {
        return info3;
    }

    public void setInfo3(InvitationInfo info3) {
        this.info3 = info3;
    }

    public InvitationInfo getInfo1() {
        return info1;
    }

    public void setInfo1(InvitationInfo info1) {
        this.info1 = info1;
    }

    public InvitationInfo getInfo2() {
        return info2;
    }

    public void setInfo2(InvitationInfo info2) {
        this.info2 = info2;
    }

    /**
     * i % 3 picks the slot: 0 closes the previous group and opens a new one, 1 and 2 fill it. For
     * 7 invitations, indexes 0–2 and 3–5 fill two groups, and index 6 opens a third with only
     * info1 set.
     */
    public static ArrayList<InvitationStackInfo> tolist(List<InvitationInfo> data) {
        ArrayList<InvitationStackInfo> result = null;
        int len;
        // Null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (data == null || data.size() <= 0) {
            return null;
        } else {
            result = new ArrayList<InvitationStackInfo>();

        }
        InvitationStackInfo item = null;
        int p;
        len = data.size();
        for (int i = 0; i < len; i++) {
            p = i % 3;
            if (p == 0) {
                if (item != null) {
                    result.add(item);
                }

                item = new InvitationStackInfo();
                item.setInfo1(data.get(i));
            } else if (p == 1) {
                if (item != null) {

                    item.setInfo2(data.get(i));
                }
            } else if (p == 2) {
                if (item != null) {
                    item.setInfo3(data.get(i));
                }
            }
        }
        // The loop adds a group only when the next one starts, so the last group is added here.
        if (item != null) {
            result.add(item);
        }
        return result;
    }
}
