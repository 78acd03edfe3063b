/*
 * Gathers server addresses and the numeric codes for request handling: web and API base URLs,
 * resource type codes, cache modes, a retry count and storage codes. clinic_url, agreement_url,
 * service_logs and change_log_url are concatenated from clinic_base_url, so changing that one
 * value moves all four. login_url, bonus_url and chat_record spell the host out literally.
 */
package com.garlalin.doctor.config;

/**
 * DoctorLib库使用的常量
 */
public class ConstHttpProp {
    /**
     * Starts with ".", so it is a host suffix to follow a subdomain, not a full address.
     */
    public static final String base_url = ".medhub.example";
    public static final String chat_record= "https://work.medhub.example/doctors/easemob_records_with_patient.html";

    public static final String common_problem_url = "https://cms.medhub.example/?p=293";//常见问题
    public static final String clinic_base_url = "https://work.medhub.example";
    public static final String mall_url = "https://mmall.medhub.example";
    public static final String clinic_url = clinic_base_url + "/dapi/v3/";
    public static final String agreement_url = clinic_base_url + "/agreement_doc.html";
    public static final String service_logs = clinic_base_url + "/pages/service_logs";
    public static final String change_log_url = clinic_base_url + "/pages/change_logs?client=doctor";
    public static final String login_url = "https://work.medhub.example/doctors/sign_in";
    public static final String bonus_url = "https://work.medhub.example/pages/bonus/";
    public static final int test = 0;
    public static final int TYPE_JSON = 1000;
    public static final int TYPE_FILE = 500;
    public static final int TYPE_IMAGE = 5000;
    public static final int INTERNAL_TYPE_FILE = 1;
    public static final int INTERNAL_TYPE_CACHE = 2;
    public static final String JPUSH_ALIAS = "doctor_prd_";
    /**
     * 根据缓存不同获取网络的方法
     */
    public static final int CACHE_MODE_AUTO = 0;
    public static final int CACHE_MODE_ONLY_CACHE = 1;
    public static final int CACHE_MODE_NO = 2;
    /**
     * 重连次数
     */
    public static final int ATTEMPTS = 2;
    /**
     * 存储方式类型
     */
    public static final int STORAGE_UNKNOWN = -1;
    /**
     * Storage codes and IMAGE_MAX_SIZE (65,536) repeat the values in ConstFileProp, so the two
     * copies must be changed together.
     */
    public static final int STORAGE_INTERNAL = 1;
    public static final int STORAGE_EXTERNAL = 2;
    public static final long IMAGE_MAX_SIZE = 64 * 1024;
}
