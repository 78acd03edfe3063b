package com.garlalin.doctor.fragment.faceserver;

/**
 * 此接口作为Activity发起请求时 传递的接口
 *  success 根据请求成功后获取到JSONObjectProxy转换为调用Activity自定义的对象
 *  error 根据请求失败后或出现非网络错误时的回调方法
 *
 * @param <T> 为具体Activity 请求成功后封装想要获取的对象
 */
public interface BaseCall<T> {
    /**
     * Called with the converted result after the server reports success.
     */
    void success(T t);
    void error(String message);
}
