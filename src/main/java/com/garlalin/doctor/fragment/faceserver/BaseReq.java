package com.garlalin.doctor.fragment.faceserver;

/**
 * BaseReq作为参数封装对象的基础类
 * 目前基类没有什么用处 单单作为标识
 */
public class BaseReq {
}
