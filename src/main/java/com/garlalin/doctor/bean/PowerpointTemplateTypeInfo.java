/*
 * Groups PowerpointTemplatePreviewInfo items two at a time: each instance holds one item in temp1
 * and an optional second item in temp2. The static tolist builds these pairs from a flat list.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;
import java.util.List;

public class PowerpointTemplateTypeInfo {
    private PowerpointTemplatePreviewInfo temp1;

    public PowerpointTemplatePreviewInfo getTemp1() {
        return temp1;
    }

    public void setTemp1(PowerpointTemplatePreviewInfo temp1) {
        this.temp1 = temp1;
    }

    public PowerpointTemplatePreviewInfo getTemp2() {
        return temp2;
    }

    public void setTemp2(PowerpointTemplatePreviewInfo temp2) {
        this.temp2 = temp2;
    }

    private PowerpointTemplatePreviewInfo temp2;

    // Groups the previews in pairs: even indices go to temp1, odd indices to temp2
    public static ArrayList<PowerpointTemplateTypeInfo>  tolist(List<PowerpointTemplatePreviewInfo> data){
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (data != null && data.size()>0){
            ArrayList<PowerpointTemplateTypeInfo> list = new ArrayList<>();
            PowerpointTemplateTypeInfo templateType = null;
            int len = data.size();
            for (int i = 0; i < len; i++) {
                if (i%2==0){
                    // A new pair starts at every even index, so the previous pair, now complete,
                    // is added first.
                    if (templateType!=null) list.add(templateType);
                    templateType = new PowerpointTemplateTypeInfo();
                    templateType.setTemp1(data.get(i));
                }else if (i%2==1){
                    if (templateType!=null) templateType.setTemp2(data.get(i));
                }
            }
            // Adds the last pair, which the loop itself never adds. With five items this gives
            // three pairs, and the third has temp2 left null.
            if (templateType!=null) list.add(templateType);
            return list;
        }
        return null;
    }
}
