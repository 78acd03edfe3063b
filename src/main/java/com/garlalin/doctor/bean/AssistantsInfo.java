/*
 * Holds a flag and a list of SmallDoctorInfo entries; getCloudoc_assistantsName joins their names
 * with commas, so names A and B give "A,B", and a null or empty list gives an empty string.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class AssistantsInfo {

  private int im_all;//是否向助手发起群聊

  private List<SmallDoctorInfo> doctors;

  public int getIm_all() {
    return im_all;
  }

  public void setIm_all(int im_all) {
    this.im_all = im_all;
  }

  public List<SmallDoctorInfo> getDoctors() {
    return doctors;
  }

  public void setDoctors(List<SmallDoctorInfo> doctors) {
    this.doctors = doctors;
  }

  public String getCloudoc_assistantsName() {
    StringBuilder name = new StringBuilder("");
    if (doctors != null && doctors.size() > 0) {
      for (int i = 0; i < doctors.size(); i++) {
        name.append(doctors.get(i).getName());
        if (i != doctors.size() - 1) {
          name.append(",");
        }
      }
    }
    return name.toString();
  }
}
