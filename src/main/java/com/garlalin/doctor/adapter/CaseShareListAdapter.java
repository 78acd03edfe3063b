/*
 * Shows a list of case posts in list rows. Each post is drawn either as an original case with an
 * image grid taken from its sub tweets, or as a shared post with text, a link or images. setData
 * and addData fill one shared list. getView binds rows from that list and attaches handlers for
 * avatar, follow, like, text and comment taps. Follow and like taps start toggleFollow or
 * toggleLike, whose HTTP replies write back into the same list and call notifyDataSetChanged so
 * rows redraw. The context is cast to Activity, to MainActivity or BaseActivity, and to
 * ActivityHandlerInterface, so it must satisfy each cast that is reached.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.DiseaseCaseShareActivity;
import com.garlalin.doctor.activity.DynamicDetailActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.PersonalDetailActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.fragment.DoctorGroupFragment;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DateUtils;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyGridView;
import com.garlalin.doctor.view.NoLineCllikcSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over GroupDynamicInfo rows. The flag passed at construction decides which request
 * codes the detail and profile screens are started with.
 */
public class CaseShareListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<GroupDynamicInfo> data;
    /**
     * Rows whose author_id equals this id hide both follow controls, so no follow action is
     * offered on them.
     */
    private int doctor_id;
    /**
     * Expected to be TYPE_ORIGINAL_CASE or TYPE_SHARE_CASE. Any other value makes the avatar, text
     * and comment taps build an Intent but start nothing.
     */
    private int flag;
    
    public static final int TYPE_ORIGINAL_CASE=0;
    public static final int TYPE_SHARE_CASE=1;

    /**
     * Leaves context, inflater and data null. getCount then returns 0, but getView, the dialogs
     * and the HTTP calls all need the three-argument constructor.
     */
    public CaseShareListAdapter(){

    }

    /**
     * The context is kept for inflation, database lookups, dialogs, toasts and the Activity casts
     * made in click handlers.
     */
    public CaseShareListAdapter(Context context, int doctor_id, int flag){
        this.context=context;
        inflater= LayoutInflater.from(context);
        data=new ArrayList<GroupDynamicInfo>();
        this.doctor_id=doctor_id;
        this.flag=flag;
    }

    @Override
    public int getCount(){
        // A null list counts as zero rows instead of throwing.
        return data!=null?data.size():0;
    }

    @Override
    public GroupDynamicInfo getItem(int position){
        // Returns null for any position outside the list rather than throwing. With 3 items,
        // position 3 fails the test 3 <= 3-1 and gives null.
        return (data!=null&&position>=0&&position<=data.size()-1)?data.get(position):null;
    }
    
    /**
     * Same bounds check as getItem, under a name that toggleFollowAdapter uses to look up the
     * author.
     */
    public GroupDynamicInfo getPositionItem(int position){
        return (data!=null&&position>=0&&position<=data.size()-1)?data.get(position):null;
    }

    /**
     * Replaces the contents by clearing and reusing the existing list. A null or empty argument
     * leaves the adapter empty but still refreshes the rows.
     */
    public void setData(List<GroupDynamicInfo> list){
        if (data==null) {
            data=new ArrayList<GroupDynamicInfo>();
        }else {
            data.clear();
        }
        if (list !=null&&list.size()>0) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows, for example when a further page arrives. A null or empty
     * argument only triggers a refresh.
     */
    public void addData(List<GroupDynamicInfo> list){
        if (data==null) {
            data=new ArrayList<GroupDynamicInfo>();
        }
        if (list !=null&&list.size()>0) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Follow state belongs to an author, not a post, so every row by the same author as the given
     * position gets the new following and tempdisplay values. With author 7 at positions 0 and 4,
     * a call with position 0 updates both rows. The position must be in range, because the
     * looked-up item is dereferenced.
     */
    public void toggleFollowAdapter(int position,boolean following){
        GroupDynamicInfo temp = getPositionItem(position);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if(temp.getAuthor_id() == data.get(i).getAuthor_id()){
                data.get(i).setFollowing(following);
                data.get(i).setTempdisplay(following);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position){
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        final ViewHolder holder;
        if (context instanceof MainActivity ) {
            userProfileInfo = UserDBHelper.getUser(((MainActivity)context).getUser_name(), context);
        }else{
            userProfileInfo = UserDBHelper.getUser(((BaseActivity)context).getUser_name(), context);
        }
        // Uses data.get directly, so an out-of-range position throws here, unlike getItem.
        final GroupDynamicInfo item = data.get(position);
        // Standard view-holder reuse: the view lookups run only when a new row is inflated, and
        // recycled rows take the holder from the tag.
        if(convertView==null){
            holder=new ViewHolder();
            // Inflated with a null parent, so layout params on the item's root come from the
            // list's defaults.
            convertView = inflater.inflate(R.layout.case_share_listview_item, null);
            holder.author_image = (CircularImage) convertView.findViewById(R.id.author_image);
            holder.nick_name = (TextView)convertView.findViewById(R.id.nick_name);
            holder.title_content_original = (TextView)convertView.findViewById(R.id.title_content_original);
            holder.title_content_share = (TextView)convertView.findViewById(R.id.title_content_share);
            holder.follow = (Button)convertView.findViewById(R.id.follow_doctor);
            holder.follow1 = (ImageView)convertView.findViewById(R.id.follow_doctor1);
            holder.publish_time = (TextView)convertView.findViewById(R.id.publish_time);
            holder.content = (TextView)convertView.findViewById(R.id.content);
            holder.publish_image = (MyGridView)convertView.findViewById(R.id.publish_image);
            holder.like = (ImageView)convertView.findViewById(R.id.like);
            holder.like_num = (TextView)convertView.findViewById(R.id.like_num);
            holder.comment = (ImageView)convertView.findViewById(R.id.comment);
            holder.comment_num = (TextView)convertView.findViewById(R.id.comment_num);
            holder.hosiptial = (TextView)convertView.findViewById(R.id.hospital);
            holder.department = (TextView)convertView.findViewById(R.id.department);
            holder.doctor_level = (TextView)convertView.findViewById(R.id.doctor_level);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Author hospital, department and level are filled for both kinds of post before the
        // branch on isOriginal_anamnese.
        holder.hosiptial.setText(item.getAuthor_hospital());
        holder.department.setText(item.getAuthor_department());
        holder.doctor_level.setText(item.getAuthor_level());
        //原始病例
        if (item.isOriginal_anamnese()) {
            // In an original case, the post's own content is the title line. The body text under
            // the grid comes from the first sub tweet instead.
            if (!StringUtils.isEmpty(item.getContent())) {
                holder.title_content_original.setText(item.getContent());
                holder.title_content_original.setVisibility(View.VISIBLE);
            }else{
                holder.title_content_original.setVisibility(View.GONE);
            }
            holder.title_content_share.setVisibility(View.GONE);
            // The grid is fed the sub tweets through OriginalAnamneseAdapter. Without sub tweets,
            // both the grid and the body text are hidden.
            if (item.getSub_tweets() != null && item.getSub_tweets().size()>0) {
                holder.publish_image.setVisibility(View.VISIBLE);
                holder.publish_image.setAdapter(new OriginalAnamneseAdapter(context, item.getSub_tweets()));
                // The text of the first sub tweet is shown under the image grid.
                String con = item.getSub_tweets().get(0).getContent();
                if(!StringUtils.isEmpty(con)){//图片下面的文字
                    holder.content.setVisibility(View.VISIBLE);
                    // Text of 90 or more characters is cut at 90 and the showAll suffix is
                    // appended. The suffix is colored and made a clickable span whose onClick does
                    // nothing. For a 120-character text, the first 90 characters are shown and
                    // both spans cover indexes 90 to 95. A text of exactly 90 characters also gets
                    // the suffix.
                    if(con.length()>=90){
                        // showSubContent is a field shared by all rows and is overwritten on each
                        // truncation, so it only holds the last bound value.
                        showSubContent = con.substring(0, 90);
                        SpannableString spannableString = new SpannableString(showSubContent+showAll);
                        spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x32, 0x8c, 0xff)), showSubContent.length(),showAll.length() + showSubContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new NoLineCllikcSpan(){
                            @Override
                            public void onClick(View widget) {
                                
                            }
                        }, showSubContent.length(),showSubContent.length()+showAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        holder.content.setText(spannableString);
                        // LinkMovementMethod is needed for the clickable span to receive taps at
                        // all.
                        holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                    }else {
                        holder.content.setText(con);
                    }
                }else{
                    holder.content.setVisibility(View.GONE);
                }
            }else {
                // Clears both views so a recycled row cannot keep the grid or text from another
                // post.
                holder.publish_image.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);
            }
            
        }else {//来自医生分享
            //1.共享的文字
            if (StringUtils.isEmpty(item.getContent())) {
                // Shared posts use their own content as body text, truncated at 90 characters the
                // same way as original cases.
                holder.content.setVisibility(View.GONE);
            }else {
                holder.content.setVisibility(View.VISIBLE);
                if (item.getContent().length()>=90) {
                    showSubContent = item.getContent().substring(0, 90);
                    SpannableString spannableString = new SpannableString(showSubContent+showAll);
                    spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x32, 0x8c, 0xff)), showSubContent.length(),showAll.length() + showSubContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new NoLineCllikcSpan(){
                        @Override
                        public void onClick(View widget) {
                            
                        }
                    }, showSubContent.length(),showSubContent.length()+showAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.content.setText(spannableString);
                    holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                }else {
                    holder.content.setText(item.getContent());
                }
            }
            //显示共享的链接
            if (!StringUtils.isEmpty(item.getLink_url()) && !StringUtils.isEmpty(item.getLink_title())) {
                // A link is shown only when both the URL and the title are non-empty. In that case
                // the image grid is hidden even if the post has images.
                holder.title_content_share.setText(item.getLink_title());
                holder.title_content_share.setVisibility(View.VISIBLE);
                holder.title_content_original.setVisibility(View.GONE);
                holder.publish_image.setVisibility(View.GONE);
                holder.title_content_share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the link in SimpleWebView, passing the URL with show_title and
                        // native_back set to true.
                        Intent intent = new Intent(context,SimpleWebView.class);
                        intent.putExtra("url", item.getLink_url());
                        intent.putExtra("show_title",true);
                        intent.putExtra("native_back", true);
                        context.startActivity(intent);
                    }
                });
            }else {//共享的图片
                //文字和图片描述把title_content去掉
                holder.title_content_original.setVisibility(View.GONE);
                // Without a usable link, the shared images go into the grid through
                // GridImageAdapter, and the grid is hidden when there are none.
                holder.title_content_share.setVisibility(View.GONE);
                if (item.getImages() != null && item.getImages().size()>0) {
                    holder.publish_image.setVisibility(View.VISIBLE);
                    holder.publish_image.setAdapter(new GridImageAdapter(context, item.getImages()));
                }else {
                    holder.publish_image.setVisibility(View.GONE);
                }
            }
        }
        
        //2.更新时间
        holder.publish_time.setText(DateUtils.getDateDiff(item.getTimestamp()*1000L));
        
        // Avatar tap opens PersonalDetailActivity with the author id, follow state, raw row
        // position and the whole item. Passing the item requires GroupDynamicInfo to be
        // Serializable or Parcelable for putExtra.
        holder.author_image.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalDetailActivity.class);
                intent.putExtra("user_id", item.getAuthor_id());
                intent.putExtra("FOLLOWSTATE", item.isFollowing());
                intent.putExtra("POSITION", position);
                intent.putExtra("CONTENT", item);
                // The request code depends on the list type. Any other flag starts nothing.
                if (flag == TYPE_ORIGINAL_CASE) {//源病例
                    ((Activity)context).startActivityForResult(intent, DoctorGroupFragment.PERSON_DETAIL);
                }else if (flag == TYPE_SHARE_CASE) {//共享病例
                    ((Activity)context).startActivityForResult(intent, DiseaseCaseShareActivity.PERSON_DETAIL);
                }
            }
        });
        // A new ImageLoader is created on every bind and used for the avatar and the like icon.
        ImageLoader imageLoader = new ImageLoader(context);
        holder.author_image.setTag(item.getAvatar_url());
        String avaturl = (String) holder.author_image.getTag();
        // Only a non-null avatar URL is loaded; otherwise the default avatar is shown. The tag was
        // set to that same URL just above.
        if(item.getAvatar_url() != null && item.getAvatar_url().equals(avaturl)){
        // The default avatar drawable is passed alongside the URL. The branch below passes a null
        // URL, so only that drawable is shown.
        imageLoader.displayImage(holder.author_image, item.getAvatar_url(), null, R.drawable.img_avatar_default);
        }else{
        imageLoader.displayImage(holder.author_image, null, null, R.drawable.img_avatar_default);
        }
        //3.更新该条信息的作者昵称
        holder.nick_name.setText(item.getName());
        //4.更新关注情况
        if (item.getAuthor_id() != doctor_id) {
            // Three follow states are drawn. Following with tempdisplay false shows the icon that
            // opens the unfollow popup. Following with tempdisplay true shows a button that
            // toggles without confirmation. Not following shows the add button.
            // toggleFollowAdapter and updateItem set tempdisplay equal to following, so an author
            // followed from this adapter lands in the button case.
            holder.follow.setVisibility(View.VISIBLE);
            if (item.isFollowing()) {//已经被关注
                if (!item.isTempdisplay()) {
                    holder.follow.setVisibility(View.GONE);
                    holder.follow1.setVisibility(View.VISIBLE);
                    holder.follow1.setClickable(true);
                    // The row view is captured as final so the popup can be anchored to it from
                    // inside the listener.
                    final View finalConvertView = convertView;
                    holder.follow1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the profile state "authenticated" may use follow, like and
                            // comment. Every other state, or an unmatched one, gets the
                            // authentication prompt.
                            if ("authenticated".equals(userProfileInfo.getState())) {
                                // initPop must run first, because it creates the pop and ll_popup
                                // fields used by the next two lines. A fresh popup is built on
                                // every tap.
                                initPop(position);
                                ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_translate_in));  
                                pop.showAtLocation(finalConvertView, Gravity.BOTTOM, 0, 0);

                            }else{
                                showConfirmDialogAuthed();
                            }
                        }
                    });
                }else {//已经被关注
                    holder.follow1.setVisibility(View.GONE);
                    holder.follow.setVisibility(View.VISIBLE);
                    holder.follow.setText("已关注");
                    holder.follow.setTextColor(Color.GRAY);
                    holder.follow.setBackgroundResource(R.drawable.cacel_following);
                    holder.follow.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View arg0) {
                            if ("authenticated".equals(userProfileInfo.getState())) {
                                toggleFollow(position);
                            }else {
                                showConfirmDialogAuthed();
                            }
                        }
                    });
                }
            }else{//没有被关注
                holder.follow1.setVisibility(View.GONE);
                holder.follow.setVisibility(View.VISIBLE);
                holder.follow.setText(" + 关注 ");
                holder.follow.setTextColor(Color.RED);
                holder.follow.setBackgroundResource(R.drawable.cacel_following);
                // The add label and the followed label share the same background drawable and
                // differ only in text and color.
                holder.follow.setClickable(true);
                holder.follow.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        if ("authenticated".equals(userProfileInfo.getState())) {
                            toggleFollow(position);
                        }else{
                            showConfirmDialogAuthed();
                        }
                    }
                });
            }
        }else {
            // The user's own posts show neither follow control, covering both views so a recycled
            // row does not keep them.
            holder.follow.setVisibility(View.GONE);
            holder.follow1.setVisibility(View.GONE);
        }
        //5.更新喜欢状态
        if (item.isLiked()) {//已喜欢
            // Loads only the drawable, since the URL is null, so the icon reflects isLiked as of
            // the last refresh.
            imageLoader.displayImage(holder.like, null, null, R.drawable.dynamic_like);
        }else {//未喜欢
            imageLoader.displayImage(holder.like, null, null, R.drawable.dynamic_unlike);
        }
        // The like tap sends a toggle request. The row changes only when the reply replaces the
        // item and the list refreshes.
        holder.like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ("authenticated".equals(userProfileInfo.getState())) {
                    toggleLike(position);
                }else {
                    showConfirmDialogAuthed();
                }
            }
        });
        // Concatenated with an empty string so setText receives a String. setText(int) would treat
        // the count as a resource id.
        holder.like_num.setText(""+item.getCached_votes_up());
        
        // Opening the detail from the body text is not gated on authentication. Its POSITION extra
        // is position+1, whereas the profile screen receives the raw position.
        holder.content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("COMMUNITY_ARTICLE", item);
                intent.putExtra("POSITION", position+1);
                // Opening the detail from the text is not gated on authentication. The comment
                // icon below is gated, and both use the same codes.
                if (flag == TYPE_ORIGINAL_CASE) {//源病例
                    ((Activity)context).startActivityForResult(intent, DoctorGroupFragment.DETAIL_DYNAMIC);
                }else if (flag == TYPE_SHARE_CASE) {//共享病例
                    ((Activity)context).startActivityForResult(intent, DiseaseCaseShareActivity.DISEASE_DETAIL);
                }
            }
        });
        
        // The comment icon opens the same detail screen with the same extras and request codes,
        // but only for the "authenticated" state.
        holder.comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ("authenticated".equals(userProfileInfo.getState())) {
                    Intent intent = new Intent(context, DynamicDetailActivity.class);
                    intent.putExtra("COMMUNITY_ARTICLE", item);
                    intent.putExtra("POSITION", position+1);
                    if (flag == TYPE_ORIGINAL_CASE) {//源病例
                        ((Activity)context).startActivityForResult(intent, DoctorGroupFragment.DETAIL_DYNAMIC);
                    }else if (flag == TYPE_SHARE_CASE) {//共享病例
                        ((Activity)context).startActivityForResult(intent, DiseaseCaseShareActivity.DISEASE_DETAIL);
                    }
                }else {
                    showConfirmDialogAuthed();
                }
            }
        });
        // Converted to a String for the same reason as the like count.
        holder.comment_num.setText(""+item.getComments_count());
        
        return convertView;
    }
    /**
     * Caches the row's child views and is stored as the row's tag, so binding a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        private CircularImage author_image;
        private TextView nick_name;
        private TextView title_content_original;
        private TextView title_content_share;
        private Button follow;
        private ImageView follow1;
        private TextView publish_time;
        private TextView content;
        private MyGridView publish_image;
        private ImageView like;
        private TextView like_num;
        private ImageView comment;
        private TextView comment_num;
        private TextView hosiptial;
        private TextView department;
        private TextView doctor_level;
    }
    
    /**
     * Filled in getView and read by every click handler and by showConfirmDialogAuthed. It stays
     * null until the first bind.
     */
    private UserProfileInfo userProfileInfo;
    /**
     * Rebuilt by each initPop call. Only the last popup created is referenced here.
     */
    private PopupWindow pop = null;  
    private LinearLayout ll_popup;
    /**
     * Holds the truncated text of the last bound long post. The showAll suffix is appended after
     * it, and its length sets where the spans start.
     */
    private String showSubContent;
    private String showAll = "...全文";
    /**
     * Builds a full-width popup from item_popupwindows and hides its line and publish views. It
     * relabels the publish button so that it leads to the unfollow confirmation for this position.
     * A background drawable is set together with focusable and outside-touchable, so touches
     * outside close the popup. Tapping the cancel button or the parent layout dismisses it and
     * stops the slide-in animation.
     */
    public void initPop(int position) {  
        pop = new PopupWindow(context);  
                
        View view = inflater.inflate(R.layout.item_popupwindows, null);  
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);  
        pop.setWidth(LayoutParams.MATCH_PARENT);  
        pop.setHeight(LayoutParams.WRAP_CONTENT);  
        pop.setBackgroundDrawable(new BitmapDrawable());  
        pop.setFocusable(true);  
        pop.setOutsideTouchable(true);  
        pop.setContentView(view);  
          
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);  
        TextView textView = (TextView) view.findViewById(R.id.view_line);  
        LinearLayout publish_dynamic_case = (LinearLayout) view.findViewById(R.id.publish_dynamic_case);  
        Button cacel_follow = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        textView.setVisibility(View.GONE); 
        publish_dynamic_case.setVisibility(View.GONE);
        cacel_follow.setText("取消关注"); 
        cacel_follow.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                // The confirmation dialog is opened before the popup is dismissed, and the
                // animation is cleared so it does not keep running on the hidden layout.
                showConfirmDialog(position);
                pop.dismiss();
                ll_popup.clearAnimation();
            }  
        });

        cancel.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                pop.dismiss();  
                ll_popup.clearAnimation();  
            }  
        });
          
        parent.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                pop.dismiss();  
                ll_popup.clearAnimation();  
            }  
        });
    }

    /**
     * 取消关注
     * @param position
     */
    private void showConfirmDialog(final int position) {
        // show() runs before setContentView, so the custom dialog_layout placed on the window is
        // what stays displayed.
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView)window.findViewById(R.id.title);
        title.setText("取消关注");
        TextView content = (TextView)window.findViewById(R.id.content);
        content.setText("确认取消关注？");
        Button ok = (Button)window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button of the dialog sends the unfollow request. Cancel just closes
                // the dialog.
                toggleFollow(position);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these window flags lets views in the custom layout take focus and input.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    /**
     * Sends a toggle request for the author of the post at this position. The server answers with
     * the new following value. The reply then updates every row by that author and adjusts
     * following_doctors_count in the stored profile: plus one on follow, minus one on unfollow,
     * never below zero. A count of 0 stays 0 after an unfollow.
     */
    private void toggleFollow(final int position) {
        final GroupDynamicInfo dynamicInfo =  data.get(position);
        HttpTask httpTask  = new HttpTask((ActivityHandlerInterface) context){
            @Override
            public void onStart(){

            }

            @Override
            public void onEnd(HttpResult httpResult){
                if(httpResult!=null && httpResult.getJsonObject()!=null){
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    // A success value of 0 is treated as success. Any other value only shows the
                    // server message.
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    if(success==0){//请求成功  
                        JSONObjectProxy data_response = jSONObjectProxy.getJSONObjectOrNull("data");
                        if(data_response!=null){
                            boolean following = data_response.getBooleanOrNull("following");
                            // The post is looked up again by indexOf, because setData, addData or
                            // deleteItem may have changed the list while the request was in
                            // flight. A post no longer listed is skipped, but the profile count is
                            // still updated.
                            int index = data.indexOf(dynamicInfo);
                            if (index >= 0) {
                                toggleFollowAdapter(index,following);
                            }
                            UserProfileInfo up;
                            if (context instanceof MainActivity ) {
                                up = UserDBHelper.getUser(((FrameActivity)context).getUser_name(), context);
                             }else{
                                 up = UserDBHelper.getUser(((BaseActivity)context).getUser_name(), context);
                              }
                            int following_doctors_count = up.getFollowing_doctors_count();
                            if (following) {
                                following_doctors_count= following_doctors_count+1;
                                Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();
                            }else {
                                if (following_doctors_count > 0) {
                                    following_doctors_count= following_doctors_count-1;
                                }else{
                                    following_doctors_count = 0;
                                }
                                Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
                            }
                            up.setFollowing_doctors_count(following_doctors_count);
                            // The adjusted count is written back through UserDBHelper so other
                            // screens reading the stored profile see it.
                            UserDBHelper.updateDynamicData(up, context);
                        }
                    }else{//请求失败
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onProgress(int process,int progress){

            }
            @Override
            public void onError(HttpError result){
                // Only error code 101 produces a toast. Other errors and a null result end
                // silently.
                if(result!=null&&result.getErrorCode()==101){
                    Toast.makeText(context, "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The path is built from the author id, not the post id. The request type and JSON setting
        // are the same as in toggleLike.
        String follow_url = "tweets/doctors/"+dynamicInfo.getAuthor_id()+"/toggle_follow";
        httpSetting.setFunctionId(follow_url);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
    
    /**
     * Sends a like toggle for the post at this position. The reply's data object is the whole
     * updated post, parsed with Gson, and it replaces the listed item. The liked flag and vote
     * count then come from the server instead of being flipped locally.
     */
    private void toggleLike(final int position){
        final GroupDynamicInfo group = data.get(position);
        HttpTask httpTask = new HttpTask((ActivityHandlerInterface)context){
            @Override
            public void onStart(){
                
            }

            @Override
            public void onEnd(HttpResult httpResult){
                if(httpResult!=null && httpResult.getJsonObject()!=null){
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    if(success==0){//请求成功  
                        JSONObjectProxy data_response = jSONObjectProxy.getJSONObjectOrNull("data");
                        if(data_response!=null){
                            Gson gson = new Gson();
                            GroupDynamicInfo group_new = gson.fromJson(data_response.toString(),GroupDynamicInfo.class);
                            if(group_new!=null){
                                // The reply is written at the post's current index, if it is
                                // still listed.
                                int index = data.indexOf(group);
                                if (index >= 0) {
                                    // The new object replaces the old one, so fields the reply
                                    // lacks take Gson's defaults instead of the old values.
                                    data.set(index, group_new);
                                }
                            }
                            // Refreshes even when the post is no longer listed or could not be
                            // parsed.
                            notifyDataSetChanged();
                        }
                    }else{//请求失败
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onProgress(int process,int progress){

            }
            @Override
            public void onError(HttpError result){
                if(result!=null&&result.getErrorCode()==101){
                    Toast.makeText(context, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String fun = "tweets/"+group.getId()+"/toggle_like";
        httpSetting.setFunctionId(fun);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
    
    /**
     * 提示完成实名认证
     */
    public void showConfirmDialogAuthed() {
        // Prompts for real-name authentication. OK routes by profile state: waiting_auth or
        // auth_rejected opens CertificationProcessActivity, init or base_info_updated opens
        // GoAuthenticationActivity, and any other state only closes the dialog. It reads
        // userProfileInfo, so getView must have run at least once.
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView)window.findViewById(R.id.title);
        title.setText("完成实名认证以使用该功能");
        title.setTextSize(20.0f);
        TextView content = (TextView)window.findViewById(R.id.content);
        content.setText("为了保证信息的准确与安全，在您尚未通过实名认证时，暂不能使用该功能。");
        Button ok = (Button)window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setText("去认证");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("waiting_auth".equals(userProfileInfo.getState()) ||
                        "auth_rejected".equals(userProfileInfo.getState())) {
                    Intent intent = new Intent(context,CertificationProcessActivity.class);
                    context.startActivity(intent);
                }else if ("init".equals(userProfileInfo.getState()) || 
                        "base_info_updated".equals(userProfileInfo.getState())) {
                    Intent intent = new Intent(context, GoAuthenticationActivity.class);
                    context.startActivity(intent);
                }
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 更新item
     * @param position
     * @param groupDynamicInfo
     */
    public void updateItem(int position, GroupDynamicInfo groupDynamicInfo){
        // Copies the given post's follow state to every row by the same author, and then puts the
        // given object at the position. The position must be in range, or data.set throws.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if(groupDynamicInfo.getAuthor_id() == data.get(i).getAuthor_id()){
                data.get(i).setFollowing(groupDynamicInfo.isFollowing());
                data.get(i).setTempdisplay(groupDynamicInfo.isFollowing());
            }
        }
        data.set(position, groupDynamicInfo);
        notifyDataSetChanged();
    }
    
    /**
     * 删除item
     * @param position
     */
    public void deleteItem(int position){
        // Removes by index and shifts the later rows up. Pending follow and like replies find
        // their post again by indexOf, so they are not misapplied after this shift.
        data.remove(position);
        notifyDataSetChanged();
    }
}
