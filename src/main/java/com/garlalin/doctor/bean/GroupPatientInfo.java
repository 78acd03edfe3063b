package com.garlalin.doctor.bean;

/**
 * 分组病人实体类
 * 
 */
public class GroupPatientInfo {
}
