/*
 * Shows a share sheet for a ShareMessage passed in the launching intent: a one-row grid of WeChat
 * chat, WeChat timeline, Weibo, QQ and, optionally, SMS, plus optional rows to delete a post or to
 * edit or delete an article. init reads the intent extras. initView then measures the screen,
 * builds the grid in setValue and registers the WeChat, Weibo and QQ clients. A grid tap goes
 * through shareMsgNew, which checks the network and installed packages and then hands off to a
 * per-platform method that builds an SDK request from the message type (0 for a link, 1 for a
 * local image). Results return through the QQ listener, through onResponse via onNewIntent for
 * Weibo, and through onActivityResult. All of these paths share the can_share flag. Deletions run
 * as HttpTask requests and report back to the caller with setResult before finish.
 */
package com.garlalin.doctor.activity.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.EditArticleActivity;
import com.garlalin.doctor.adapter.ShareGridViewAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.ShareMessage;
import com.garlalin.doctor.bean.SharePlatformInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.sina.AccessTokenKeeper;
import com.garlalin.doctor.tool.CommonUtils;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.URLImageParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享功能列表界面
 *
 */
public class ShareActivity extends BaseActivity implements IWeiboHandler.Response {

    /**
     * Number of grid columns that fit across the screen. Each column is widthPixels / NUM wide, so
     * on a 1080 px screen a column is 270 px, and a fifth (SMS) column runs past the edge into the
     * horizontal scroll view.
     */
    private int NUM = 4;
    private GridView gridView;
    private List<SharePlatformInfo> data;
    private Button cancel_btn;
    private ShareMessage share_msg;
    private DisplayMetrics dm;
    /**
     * Column width in pixels, computed in initView. setValue multiplies it by the item count to
     * size the grid.
     */
    private int LIEWIDTH;
    /**
     * Set from the HAS_SMS extra. When true, setValue appends a fifth, SMS entry to the grid.
     */
    private boolean has_sms = false;
    /**
     * Grid clicks act only while this is true. The cancel, failure, missing-app and no-network
     * paths, and the hand-over to WeChat, set it back to true so the user can try again.
     */
    private boolean can_share = true;// 防止重复点击分享
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout delete_dynamic_ly, show_delete_dynamic_ly,
            show_opt_article_ly, edit_article_ly, delete_article_ly;
    /**
     * Set from the can_delete extra. It only controls whether the delete-post row is shown and
     * wired up.
     */
    private boolean showDelete;

    /**
     * Post id that deleteMyDynamic puts into the request path. It is -1 when the extra is missing.
     */
    private int dynamic_id;
    /**
     * Chooses the wording of the delete prompt in showConfirmDialog. A value of 2 asks about a
     * case; 1 and every other value ask about a post.
     */
    private int cat_id;
    /**
     * Echoed back as POSITION after a successful post delete, so the caller knows which list row
     * to drop. It defaults to 0.
     */
    private int position;

    // 新浪微博分享
    public static final String REDIRECT_URL = "http://www.share-host.example/";
    /**
     * Permission list sent with REDIRECT_URL in the AuthInfo that shareToSina builds when it has
     * to go through Weibo authorization instead of the installed client.
     */
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,invitation_write";

    /**
     * 微博分享接口实例
     */
    private IWeiboShareAPI mWeiboShareAPI = null;

    // QQ分享
    public static Tencent mTencent;
    /**
     * Screen size in pixels. wechatShare bounds image thumbnails to one eighth of each side, so a
     * 1080x1920 screen gives at most 135x240.
     */
    private int width_screen, height_screen;
    /**
     * WeChat client, created and registered in registerWX and used by wechatShare to send
     * requests.
     */
    private IWXAPI wxApi;
    /**
     * When present, this turns on the edit/delete article row, and its id forms the delete path in
     * delete_article.
     */
    private ArticleInfo article_info;// 医学文章
    /**
     * Request code for EditArticleActivity. onActivityResult matches it to receive the edit
     * outcome.
     */
    private static final int EDIT_ARTICLE_FLAG = 1;
    /**
     * Built in registerQQ and passed both to mTencent.shareToQQ and to
     * Tencent.onActivityResultData, so QQ results reach the same handlers whichever way they
     * arrive.
     */
    private IUiListener qqShareListener = null;

    /** {@inheritDoc} */
    @Override
    protected void setCurrentContentView() {
        // The layout must contain every id looked up in initView, or the later casts and listener
        // setup fail.
        setContentView(R.layout.share_layout);
    }

    /** {@inheritDoc} */
    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.share_to);
        // May be null. Grid taps then do nothing, because onItemClick only shares when a message
        // exists.
        share_msg = getIntent().getParcelableExtra("SHARE_MSG");
        has_sms = getIntent().getBooleanExtra("HAS_SMS", false);// 默认没有短信图标
        // 是否删除动态按钮,默认：不显示
        showDelete = getIntent().getBooleanExtra("can_delete", false);
        // Both ids default to -1 when the caller omits them.
        dynamic_id = getIntent().getIntExtra("dynamic_id", -1);
        cat_id = getIntent().getIntExtra("cat_id", -1);

        // 删除后回传给列表的位置
        position = getIntent().getIntExtra("position", 0);
        // A null value hides the article actions in setValue.
        article_info = getIntent().getParcelableExtra("article_info");

        // The saved state is passed on so registerWeibo can tell a re-created page apart from a
        // fresh one.
        initView(savedInstanceState);
    }

    /**
     * 初始化界面
     */
    private void initView(Bundle savedInstanceState) {
        // These rows are only shown or hidden later in setValue, depending on showDelete and
        // article_info.
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        delete_dynamic_ly = (LinearLayout) findViewById(R.id.delete_dynamic_ly);
        show_delete_dynamic_ly = (LinearLayout) findViewById(R.id.show_delete_dynamic_ly);
        show_opt_article_ly = (LinearLayout) findViewById(R.id.show_opt_article_ly);
        edit_article_ly = (LinearLayout) findViewById(R.id.edit_article_ly);
        delete_article_ly = (LinearLayout) findViewById(R.id.delete_article_ly);

        gridView = (GridView) findViewById(R.id.gridView);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        // Cancel returns RESULT_OK with an empty intent, so the caller finds none of the delete or
        // edit flags that the other exits set.
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        // Must run before the next line, because dm is only created inside getScreenDen.
        getScreenDen();// 根据手机屏幕的对GridView的每一列的宽度进行设置
        LIEWIDTH = dm.widthPixels / NUM;
        width_screen = dm.widthPixels;
        height_screen = dm.heightPixels;
        // setValue reads LIEWIDTH and dm, so it has to follow the measurements above.
        setValue();
        registerWX();// 微信
        registerWeibo(savedInstanceState);// sina微博分享
        registerQQ();// QQ
        if (share_msg != null && share_msg.getImg_url() != null
                && share_msg.getImg_url().contains("http://")) {// http开头的网址
            URLImageParser urlImgParser = new URLImageParser(null, this);
            share_msg.setDrawable(urlImgParser.getDrawable(share_msg
                    .getImg_url()));
        }

    }

    private void registerWX() {
        // The same app id is used both to create the client and to register it. sendReq in
        // wechatShare relies on this registration.
        wxApi = WXAPIFactory.createWXAPI(ShareActivity.this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 注册微博
     */
    private void registerWeibo(Bundle savedInstanceState) {
        // The guard keeps an existing instance if this is ever called again on the same activity.
        if (mWeiboShareAPI == null) {
            // 获取微博的实例
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
                    "YOUR_WEIBO_APP_KEY");
            // 注册应用到新浪微博
            mWeiboShareAPI.registerApp();
            // When the page is re-created with saved state, the current intent may carry Weibo's
            // reply, and handling it here delivers that reply to onResponse.
            if (savedInstanceState != null) {// 点击后返回
                mWeiboShareAPI.handleWeiboResponse(getIntent(),
                        ShareActivity.this);
            }
        }
    }

    /**
     * 实例化qq分享对象
     */
    private void registerQQ() {
        // mTencent is static, so it is created once per process and reused by later instances of
        // this page.
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    ShareActivity.this);
        }
        // Built fresh on every registerQQ call. Cancel and error release the can_share guard;
        // onComplete only shows a toast and leaves the guard as it is.
        qqShareListener = new IUiListener() {
            @Override
            public void onCancel() {
                can_share = true;
                Toast.makeText(getCurrentActivity(), R.string.share_canceled,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(Object response) {
                Toast.makeText(getCurrentActivity(), R.string.share_success,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(UiError uiError) {
                can_share = true;
                Toast.makeText(getCurrentActivity(),
                        getString(R.string.share_failed) + uiError.errorMessage, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * 微博分享回调
     *
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // A null response is ignored, and the page stays open.
        if (baseResp != null) {
            switch (baseResp.errCode) {
                // Success does not touch can_share because the page closes right after the switch.
                case WBConstants.ErrorCode.ERR_OK:
                    Toast.makeText(ShareActivity.this, R.string.share_success,
                            Toast.LENGTH_LONG).show();
                    break;
                case WBConstants.ErrorCode.ERR_CANCEL:
                    can_share = true;
                    Toast.makeText(ShareActivity.this, R.string.share_canceled,
                            Toast.LENGTH_LONG).show();
                    break;
                case WBConstants.ErrorCode.ERR_FAIL:
                    can_share = true;
                    Toast.makeText(
                            ShareActivity.this,
                            getString(R.string.share_failed) + "Error Message: "
                                    + baseResp.errMsg, Toast.LENGTH_LONG)
                            .show();
                    break;
                default:
                    can_share = true;
                    Toast.makeText(ShareActivity.this,
                            getString(R.string.share_unknown_error) + "Error Message: " + baseResp.errMsg,
                            Toast.LENGTH_LONG).show();
                    break;
            }
            // Every non-null response closes the page, whether it reports success, cancel or
            // failure.
            finish(); // 回调后关闭页面
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Weibo returns to this activity with a new intent. handleWeiboResponse parses it and
        // calls onResponse. mWeiboShareAPI was created during init, so it is set by the time this
        // runs.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * 获取数据进行界面初始化的显示
     */
    private void setValue() {
        ShareGridViewAdapter adapter = new ShareGridViewAdapter(
                getCurrentActivity());
        gridView.setAdapter(adapter);
        // List order fixes grid positions: 0 WeChat chat, 1 WeChat timeline, 2 Weibo, 3 QQ, and 4
        // SMS only when has_sms. onItemClick looks up data by that same position.
        data = new ArrayList<SharePlatformInfo>();
        // The display names in these entries are the literals that shareMsgNew compares, so
        // renaming one here without changing it there stops that platform from dispatching.
        data.add(new SharePlatformInfo("微信", R.drawable.weixin,
                "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm", "微信"));
        data.add(new SharePlatformInfo("朋友圈", R.drawable.friend,
                "com.tencent.mm.ui.tools.ShareToTimeLineUI", "com.tencent.mm", "微信"));
        data.add(new SharePlatformInfo("微博", R.drawable.weibo,
                "com.sina.weibo.EditActivity", "com.sina.weibo", "新浪微博"));
        data.add(new SharePlatformInfo("QQ", R.drawable.qq,
                "com.tencent.mobileqq.activity.JumpActivity", "com.tencent.mobileqq", "QQ"));
        if (has_sms) {
            // The SMS entry is matched by name in shareMsgNew before any package check, so its
            // package string is never looked up.
            data.add(new SharePlatformInfo("短信", R.drawable.sms, "sms", "sms", "短信"));
        }
        adapter.addData(data);

        // The grid is as wide as all its columns together: 4 items at 270 px give 1080 px, which
        // fills the screen, and 5 give 1350 px, which the scroll view lets the user slide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adapter.getCount() * LIEWIDTH,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(dm.widthPixels / NUM);
        gridView.setStretchMode(GridView.NO_STRETCH);
        // One column per item keeps every entry on a single row.
        gridView.setNumColumns(adapter.getCount());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The guard is cleared before shareMsgNew runs, so a second tap during the
                // hand-off is ignored until one of the result paths sets it back.
                if (can_share) {
                    SharePlatformInfo sharePlatform = data.get(position);
                    // With no message, the guard stays true and the tap has no effect.
                    if (share_msg != null) {
                        can_share = false;
                        shareMsgNew(sharePlatform, share_msg);
                    }
                }
            }
        });// 设置选择的响应事件
        // The delete-post row is wired up only when the caller allowed deletion.
        if (showDelete) {// 删除动态
            show_delete_dynamic_ly.setVisibility(View.VISIBLE);
            delete_dynamic_ly.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showConfirmDialog();
                }
            });
        } else {
            show_delete_dynamic_ly.setVisibility(View.GONE);
        }

        // Edit and delete are offered only for an article passed in by the caller.
        if (null != article_info) {// 显示对医学文章的操作
            show_opt_article_ly.setVisibility(View.VISIBLE);
            delete_article_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 删除文章
                    showDeleteArticleConfirmDialog();
                }
            });
            edit_article_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getCurrentActivity(),
                            EditArticleActivity.class);
                    intent.putExtra("article_info", article_info);
                    // The editor's outcome comes back in onActivityResult under EDIT_ARTICLE_FLAG.
                    startActivityForResult(intent, EDIT_ARTICLE_FLAG);
                }
            });
        } else {
            show_opt_article_ly.setVisibility(View.GONE);
        }
    }

    /**
     * 获取手机屏幕的相关参数
     */
    private void getScreenDen() {
        // Fills dm with the default display's current size in pixels.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * 检查网络后分享到选择的平台，无网络时弹出对话框
     *
     * @param sharePlatform
     *            分享的目标平台
     * @param msg
     *            分享的目标内容
     */
    private void shareMsgNew(SharePlatformInfo sharePlatform, ShareMessage msg) {
        // Without a network, no platform is tried: the guard is released and the no-network dialog
        // appears.
        if (CommonUtils.isNetWorkConnected(ShareActivity.this)) {
            // SMS needs no installed package and goes straight to the SMS handler.
            if ("短信".equals(sharePlatform.getPlatform_name())) {
                shareToSms(msg);
            } else {
                // 微博未安装客户端时也可通过网页分享
                if (sharePlatform.getPackageName().isEmpty()
                        || isAvilible(getCurrentActivity(),
                        sharePlatform.getPackageName()) || "微博".equals(sharePlatform.getPlatform_name())) {
                    if ("微信".equals(sharePlatform.getPlatform_name())) {
                        // wechatShare reads 0 as a chat session and any other value as the
                        // timeline.
                        wechatShare(0, msg);
                    } else if ("朋友圈".equals(sharePlatform.getPlatform_name())) {
                        wechatShare(1, msg);
                    } else if ("微博".equals(sharePlatform.getPlatform_name())) {
                        shareToSina(msg);
                    } else if ("QQ".equals(sharePlatform.getPlatform_name())) {
                        shareToQQ(msg);
                    }
                } else {
                    // The prompt names the missing app, and the guard is released so another
                    // platform can be picked.
                    Toast.makeText(getCurrentActivity(),
                            "请先安装" + sharePlatform.getAppName(),
                            Toast.LENGTH_SHORT).show();
                    can_share = true;
                }
            }
        } else {
            can_share = true;
            showDialog();
        }
    }

    /**
     * 短信处理
     *
     * @param msg
     */
    private void shareToSms(ShareMessage msg) {// 短信

        Intent intent = new Intent(Intent.ACTION_VIEW);
        StringBuilder builder = new StringBuilder("");
        if (!StringUtils.isEmpty(msg.getTitle())) {
            builder.append(msg.getTitle());
        }
        if (!StringUtils.isEmpty(msg.getDesc())) {
            builder.append(msg.getDesc());
        }
        if (!StringUtils.isEmpty(msg.getLink())) {
            builder.append(msg.getLink());
        }
        intent.putExtra("sms_body", builder.toString());
        intent.setType("vnd.android-dir/mms-sms");
        // The page closes as soon as the SMS screen opens, so no result comes back here.
        startActivity(intent);
        finish();
    }

    /**
     * 判断指定包名的应用是否安装
     *
     * @param context
     * @return
     */
    public boolean isAvilible(Context context, String packageName) {
        // Scans every installed package and compares names without regard to case. This runs on
        // each tap that reaches the package check.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 微信的分享处理：包括链接类型和纯图片类型的分享
     *
     * @param flag
     *            微信分享的场景：好友和朋友圈
     * @param message
     *            分享的内容
     */
    private void wechatShare(int flag, ShareMessage message) {
        // One request object serves both branches, which fill its message, transaction and scene.
        SendMessageToWX.Req req = new SendMessageToWX.Req(); // 构造发送请求

        // Type 0 sends a web page with a thumbnail, and type 1 sends a local image. For any other
        // type nothing is sent, and only the guard release at the end runs.
        switch (message.getType()) {
            case 0:/* 链接 */
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = message.getLink();// 发送的链接
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = message.getTitle();// 消息的标题
                msg.description = message.getDesc();// 消息的描述
                Bitmap thumb = null;
                // The cast assumes the message drawable is a BitmapDrawable. The thumbnail is that
                // drawable's bitmap, or the app icon when the drawable or its bitmap is null.
                BitmapDrawable bd = (BitmapDrawable) message.getDrawable();
                if (bd != null) {
                    thumb = bd.getBitmap();// http请求的图片
                    if (thumb != null) {
                        msg.setThumbImage(thumb);// 消息用的小图标
                    } else {
                        thumb = BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_app_icon);
                        msg.setThumbImage(thumb);
                    }
                } else {
                    thumb = BitmapFactory.decodeResource(getResources(),
                            R.drawable.share_app_icon);
                    msg.setThumbImage(thumb);
                }

                // The current time in milliseconds is used as a transaction string that tells one
                // request from the next.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;
                // sendReq returning false gets a toast about the image size, and the guard is
                // released.
                boolean send_res = wxApi.sendReq(req);
                if (!send_res) {// 发送失败时提示，可能是图片过大
                    can_share = true;
                    Toast.makeText(ShareActivity.this, "分享失败，可能图片超过限制",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 1:/* 图片路径 */
                WXImageObject imageObj = new WXImageObject();
                // The image path is set only when the message carries one.
                if (message.getImg_local_url() != null) {
                    imageObj.setImagePath(message.getImg_local_url());
                }
                WXMediaMessage msg_image = new WXMediaMessage(imageObj);
                if (message.getTitle() != null) {
                    msg_image.title = message.getTitle();
                }
                if (message.getDesc() != null) {
                    msg_image.description = message.getDesc();
                }

                if (message != null && message.getImg_local_url() != null) {
                    // The thumbnail is shrunk to fit within one eighth of the screen and stored as
                    // bytes. If it cannot be produced, the app icon is used instead.
                    Bitmap thumbBmp = ImageUtil.getImageThumbnail(
                            message.getImg_local_url(), width_screen / 8,
                            height_screen / 8);
                    if (thumbBmp != null) {
                        msg_image.thumbData = ImageUtil.bitmap2Bytes(thumbBmp);
                    } else{
                        Bitmap thumb1 = BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_app_icon);
                        msg_image.setThumbImage(thumb1);
                    }
                } else {
                    Bitmap thumb1 = BitmapFactory.decodeResource(getResources(),
                            R.drawable.share_app_icon);
                    msg_image.setThumbImage(thumb1);
                }
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg_image;
                req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;
                boolean send_res2 = wxApi.sendReq(req);
                if (!send_res2) {
                    can_share = true;
                    Toast.makeText(ShareActivity.this, "分享失败，可能图片超过限制",
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // WeChat reports no result to this page, so the guard is released once the request is
        // handed over.
        can_share = true;
    }

    /**
     * qq分享
     *
     * @param shareMessage 分享的数据
     */
    public void shareToQQ(ShareMessage shareMessage) {
        // Fields for QQ's share screen. Type 0 shares a link with a remote image, and type 1
        // shares only a local image.
        Bundle bundle = new Bundle();
        switch (shareMessage.getType()) {
            case 0:
                bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareMessage.getLink());// 必填
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, shareMessage.getTitle());// 必填
                bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareMessage.getImg_url());
                bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareMessage.getDesc());// 选填
                bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "示例应用");// 选填
                bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                break;
            case 1:
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, shareMessage.getTitle());
                bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, shareMessage.getImg_local_url());
                bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareMessage.getDesc());// 选填
                bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "示例应用");// 选填
                bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                break;
        }
        // QQ reports the outcome to qqShareListener, either directly or through onActivityResult
        // with Constants.REQUEST_API.
        mTencent.shareToQQ(ShareActivity.this, bundle, qqShareListener);

    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled QQ screen or editor is not processed
        // here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_API) {
                // Passes QQ's returned data to the SDK, which then calls one of qqShareListener's
                // methods.
                Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);// 接收分享到QQ的回调
            } else if (requestCode == EDIT_ARTICLE_FLAG) {// 接收修改内容后的回调
                // When the editor reports a change, the edit flag is returned to this page's
                // caller and the page closes.
                boolean update = data.getBooleanExtra("refresh_flag", false);
                if (update) {
                    setEditBackResultIntent();
                }
            }
        }
    }

    /**
     * 新浪微博处理
     *
     * @param msg
     */
    private void shareToSina(ShareMessage msg) {
        // Same type split as wechatShare: type 0 becomes a web page object with a thumbnail, and
        // type 1 becomes an image object that points to the local file.
        WeiboMessage weibo_message = new WeiboMessage();
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        switch (msg.getType()) {
            case 0:
                WebpageObject mediaObject = new WebpageObject();
                // Each media object gets a fresh GUID as its identifier.
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = msg.getTitle();// 消息标题
                mediaObject.description = msg.getDesc();// 消息描述
                Bitmap thumb = null;
                // Same thumbnail fallback as the WeChat link branch: the drawable's bitmap,
                // otherwise the app icon.
                BitmapDrawable bd = (BitmapDrawable) msg.getDrawable();
                if (bd != null) {
                    thumb = bd.getBitmap();// http请求的图片
                    if (thumb != null) {
                        mediaObject.setThumbImage(thumb);// 消息用的小图标
                    } else {
                        thumb = BitmapFactory.decodeResource(getResources(),
                                R.drawable.share_app_icon);
                        mediaObject.setThumbImage(thumb);
                    }
                } else {
                    thumb = BitmapFactory.decodeResource(getResources(),
                            R.drawable.share_app_icon);
                    mediaObject.setThumbImage(thumb);
                }
                // The shared link is carried as the object's action URL.
                mediaObject.actionUrl = msg.getLink();
                mediaObject.defaultText = "示例应用";

                weibo_message.mediaObject = mediaObject;
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weibo_message;
                break;
            case 1:
                ImageObject imageObject = new ImageObject();
                imageObject.identify = Utility.generateGUID();
                imageObject.title = msg.getTitle();// 消息的标题
                imageObject.description = msg.getDesc();// 消息的描述
                imageObject.imagePath = msg.getImg_local_url();
                weibo_message.mediaObject = imageObject;
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weibo_message;
                break;
        }
        // An installed Weibo client that supports the API receives the request directly. Otherwise
        // the request is sent with authorization details and any stored token.
        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            boolean send_result = mWeiboShareAPI.sendRequest(ShareActivity.this, request);
            // A failed hand-off releases the guard so the user can try again.
            if (!send_result) {
                can_share = true;
                Toast.makeText(ShareActivity.this, "唤起微博分享失败!",
                        Toast.LENGTH_LONG).show();
            }
        } else {

            AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", REDIRECT_URL,
                    SCOPE);
            // The token stays an empty string when no token has been stored, for example before
            // the first authorization.
            Oauth2AccessToken accessToken = AccessTokenKeeper
                    .readAccessToken(ShareActivity.this.getApplication());
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            mWeiboShareAPI.sendRequest(ShareActivity.this, request, authInfo,
                    token, new WeiboAuthListener() {
                        @Override
                        public void onWeiboException(WeiboException arg0) {
                            can_share = true;
                            Toast.makeText(ShareActivity.this, R.string.share_unknown_error,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(Bundle bundle) {
                            // The token from a completed authorization is stored, so the next
                            // share without the client reads it back through readAccessToken.
                            Oauth2AccessToken newToken = Oauth2AccessToken
                                    .parseAccessToken(bundle);
                            AccessTokenKeeper.writeAccessToken(
                                    ShareActivity.this, newToken);
                        }

                        @Override
                        public void onCancel() {
                            can_share = true;
                            Toast.makeText(ShareActivity.this, R.string.share_canceled,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    /**
     * 网络不可用对话框
     */
    private void showDialog() {
        // show() runs before setContentView so the custom layout replaces the content the dialog
        // builds when it is shown. The same pattern is used by the two confirm dialogs below.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(R.string.alert_title_no_network);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText(R.string.alert_message_no_network);
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        // Both buttons only dismiss the dialog. The user has to tap a platform again after the
        // network returns.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the dialog window take focus and work with the input method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 删除动态确认对话框
     */
    private void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        // cat_id 2 asks about deleting a case. Every other value, including the default -1, asks
        // about a post.
        content.setText("是否删除当前"
                + (cat_id == 1 ? "动态？" : cat_id == 2 ? "病例？" : "动态?"));
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete request is started and the dialog closes at once. Its result arrives
                // later in the HttpTask callbacks.
                deleteMyDynamic();
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void showDeleteArticleConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前文章");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delete_article();
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 删除我的动态
     */
    private void deleteMyDynamic() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A missing result or JSON body is ignored, and the page stays open.
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }
                JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                int success = jsonObjectProxy.getIntOrNull("success");
                String message = jsonObjectProxy.getStringOrNull("message");
                // A success value of 0 is taken as a completed delete. Any other value shows the
                // server's message.
                if (success == 0) {
                    UserProfileInfo userh = UserDBHelper.getUser(
                            getCurrentActivity().getUser_name(),
                            getCurrentActivity());
                    // The cached post count drops by one but never below zero: 3 becomes 2, and 0
                    // stays 0.
                    int tweets_count = userh.getTweets_count();
                    if (tweets_count > 0) {
                        tweets_count--;
                    } else {
                        tweets_count = 0;
                    }
                    userh.setTweets_count(tweets_count);
                    UserDBHelper.updateDynamicData(userh,
                            getCurrentActivity());
                    // POSITION and STATE tell the calling list which row was deleted.
                    Intent intent = new Intent();
                    intent.putExtra("POSITION", position);
                    intent.putExtra("STATE", "delete");
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getCurrentActivity(), message,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpError error) {
                // Only error code 101 produces a toast. Other errors leave the page open without a
                // message.
                if(error != null && error.getErrorCode() == 101){
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }

        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.share-host.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        // The request targets the base URL with the path tweets/ followed by dynamic_id.
        httpSetting.setFunctionId("tweets/" + dynamic_id);
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }

    /**
     * 删除文章
     */
    private void delete_article() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }
                JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                int success = jsonObjectProxy.getIntOrNull("success");
                String message = jsonObjectProxy.getStringOrNull("message");
                if (success == 0) {
                    UserProfileInfo userh = UserDBHelper.getUser(
                            getCurrentActivity().getUser_name(),
                            getCurrentActivity());
                    //更新数据库，使文章数减一
                    int writints_count = userh.getWritings_count();
                    // The pre-decrement is clamped at zero: 1 becomes 0, and 0 becomes -1 and is
                    // reset to 0.
                    if (--writints_count < 0) {
                        writints_count = 0;
                    }
                    userh.setWritings_count(writints_count);
                    UserDBHelper.updateDynamicData(userh,
                            getCurrentActivity());
                    // The caller receives delete_article_flag, and the page closes.
                    setDeleteBackResultIntent();
                } else {
                    Toast.makeText(getCurrentActivity(), message,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpError error) {
                if (error != null) {
                    // Any error closes the page. A toast is shown only for code 101.
                    finish();
                    if(error.getErrorCode() == 101){
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }

        };
        // Only the article delete asks HttpTask to show its progress bar.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The delete row is shown only when article_info exists, so this branch is taken whenever
        // the delete is reached from that row.
        if (article_info != null) {
            httpSetting.setFunctionId("communities/" + article_info.getId());
        }
        httpSetting.setUrl("https://api.share-host.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }

    /**
     * 删除医学文章成功后返回结果意图
     */
    private void setDeleteBackResultIntent() {
        Intent intent = new Intent();
        // The caller checks this extra to tell an article delete apart from an edit or a plain
        // cancel.
        intent.putExtra("delete_article_flag", "delete");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 编辑文章成功后返回结果意图
     */
    private void setEditBackResultIntent() {
        Intent intent = new Intent();
        // Sent only after the editor returned refresh_flag true, so the caller knows to reload the
        // article.
        intent.putExtra("edit_article_flag", "edit");
        setResult(RESULT_OK, intent);
        finish();
    }
}
