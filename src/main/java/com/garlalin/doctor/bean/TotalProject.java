/*
 * Groups three lists of InvitationInfo, for joined, general and recommended projects, in one plain
 * holder with no logic. The fields are package-private and start null, so code that reads a list
 * must handle null until it is set.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class TotalProject {
    List<InvitationInfo> joined_projects;
    List<InvitationInfo> projects;
    List<InvitationInfo> recommend_projects;

    public List<InvitationInfo> getJoined_projects() {
        return joined_projects;
    }

    public void setJoined_projects(List<InvitationInfo> joined_projects) {
        this.joined_projects = joined_projects;
    }

    public List<InvitationInfo> getProjects() {
        return projects;
    }

    public void setProjects(List<InvitationInfo> projects) {
        this.projects = projects;
    }

    public List<InvitationInfo> getRecommend_projects() {
        return recommend_projects;
    }

    public void setRecommend_projects(List<InvitationInfo> recommend_projects) {
        this.recommend_projects = recommend_projects;
    }
}
