/*
 * Backs the list of the user's own feed posts. setData and addData fill the shared data list, and
 * getView binds each GroupDynamicInfo into a recycled row. toggleLike, upDataItem and
 * deleteDynamicItem change entries, then call notifyDataSetChanged so the list redraws. A row
 * shows either an original-case post, whose text and image grid come from its sub-tweets, or an
 * ordinary post with an optional link title or image grid. Tapping the text or the comment icon
 * opens the detail screen for a result, while the like icon sends a toggle request whose response
 * replaces the item.
 */
package com.garlalin.doctor.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.DynamicDetailActivity;
import com.garlalin.doctor.activity.MyDynamicActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyGridView;
import com.garlalin.doctor.view.NoLineCllikcSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyDynamicAdapter extends BaseAdapter {

    /**
     * Typed as BaseActivity because getView calls startActivityForResult on it and HttpTask is
     * built from it.
     */
    private BaseActivity context;
    private List<GroupDynamicInfo> data;
    private LayoutInflater inflater = null;
    /**
     * Marker appended after truncated text; its length fixes where the coloured clickable span
     * ends.
     */
    private String showAll = "...全文";
    /**
     * Scratch field reused by every getView call to hold the first 90 characters of the text being
     * truncated; it is written and read within the same call.
     */
    private String showSubContent;

    public MyDynamicAdapter(BaseActivity context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<GroupDynamicInfo>();
    }

    @Override
    public int getCount() {
        if (data != null)
        {
            return data.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, such as -1 or data.size(), return null instead of throwing.
        if (data != null && position >= 0 && position <= data.size() - 1)
        {
            return data.get(position);
        }
        return null;
    }

    /**
     * Typed counterpart of getItem with the same bounds check, so callers get a GroupDynamicInfo
     * without casting.
     */
    public GroupDynamicInfo getPositionItem(int position)
    {
        if (data != null && position >= 0 && position <= data.size() - 1)
        {
            return data.get(position);
        }
        return null;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; it is stored on the
     * row with setTag and read back when the row is recycled.
     */
    private class ViewHolder {
        private CircularImage author_image;
        private TextView nick_name;
        private TextView publish_time;
        private TextView title_content_share;
        private TextView title_content_original;
        private TextView content;
        private MyGridView publish_image;
        private ImageView like;
        private TextView like_num;
        private ImageView comment;
        private TextView comment_num;
    }
    
    /**
     * Replaces the contents in place: the list is cleared first, so a null or empty argument
     * leaves the adapter empty, and notifyDataSetChanged runs either way.
     */
    public void setData(List<GroupDynamicInfo> list)
    {
    	if (data == null)
    	{
    		data = new ArrayList<GroupDynamicInfo>();
    	} else
    	{
    		data.clear();
    	}
    	if (list != null && list.size() > 0)
    	{
    		data.addAll(list);
    	}
    	this.notifyDataSetChanged();
    }
    
    /**
     * Unlike setData, existing entries are kept; a null or empty list only triggers a redraw.
     */
    public void addData(List<GroupDynamicInfo> list)
    {
    	if (data == null)
    	{
    		data = new ArrayList<GroupDynamicInfo>();
    	}
    	if (list != null && list.size() > 0)
    	{
    		data.addAll(list);
    	}
    	this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed or the list is
        // replaced.
        return position;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings({ "unchecked", "deprecation", "rawtypes" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Read before the row is prepared; position must be within data, or get throws.
        final GroupDynamicInfo item = data.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the XML root's layout params are not applied by the
            // list.
            convertView = inflater.inflate(R.layout.my_dynamic_listview, null);
            viewHolder.author_image = (CircularImage)convertView.findViewById(R.id.author_image);
            viewHolder.nick_name = (TextView)convertView.findViewById(R.id.nick_name);
            viewHolder.publish_time = (TextView)convertView.findViewById(R.id.publish_time);            
            viewHolder.content = (TextView)convertView.findViewById(R.id.content);
            viewHolder.publish_image = (MyGridView) convertView.findViewById(R.id.publish_image);             
            viewHolder.like = (ImageView)convertView.findViewById(R.id.like);
            viewHolder.like_num = (TextView)convertView.findViewById(R.id.like_num);
            viewHolder.comment = (ImageView)convertView.findViewById(R.id.comment);
            viewHolder.comment_num = (TextView)convertView.findViewById(R.id.comment_num);
            viewHolder.title_content_share= (TextView) convertView.findViewById(R.id.title_content_share);
            viewHolder.title_content_original = (TextView) convertView.findViewById(R.id.title_content_original);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // A new formatter per bind, so no formatter instance is shared between calls.
        SimpleDateFormat dt = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss");
        // The timestamp is in seconds. getTimestamp() returns a long, so
        // 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow. It is formatted in
        // the device's default time zone.
        viewHolder.publish_time.setText(dt.format(new Date(item.getTimestamp() * 1000)));
        final ImageLoader imageLoader = new ImageLoader(context);

        imageLoader.displayImage(viewHolder.author_image, item.getAvatar_url(), null, R.drawable.img_avatar_default);
        viewHolder.nick_name.setText(item.getName());
        
        // Every branch below sets the visibility of content, publish_image and both title views,
        // because a recycled row may still show the previous item's state.
        if(item.isOriginal_anamnese())
        {
        	if (!StringUtils.isEmpty(item.getContent())) {
        		viewHolder.title_content_original.setText(item.getContent());
        		viewHolder.title_content_original.setVisibility(View.VISIBLE);
			}else {
				viewHolder.title_content_original.setVisibility(View.GONE);
			}
        	viewHolder.title_content_share.setVisibility(View.GONE);
    		if (item.getSub_tweets() != null && item.getSub_tweets().size() > 0) {
    			viewHolder.publish_image.setVisibility(View.VISIBLE);
    			viewHolder.publish_image.setAdapter(new OriginalAnamneseAdapter(context, item.getSub_tweets()));

    			// Only the first sub-tweet's text is shown, while the grid adapter gets all of the
    			// sub-tweets.
    			String showContent = item.getSub_tweets().get(0).getContent();
    			if (!StringUtils.isEmpty(showContent)) {
    				viewHolder.content.setVisibility(View.VISIBLE);
    				// Text of 90 characters or more is cut to 90 and the marker is appended; for a
    				// 120-character text the result has 95 characters, with the spans covering
    				// indices 90 to 95.
    				if (showContent.length() >= 90) {
    					showSubContent = showContent.substring(0, 90);
    					SpannableString ss = new SpannableString(showSubContent + showAll);
    					// Both spans cover only the marker, so the colour and the click area never
    					// reach the post text.
    					ss.setSpan(new ForegroundColorSpan(Color.argb(255, 50, 140, 255)),
    							showSubContent.length(), showSubContent.length() + showAll.length(),
    							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					ss.setSpan(new NoLineCllikcSpan() {
    						@Override
    						public void onClick(View widget) {

    						}
    					}, showSubContent.length(), showSubContent.length() + showAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					viewHolder.content.setText(ss);
    					// LinkMovementMethod is what lets the clickable span receive touches.
    					viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
    				} else {
    					viewHolder.content.setText(showContent);
    				}
    			} else {
    				viewHolder.content.setVisibility(View.GONE);
    			}
    		} else {
    			viewHolder.publish_image.setVisibility(View.GONE);
    			viewHolder.content.setVisibility(View.GONE);
    		}
        }
        else
        {
        	if (StringUtils.isEmpty(item.getContent())) {
        		viewHolder.content.setVisibility(View.GONE);
        	} else {
        		viewHolder.content.setVisibility(View.VISIBLE);
        		// Same truncation as the original-case branch, applied to the post's own content.
        		if (item.getContent().length() >= 90) {
        			showSubContent = item.getContent().substring(0, 90);
        			SpannableString ss = new SpannableString(showSubContent + showAll);
        			ss.setSpan(new ForegroundColorSpan(Color.argb(255, 50, 140, 255)),
        					showSubContent.length(), showSubContent.length() + showAll.length(),
        					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        			ss.setSpan(new NoLineCllikcSpan() {
        				@Override
        				public void onClick(View widget) {

        				}
        			}, showSubContent.length(), showSubContent.length() + showAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        			viewHolder.content.setText(ss);
        			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        		} else {
        			viewHolder.content.setText(item.getContent());
        		}
        	}
        	
        	// A link post needs both a URL and a title; it shows the title as a tappable line and
        	// hides the image grid even if images exist.
        	if (!StringUtils.isEmpty(item.getLink_url()) && !StringUtils.isEmpty(item.getLink_title())) {
        		viewHolder.title_content_share.setText(item.getLink_title());
        		viewHolder.title_content_share.setVisibility(View.VISIBLE);
        		viewHolder.title_content_original.setVisibility(View.GONE);
        		viewHolder.publish_image.setVisibility(View.GONE);
        		viewHolder.title_content_share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the stored link URL in SimpleWebView, with both boolean extras set
						// to true.
						Intent intent = new Intent(context, SimpleWebView.class);
						intent.putExtra("url", item.getLink_url());
						intent.putExtra("show_title", true);
						intent.putExtra("native_back", true);
						context.startActivity(intent);
					}
				});
			} else {
				viewHolder.title_content_original.setVisibility(View.GONE);
				viewHolder.title_content_share.setVisibility(View.GONE);

				//普通分享动态的，图像在下
				if (item.getImages() != null && item.getImages().size() > 0) {
					viewHolder.publish_image.setVisibility(View.VISIBLE);
					viewHolder.publish_image.setAdapter(new GridImageAdapter(context, item.getImages()));
				} else {
					viewHolder.publish_image.setVisibility(View.GONE);
				}
			}
        }
 		// The icon reflects the item's liked flag, which changes only when toggleLike replaces the
 		// item.
 		if(item.isLiked())
		{
 			imageLoader.displayImage(viewHolder.like, null, null, R.drawable.dynamic_like);
 		}
 		else
 		{
 			imageLoader.displayImage(viewHolder.like, null, null, R.drawable.dynamic_unlike);
 		}
		// The listener is set on every bind, so a recycled icon toggles the item now bound at this
		// position.
		viewHolder.like.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleLike(position);
			}
		});
		// String concatenation forces text, so setText never treats the count as a resource id.
		viewHolder.like_num.setText("" + item.getCached_votes_up());
		// The text and the comment icon open the same detail screen under REQUEST_DETAILS;
		// POSITION is sent one-based, so row 0 is sent as 1.
		viewHolder.content.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, DynamicDetailActivity.class);
				intent.putExtra("COMMUNITY_ARTICLE", item);
				intent.putExtra("POSITION", position + 1);
				intent.putExtra("SHOW_MORE_OPT", true);
				context.startActivityForResult(intent, MyDynamicActivity.REQUEST_DETAILS);
			}
		});
		viewHolder.comment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, DynamicDetailActivity.class);
				intent.putExtra("COMMUNITY_ARTICLE", item);
				intent.putExtra("SHOW_MORE_OPT", true);
				intent.putExtra("POSITION", position + 1);
				context.startActivityForResult(intent, MyDynamicActivity.REQUEST_DETAILS);
			}

		});
		viewHolder.comment_num.setText("" + item.getComments_count());
        return convertView;
    }
    
    /**
     * Sends a like toggle for the item at position. On success 0, the item, wherever it now sits
     * in the list, is replaced with the one the server returns.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void toggleLike(final int position)
    {
        // Captured before the request, so the response can find this same object again even if the
        // list changed in the meantime.
        final GroupDynamicInfo item = data.get(position);
        HttpTask httpTask = new HttpTask(this.context) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if(httpResult != null && httpResult.getJsonObject() != null)
				{
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if(success == 0)
					{
						jsonObjectProxy = jsonObjectProxy.getJSONObjectOrNull("data");
						if(jsonObjectProxy != null)
						{
							Gson gson = new Gson();
							GroupDynamicInfo info = gson.fromJson(jsonObjectProxy.toString(), GroupDynamicInfo.class);
							// The item is looked up again with indexOf (by equals) rather than by
							// position, since rows may have moved during the request; if it is
							// gone, nothing is replaced but the list still redraws.
							int index = data.indexOf(item);
							if(info != null && index >= 0)
							{
								data.set(index, info);
							}
							notifyDataSetChanged();
						}
					}
					else
					{
						// Any non-zero success value shows the server's message instead of
						// updating the item.
						Toast.makeText(context, message,
                                Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 shows a toast; other errors are silent.
				if(httpError != null && httpError.getErrorCode() == 101)
				{
					Toast.makeText(context,
                            "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                            .show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The path is built from the item id, so id 42 gives tweets/42/toggle_like, and it is
        // paired with the base URL set below.
        String function_id = "tweets/" + item.getId() + "/toggle_like";
        httpSetting.setFunctionId(function_id);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    @SuppressWarnings("unchecked")
	public void upDataItem(int pos,
			 GroupDynamicInfo info) {
    	// Replaces the entry at pos; pos must be a valid index, or set throws.
    	data.set(pos, info);
    	this.notifyDataSetChanged();
	}
    
    public void deleteDynamicItem(int index){
    	// Removes by index (the int overload of remove), so later rows shift up by one.
    	data.remove(index);
    	this.notifyDataSetChanged();
    }

}
