package com.garlalin.doctor.bean;

/**
 * A followed doctor or a follower. The server sends the same fields as PersonDetailInfo.
 */
public class FollowAndFansInfo extends PersonDetailInfo {
}
