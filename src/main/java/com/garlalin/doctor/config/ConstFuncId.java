/*
 * Holds the relative request paths, path pieces and query templates for the server API, as string
 * constants plus static builders that splice ids and parameters into them. No value carries a
 * scheme or host, so each must be joined to a base address. Slashes differ by role: values like
 * "doctors/" end in a slash for an id to follow, values like "/detail" or "/records" start with
 * one to be added after an existing path, and values ending in "?" or "=" expect parameters after
 * them. Builders only concatenate their arguments, with no checking or encoding.
 */
package com.garlalin.doctor.config;

public class ConstFuncId {
    /**
     * A key name rather than a request path.
     */
    public static final String FUNCTION_ID = "functionId";
    /**
     * Already carries its query string, so any further parameter must be joined with "&", not "?".
     */
    public static final String version = "version?platform=android";//版本更新
    public static final String app_logs = "app_logs";//提交日志
    public static final String crash_handler = "servletlog/log";//崩溃日志
    //图文咨询
    public static final String ONLINE_PATIENT_CONSULTING = "im_orders/air_flows?state=consulting";//正在进行
    //easemob账号获取
    public static final String air_flows_easemob_accounts = "im_orders/air_flows_easemob_accounts";//获取easemob账号
    /**
     * The same path as the start of ONLINE_PATIENT_CONSULTING, without the state=consulting
     * filter.
     */
    public static final String im_orders_air_flows = "im_orders/air_flows";//同步服务信息
    //注册
    public static final String sign_up = "doctors/sign_up";//注册
    /**
     * The trailing slash lets an id follow directly: "doctors/" + "42" gives "doctors/42".
     */
    public static final String doctors = "doctors/";//修改医生信息
    public static final String doctors_speciality = "doctors/speciality";//带权重的擅长
    public static final String levels = "doctors/levels";//职位
    public static final String doctors_price = "doctors/price";//服务价格
    public static final String auto_reply_setting = "doctors/settings";//自动回复
    public static final String doctors_description = "doctors/description";//个人简介
    public static final String doctors_services_status = "doctors/services_status";//接诊状态
    public static final String doctors_service_logs = "doctors/service_logs";//服务记录
    public static final String myself_avatar = "doctors/avatar";//头像
    public static final String qrcode = "doctors/qrcode";//二维码
    //认证
    public static final String auth_images = "doctors/auth_images";//认证图片格式
    public static final String auth_info = "doctors/simple_auth";//PATCH 简单信息认证，无需图片
    public static final String auth = "doctors/auth";
    public static final String replenish_auth_requests = "doctors/replenish_auth_requests";//医生补充资料：职称证，执业证；
    //群消息的来源
    public static final String send_group_message_source = "send_group_message_source";//群消息来源的标记
    //验证短信
    public static final String get_sms = "sms";//获取验证短信
    public static final String voice_verify = "voice_verify";//获取语音验证码
    //医生信息
    public static final String base_info = "doctors/base_info";//医生基本信息
    public static final String password = "doctors/password";//新密码
    public static final String current = "doctors/current";//获取当前登陆医生信息
    public static final String easemob_groups = "easemob_groups";//医信群列表
    public static final String messages = "messages";//关怀列表
    public static final String create_board_messages = "clinic_board_messages";
    // 格式参数依次为：page, limit, filter
    public static final String board_messages = "board_messages?page=%d&limit=%d&filter=%s";
    public static final String doctors_kindnesses = "doctors/kindnesses";//每日关怀
    //retrieve password
    public static final String verify_mobile_num = "doctors/password_resets/verify_mobile_num";//检验手机号
    public static final String password_resets = "/doctors/password_resets";//找回密码
    //分组
    public static final String tags = "patients/filter";//患者筛选
    public static final String tags_search = "patients/search";//患者搜索
    public static final String patients = "patients";
    public static final String groups = "groups";
    /**
     * Has slashes at both ends, so it joins a preceding segment to a following id: "x" +
     * doctors_groups + "5" gives "x/doctors/groups/5".
     */
    public static final String doctors_groups = "/doctors/groups/";
    public static final String waiting_call_orders = "/waiting_call_orders";//需要回复
    /**
     * The same bare string that the call-order builders below use as their prefix.
     */
    public static final String no_time_patient_list = "call_orders";//待回复(非空闲)
    //search
    public static final String general_search = "patients/general_search";//超级检索
    /**
     * The circle=following filter is fixed inside the value, so any other circle needs a different
     * string.
     */
    public static final String my_friend = "tweets?circle=following";//关注的动态
    public static final String ongoing_list = "patients/ongoing_list";//联系人列表
    public static final String my_fans = "followers";//粉丝
    public static final String my_followers = "following";//关注
    public static final String dynamic_message = "tweets/notifications";//动态消息
    public static final String doctors_group_my_dynamic = "myself/";//我的动态
    public static final String doctors_group_dynamic = "tweets/";//动态
    public static final String person_dynamic = "tweets";//个人动态
    /**
     * Only a suffix: it starts with "/" and names no resource, so it goes after a path and id, as
     * in "tweets/" + "9" + "/detail" = "tweets/9/detail".
     */
    public static final String dynamic_detail = "/detail";//动态详情
    public static final String delete_comments = "comments/";//删除评论
    public static final String getComments = "/product/getCommentListByProductId";//获取商品评论列表
    public static final String profiles = "profiles/";
    public static final String doctors_quick_reply = "doctors/quick_reply";//修改快速回复
    public static final String search_text = "patients/search_text";//患者检索
    public static final String doctors_search_text = "doctors/search_text";//医生检索
    public static final String doctors_general_search = "/doctors/general_search";//DOCTORS查询接口
    public static final String doctors_friend_info = "/doctors/friend_info";//好友查询接口
    public static final String doctors_friends = "/doctors/friends";//创建关注
    public static final String doctors_request_add_friend = "/request_add_friend";//添加好友需要确认接口
    public static final String doctors_batch_search = "doctors/friend_infos";//批量查询医生信息

    /**
     * Base of the getBookings and setAppointmentStatus paths below, which add an id and
     * "/bookings".
     */
    public static final String time_slots = "time_slots";//预约时间查询
    /**
     * Builders are static final, so a subclass cannot hide them. Each splices its arguments
     * verbatim: getBookings("12") returns "time_slots/12/bookings", and a null id becomes the text
     * "null".
     */
    public static final String getBookings(String time_slot_id) {

        return "time_slots/" + time_slot_id + "/bookings";//查询已预约患者列表
    }

    /**
     * Extends the getBookings path with one booking id: ("12", "3") gives
     * "time_slots/12/bookings/3".
     */
    public static final String setAppointmentStatus(String time_slot_id, String bookings_id) {

        return "time_slots/" + time_slot_id + "/bookings/" + bookings_id;//设置预约状态
    }

    /**
     * Base of getCall, which adds an id and "/call_orders".
     */
    public static final String call_time_slots = "call_time_slots";//回电时间查询
    /**
     * For example ("4") gives "call_time_slots/4/call_orders".
     */
    public static final String getCall(String call_time_slot_id) {

        return "call_time_slots/" + call_time_slot_id + "/call_orders";//查询待呼叫患者列表
    }

    /**
     * The three call-order builders share the prefix "call_orders/" + id. setToCall adds "/call",
     * getPhoneDetails adds nothing and setConfirmedCall adds "/complete", so id "8" gives
     * "call_orders/8/call", "call_orders/8" and "call_orders/8/complete".
     */
    public static final String setToCall(String call_order_id) {

        return "call_orders/" + call_order_id + "/call";//呼叫
    }

    public static final String getPhoneDetails(String call_order_id) {

        return "call_orders/" + call_order_id;//呼叫详情

    }

    public static final String setConfirmedCall(String call_order_id) {

        return "call_orders/" + call_order_id + "/complete";//确认呼叫完成
    }

    public static final String departments = "doctors/departments";//获取科室名称列表
    public static final String bank_lists = "bank_cards/bank_lists";//获取银行列表
    /**
     * Name and page go straight into the query: ("Hangzhou", 2) gives
     * "hospitals?city_name=Hangzhou&page=2". The name is inserted as given, without URL encoding.
     */
    public static final String getHospital(String name, int page) {

        return "hospitals?city_name=" + name + "&page=" + page;//医院名称搜索
    }

    //邀请
    public static final String sendInvitation = "invitations";
    /**
     * Uses the same "invitations" base as sendInvitation and adds a role filter: ("a") gives
     * "invitations?role=a".
     */
    public static final String getInvitationInfo(String state) {

        return "invitations?role=" + state;
    }

    /**
     * The int id is written in decimal: 15 gives "invitations/15".
     */
    public static final String setInvitationInfo(int invitation_id) {

        return "invitations/" + invitation_id;
    }

    public static final String glucose_records_list = "/records/new_list";//血糖基本数据服务
    public static final String glucose_records_chart = "/records/chart";//新血糖数据 获取图表
    public static final String case_share_url = "url/parsed";//病例链接
    public static final String put_case_share_url = "create_external_link_tweet";//创建病例
    public static final String original_case_sub_type = "create_sub_tweet";//创建子病例
    public static final String modify_original_case_sub_tweets = "sub_tweets/";//修改子病例
    public static final String modify_original_case = "/modify";//修改病例
    public static final String create_original_anamnese_tweet = "create_original_anamnese_tweet";//创建原始病例
    public static final String call_bookings = "/call_bookings";//预约回电
    public static final String call_informations = "call_informations";//注意事项
    public static final String ci_memo = "ci_memo";//备注
    //专属电话回电
    public static final String clinic = "clinic";//查询隶属科室信息
    public static final String clinic_logo = "clinic/logo";//科室logo
    public static final String clinic_feedback = "/feedback";//专属电话反馈
    public static final String feedback_images = "/feedback/images";//反馈图片
    //用药
    public static final String medicines_query = "/medicines/search";//用药查询
    public static final String medicines_catelog = "/medicines/catalog";//获取类别
    public static final String medicines_sub_types = "/medicines/sub_types";//药品类型查询
    public static final String medicines = "/medicines/";//新增个人药品
    //action/list,发现action显示列表
    public static final String communities_actions_list = "communities/actions_list";//获取发现服务列表
    public static final String communities_can_recommand_list = "communities/can_recommand_list";//获取成员
    //创建动态和病例
    public static final String courses_status_list = "courses/status_list";//获取课程/病例/讨论 的所属科室,专业
    public static final String courses_visibilities = "courses/visibilities";//获取公开状态,课程等状态
    public static final String courses = "courses";//课程,病例,讨论的创建
    public static final String projects_join = "projects/join";//参与项目创建帖子
    public static final String projects = "projects";//获取项目列表
    public static final String corporation = "corporation";//获取企业列表
    public static final String corporation_clinics = "corporation/clinics";//企业科室
    public static final String corporation_doctors = "corporation/doctors";//企业医生
    /**
     * The value is "communities", the same base as communities_actions_list, not the field name.
     */
    public static final String articles = "communities";//获取社区列表
    public static final String document_templates = "document_templates";//文档模板
    public static final String courses_mdp_doctor_version_list = "courses/mdp_doctor_version_list";//获取医三级联动数据
    //当日的数据
    public static final String exceptional_warning_today = "alerts";
    /**
     * Ends in "?", so the caller writes query parameters directly after it.
     * cloudoc_assistants_history and exceptional_warning_day_redaction below follow the same
     * pattern.
     */
    public static final String exceptional_warning_patient = "/day?";

    public static final String assay = "/assay";
    public static final String complication = "/complication";//并发症
    public static final String habit = "/habit";//习惯
    public static final String diabetes = "/diabetes";//血糖
    public static final String hypertension = "hypertension/";//血压
    public static final String lipid_record = "blood_fats";//血脂
    public static final String step_records = "step_records";//步数记录
    //慢病管理APIURL
    public static final String target = "/target";//管理目标
    public static final String family = "/family";//患者家庭管理
    public static final String physical = "/physical"; //体征
    public static final String clinic_doctors = "clinic/doctors";//科室医生
    //adsnew
    public static final String ads_new = "ads/new";
    public static final String records = "/records";
    public static final String base = "/base";
    /**
     * Ends in "device=", so the device value goes right after it: "/history?device=" + "3" gives
     * "/history?device=3". exceptional_warning_history_redaction works the same way.
     */
    public static final String exceptional_warning_history = "/history?device=";//设备历史,按时间间隔
    public static final String respirators_records = "/respirators/records";//呼吸机记录
    public static final String exceptional_warning_day_redaction = "/day_redaction?";//当日数据缩略
    public static final String exceptional_warning_history_redaction = "/history_redaction?device=";
    public static final String respirators = "/respirators";//呼吸机
    public static final String hypertension_combined_dairy = "/hypertensions/combined_dairy";//四种仪器的指定时间某项的报表(汇总)
    public static final String hypertension_combined_chart = "/hypertensions/combined_chart";//四种仪器的指定时间某项的图表
    public static final String hypertension_dairy_redaction = "/hypertensions/dairy_redaction";//单一仪器的指定时间某项的报表
    public static final String hypertension_list = "/hypertensions/list";//某项报表按指定时段当天的(所有)数据
    public static final String hypertension_list_redaction = "/hypertensions/list_redaction";//某项报表 按时段指定秒 的(所有)数据,精确的秒
    /**
     * Ends in "type=", so the chart type is appended directly after it.
     */
    public static final String breath_charts = "/charts?type=";
    public static final String charts_records = "/charts/records";//呼吸机图表
    public static final String anamneses = "/anamneses";//病历
    public static final String anamneses_images = "anamneses/images";//病历图片
    public static final String bank_cards = "bank_cards";//银行卡
    //助手
    public static final String cloudoc_assistants = "/cloudoc_assistants";
    public static final String cloudoc_assistants_detail = "/detail";
    public static final String cloudoc_assistants_history = "/history?";
    /**
     * 处方操作
     */
    public static final String add_solution = "/prescriptions";//新建处方
    public static final String add_solution_form = "/prescriptions/new";//新建处方表单
    /**
     * edit_solution and edit_solution_form both hold "/prescriptions/", so the two cannot be told
     * apart by value.
     */
    public static final String edit_solution = "/prescriptions/";//编辑处方
    public static final String edit_solution_form = "/prescriptions/";//处方完成编辑
    public static final String frequently_used_tags = "doctors/favourite_queries";//常用检索
    //组诊历史
    public static final String groupConsultationHistory(int patientId, int limitId, int limitSize) {
        return "patients/" + patientId + "/illness_discourse_opinions" + "?limit_id=" + limitId + "&limit_size=" + limitSize;

    }

    /**
     * patientServicePrice(7) returns "patients/7/service_price", the base that
     * patientRecoveryServicePrice extends.
     */
    public static final String patientServicePrice(int patientId){
        return "patients/"+patientId+"/service_price";
    }


    /**
     * Adds the status as a service_type query: (7, "x") gives
     * "patients/7/service_price?service_type=x". The string is not encoded.
     */
    public static final String patientRecoveryServicePrice(int patientId, String patientStatus){
        return "patients/"+patientId+"/service_price"+"?service_type="+patientStatus;
    }
}
