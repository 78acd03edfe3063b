/*
 * Collects the fixed values shared by file storage, IM messaging and group handling: folder names,
 * storage codes, size limits, preference keys, chat types, broadcast actions, message attribute
 * keys and group event keys. Every field is static final, so callers read them through the class
 * name without an instance. The size limits are constant int products widened to long:
 * IMAGE_MAX_SIZE is 64 * 1024 = 65,536 and BIG_SIZE_THRESHOLD is 512 * 1024 * 1024 = 536,870,912,
 * which still fits in an int before widening.
 */
package com.garlalin.doctor.config;

/**
 * 文件管理类使用的常量
 */
public class ConstFileProp {
    /**
     * 根文件夹路径
     */
    public static final String rootFilePath = "garlalin";
    /**
     * 图片的子文件夹
     */
    public static final String IMAGE_CHILD_DIR = "/image";
    /**
     * json的子文件夹
     */
    public static final String JSON_CHILD_DIR = "/json";
    /**
     * 默认存储方式
     */
    public static final int STORAGE_UNKNOWN = -1;
    /**
     * 内部存储
     */
    public static final int STORAGE_INTERNAL = 1;
    /**
     * 外部存储
     */
    public static final int STORAGE_EXTERNAL = 2;
    /**
     * 图片内存最大限制
     */
    public static final long IMAGE_MAX_SIZE = 64 * 1024;
    /**
     * 超过该大小存文件
     */
    public static final long BIG_SIZE_THRESHOLD = 512 * 1024 * 1024;

    /**
     * 图片头
     */
    public static final int IMAGE_DIR = 1;
    /**
     * json头
     */
    public static final int JSON_DIR = 2;
    /**
     * At 255 it lies outside the IMAGE_DIR and JSON_DIR codes (1 and 2), so a caller can tell it
     * apart from both.
     */
    public static final int ERROR = 255;
    /**
     * 内部存储（文件）
     */
    public static final int INTERNAL_TYPE_FILE = 1;
    /**
     * 内部存储（缓存）
     */
    public static final int INTERNAL_TYPE_CACHE = 2;
    /**
     * json文件缓存路径
     */
    public static final String SHARED_PREFERENCES_JSON_DIR = "jsonFileCachePath";
    /**
     * json文件缓存路径状态
     */
    public static final String SHARED_PREFERENCES_JSON_DIR_STATE = "jsonFileCachePathState";
    /**
     * 单聊
     */
    public static final int CHATTYPE_SINGLE = 1;
    /**
     * 群聊
     */
    public static final int CHATTYPE_GROUP = 2;
    /**
     * Plain key strings with camelCase values, unlike the snake_case event keys further down.
     */
    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_USER_ID = "userId";

    /**
     * cmd message的action
     */
    public static final String CMD_MESSAGE_REFRESH_ACTION = "cmd_message_refresh_action";
    /**
     * new message 的action
     */
    public static final String NEW_MESSAGE_REFRESH_ACTION = "new_message_refresh_action";
    /**
     * 官方助手账号
     */
    public static final String COOPERATION_SYSTEM = "cooperation-system";
    /**
     * 判断消息属性的利用常量
     */
    // 超大表情标识
    public static final String MESSAGE_ATTR_IS_BIG_EXPRESSION = "em_is_big_expression";
    // 发送语音聊天
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    // 发送视频聊天
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    // 超大表情对应的id
    public static final String MESSAGE_ATTR_EXPRESSION_ID = "em_expression_id";
    /**
     * 环信消息 最大群成员数
     */
    public static final int GROUP_CHAT_MAX_MEMBERS = 500;
    /**
     * Event key strings; all eleven values are distinct, so they can share one key space without
     * clashing.
     */
    public static final String ON_FROM = "from";
    /**
     * The stored text is "reason", not the field name, so lookups must go through this constant
     * rather than a literal of the name.
     */
    public static final String REMOVED_OR_DESTROYED_FLAG = "reason";
    public static final String ON_MEMBERS_LEAVE_GROUP = "leave_group";
    public static final String SEND_MESSAGE = "message";
    public static final String ONLINE_PATIENT = "online";
    public static final String ON_ADD_DOCTOR_FRIEND = "add_doctor_friend";
    public static final String ON_FRIEND_REQUEST_ACCEPTED = "on_friend_request_accepted";
    public static final String ON_CONTACT_INVITED = "on_contact_invited";
    public static final String ON_CONTACT_DELETED = "on_contact_deleted";
    public static final String ON_GROUP_BE_DELETED = "on_group_be_deleted";
    public static final String ON_GROUP_DESTROY_MEMBERS = "on_group_destroy_members";
    /**
     * 关于EasemobMessage的type的属性名称的常量
     */
    public static final String TYPE_TXT = "txt";
    /**
     * Message type names continue TYPE_TXT; each is a short lowercase string used exactly as
     * written.
     */
    public static final String TYPE_IMG = "img";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_FILE = "file";
    /**
     * on members leave group
     */
    public static final int ON_USER_REMOVED = 0;//被踢出群
    /**
     * The three departure codes are consecutive, 0, 1 and 2, so they can index a three-element
     * array or switch cleanly.
     */
    public static final int ON_SELF_EXIT_GROUP = 1;//主动退出群
    public static final int ON_GROUP_DESTROYED = 2;//群解散
    /**
     * GROUP_ID and GROUP_NAME use camelCase values like EXTRA_USER_ID, while the two flags before
     * them use snake_case.
     */
    public static final String IS_NEW_CREATE = "is_new_create";
    public static final String ON_AUTO_ACCEPT_INVITATION_FROM_GROUP = "on_auto_accept_invitation_from_group";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
}
