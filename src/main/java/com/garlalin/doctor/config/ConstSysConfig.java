/*
 * Holds app-wide settings and key strings: the picture limit, login flag kinds, third-party app
 * ids, storage paths, IM attribute names, preference keys, staff role names, push and broadcast
 * flags, the database name and cache type names. Most fields are constants. The three picture
 * paths call Environment.getExternalStorageDirectory() when the class is first initialized, so
 * loading the class reads the Android environment. maxPictures is a mutable static.
 */
package com.garlalin.doctor.config;

import android.os.Environment;

/**
 * 系统配置使用的常量（很重要的常量可以放到这。）
 */
public class ConstSysConfig {

    /**
     * Not final, unlike its neighbours: any code may change this limit at runtime, and no
     * synchronization governs when other threads see the new value.
     */
    public static int maxPictures = 9 ;
    /**
     * LoginActivity的flag种类
     */
    public static final int isArticleListActivity = 0;
    public static final int isInvitationCodeActivity = 1;
    public static final int isPowerpointTemplateEditListActivity = 3;

    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
    public static final String APP_ID_SINA = "YOUR_SINA_APP_ID";
    /**
     * "ttdys" differs from ConstFileProp.rootFilePath ("garlalin") and from the "/garlalin/image/" paths
     * below.
     */
    public static final String rootFilePath = "ttdys";
    public static final String SYS_CUST_CLIENT = "androidClient";
    /**
     * Computed once at class initialization as the external storage directory plus
     * "/garlalin/image/". Later changes to that directory are not reflected here.
     */
    public static final String DOCTOR_AUTH_PICDIR = Environment.getExternalStorageDirectory() + "/garlalin/image/";
    /**
     * Repeats the directory text instead of reusing DOCTOR_AUTH_PICDIR, so it equals
     * DOCTOR_AUTH_PICDIR + "auth.jpg" only while both literals agree.
     */
    public static final String DOCTOR_AUTH_PICPATH = Environment.getExternalStorageDirectory() + "/garlalin/image/auth.jpg";
    /**
     * A "default/" subfolder of the same image directory, also fixed when the class is
     * initialized.
     */
    public static final String DOCTOR_AVATAR_PICDIR = Environment.getExternalStorageDirectory() + "/garlalin/image/default/";
    /**
     * A custom-scheme link rather than an http address, so it is opened by whatever handles that
     * scheme on the device, not fetched as a web request.
     */
    public static final String REPLENISH_AUTH_URL = "cloudoc://medhub.example/doctor/replenish_auth_requests";
    /**
     * IM Attribute Signs
     */
    // 判断备注字段
    public static final String MESSAGE_ATTR_IS_AUTHENTICATE = "is_authenticate_message";
    public static final String MESSAGE_ATTR_IS_SYSTEM = "is_system_message";
    public static final String MESSAGE_ATTR_IS_INVITATION = "is_invitation_message";
    public static final String MESSAGE_ATTR_IS_CARD = "is_card_message";
    public static final String MESSAGE_MSG_TYPE = "msgtype";//发送系统消息的修改usertext的分类
    /**
     * IM MESSAGE_TEXT_CONTNT
     */
    public static final String MESSAGE_TEXT_CONTENT = "content";//每个人的自定义回复
    public static final String MESSAGE_TEXT_SYSTEM = "system_message";//没有的自定义回复(显示通过验证)
    public static final String EMChatConnected = "onnection";//消息的送达情况
    /**
     * 本地sharedPreference设置修改，（通知排查）
     */
    public static final String NOTIFY_ON_NEW_MSG = "notify_on_new_msg";     //新消息通知
    public static final String NOTIFY_ON_NEW_VERSION = "notify_on_new_version";
    public static final String KEY_DEVICE_ID = "device_id";
    //医生的级别，用来判断专家 可以做什么
    public final static String HEAD_NURSE = "head_nurse";//护士长
    public final static String NURSE = "nurse";//护士
    public final static String EDUCATION_DOAMIN = "education_doamin";//健康科普官
    public final static String CUSTOMER_SERVICE = "customer_service";//客服助手
    public final static String ATTENDING_DOCTOR = "attending_doctor";//主治医生
    public final static String JUNIOR_DOCTOR = "junior_doctor";//住院医生
    public final static String HEALTH_ADMIN = "health_admin";//管理员
    public final static String ASSOCIATE_PROFESSOR = "associate_professor";//副教授
    public final static String PROFESSOR = "professor";//教授
    /**
     * push渲染(power point templates common)
     */
    public static final String new_ppt_from_default = "patient_endpoint";
    public static final String new_ppt_from = "new_ppt_from";
    public static final String publish_ppt_from = "publish_ppt_from";
    public static final String to_ppt_edit_preview_activity = "to_ppt_edit_preview_activity";
    /**
     * Push(common)
     */
    public static final String SOFTWARE_UPDATE = "software_update";
    public static final String PERSON_INFO_UPDATE = "person_info_update";
    public static final String AD_POPUP_FLAG = "ad_popup_flag";
    public static final String AD_LAST_UPDATE_USER_ID = "ad_update_user_id";
    public static final String AD_TIME = "ad_time";
    /**
     * 数据库（公用）
     */
    public static final String dbName = "garlalin.doctor.db";
    public static final String new_status = "new_status";
    /**
     * 广播标识
     */
    public static final String patient_refresh_flag = "patient_refresh_flag";
    public static final String record_status = "record_status";
    public static final String pressure_status = "pressure_status";
    public static final String medication_plan_status = "medication_plan_status";
    public static final String opinion_status = "opinion_status";
    public static final String diabetes_status="diabetes_status";
    public static final String sleep_breath_status="sleep_breath_status";
    public static final String glucose_status="glucose_status";
    //记录
    public static final String blood_fat_new_record = "new_blood_fat_record";//血脂最新一条记录
    public static final String new_respirator_record = "new_respirator_record";//呼吸机最新一条记录


    //case share
    public static final String case_status = "case_status";
    //weixing
    public static final String weixing_code = "weixing_code";
    public static final String weixing_status = "weixing_status";
    public static final String article_edit = "article_edit";

    //通用banner
    public static final String dashboard_banners = "dashboard_banners";
    //常用检索类型
    public static final String user_favourite_queries_type = "user_favourite_queries_type";
    //银行卡类型
    public static final String user_bank_card_type = "user_bank_card_type";
    //患者标签类型
    public static final String patient_tag_type = "patient_tag_type";

}
