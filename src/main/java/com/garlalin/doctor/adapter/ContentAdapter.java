/*
 * Feeds a ListView of form rows. Each ContentInfo picks a row layout from its type, and for radio
 * and label rows also from its option count or validate field. getView builds a layout once per
 * recycled view and attaches listeners that write edits back into whichever ContentInfo the view
 * currently shows. Text rows store typed text directly and radio rows store the chosen option's
 * value. Integer, float, scroll, checkbox, date and column-unit rows start a selection Activity
 * for a result instead. The update methods take such results keyed by row title, turn option
 * titles into stored values and call notifyDataSetChanged so rows rebind. A nested InputFilter
 * limits number rows to digits and one point, up to 999999999, with at most three digits after the
 * point.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.MultiChoiceActivity;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectFloatActivity;
import com.garlalin.doctor.activity.tool.SelectIntegerActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.bean.AnswerInfo;
import com.garlalin.doctor.bean.ContentInfo;
import com.garlalin.doctor.bean.MultiChoiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentAdapter extends BaseAdapter {

	/**
	 * Rows in display order, handed out live by getData; listeners change its elements in place,
	 * so edits survive view recycling.
	 */
	private List<ContentInfo> data;
	private LayoutInflater inflater;
	/**
	 * Held as an Activity rather than a Context because picker rows call startActivityForResult on
	 * it, so results return to this Activity's onActivityResult.
	 */
	private Activity context;
	/**
	 * View-type ids. getItemViewType returns only 0 through 13, which fits the 14 reported by
	 * getViewTypeCount; ListView needs every returned type below that count to recycle views per
	 * type.
	 */
	private static final int radio_2_type = 0;
	private static final int radio_3_type = 1;
	private static final int text_area_type = 2;
	private static final int string_label_type = 3;

	private static final int readonly_title_type = 12;




	private static final int integer_label_type = 4;
	private static final int float_label_type = 5;
	private static final int scroll_type = 6;
	private static final int checkbox_type = 7;
	private static final int date_type = 8;
	private static final int list_type = 9;
	private static final int readonly_type = 10;
	private static final int columns_type = 11;
	private static final int number_type = 13;
	private static final int radio_check_type = 14;

	public ContentAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		data = new ArrayList<ContentInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ContentInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as id, so ids shift when rows are inserted ahead; BaseAdapter's default
		// hasStableIds of false is kept.
		return position;
	}

	/**
	 * Appends to the current rows rather than replacing them, then refreshes; list must be
	 * non-null since addAll is called on it.
	 */
	public void addData(List<ContentInfo> list) {
		if (data == null) {
			data = new ArrayList<ContentInfo>();
		}
		data.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Applies a picker result to the row, or column inside a row, whose title equals key. Rows are
	 * scanned in order, and each row whose own title differs has its columns searched.
	 */
	public void updateValue(String key, Object value) {
		for(ContentInfo info:data){
			if(!info.getTitle().equals(key)){
				List<ContentInfo> columns=info.getColumns();
				if(columns!=null){
					for(int i=0;i<columns.size();i++){
						ContentInfo info2=columns.get(i);
						if(info2.getTitle().equals(key)){
							// A String result is treated as an option title. With options
							// (Low,"1") and (High,"2"), the value "High" stores "2"; a string
							// matching no title is stored unchanged, and non-strings are stored as
							// given.
							if(value instanceof String){
								info2.setValue(getValue(info2.getOptions(),(String)value));
							}else{
								info2.setValue(value);
							}
							columns.set(i, info2);
							info.setColumns(columns);
							// Only the column loop ends here, so the outer loop goes on and a
							// same-titled column in a later row is updated too.
							break;
						}
					}
				}
			}else{
				if(value instanceof String){
					info.setValue(getValue(info.getOptions(),(String)value));
				}else{
					info.setValue(value);
				}
				// A top-level title match ends the whole search.
				break;
			}
		}
		// Notifies even when nothing matched, so the list rebinds either way.
		notifyDataSetChanged();
	}
	
	/**
	 * Stores the chosen entries' summaries, which getChoices filled from option values, into the
	 * first checkbox row titled key. Null or empty choices store an empty list and clear that
	 * row's selection.
	 */
	public void updateChoices(String key,ArrayList<MultiChoiceInfo> choices){
	      List<String> values = new ArrayList<String>();
		for(ContentInfo info:data){
			if("checkbox".equals(info.getType())&&info.getTitle().equals(key)){
				 if (choices != null && choices.size() > 0) {
						for (MultiChoiceInfo multi_choice_info : choices) {
							if (multi_choice_info.isChoice_status()) {
								values.add(multi_choice_info.getChoice_summary());
							}
						}
					}
				info.setValue(values);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Maps an option title to its stored value. Falls back to key itself when options are null or
	 * empty or no title matches; each option's title must be non-null.
	 */
	private String getValue(List<AnswerInfo> lists, String key) {
		String value = key;
		if(lists!=null&&lists.size()>0){
			for(AnswerInfo ai:lists){
				if(ai.getTitle().equals(key)){
					value=ai.getValue();
					break;
				}
			}
		}
		return value;
	}
	
	/**
	 * Reverse of getValue: maps a stored value to its option title, falling back to key. Checkbox
	 * binding uses it to show the selected titles.
	 */
	private String getTitle(List<AnswerInfo> lists, String key) {
		String title = key;
		if(lists!=null&&lists.size()>0){
			for(AnswerInfo ai:lists){
				if(ai.getValue().equals(key)){
					title=ai.getTitle();
					break;
				}
			}
		}
		return title;
	}
	/**
	 * Builds one MultiChoiceInfo per option: the title becomes the name and the value becomes the
	 * summary. The entry is marked chosen when the value appears in values. Returns null, not an
	 * empty list, when there are no options.
	 */
	private ArrayList<MultiChoiceInfo> getChoices(List<AnswerInfo> lists,
			List<String> values) {
		ArrayList<MultiChoiceInfo> choices = null;
		if (lists != null && lists.size() > 0) {
			choices = new ArrayList<MultiChoiceInfo>();
			for (int i = 0; i < lists.size(); i++) {
				MultiChoiceInfo choice = new MultiChoiceInfo();
				choice.setChoice_name(lists.get(i).getTitle());
				if (values != null && values.size() > 0) {
					choice.setChoice_status(select_status(lists.get(i)
							.getValue(), values));
				} else {
					choice.setChoice_status(false);
				}
				choice.setChoice_summary(lists.get(i).getValue());
				choices.add(choice);
			}
		}
		return choices;
	}

	/**
	 * Linear search with key.equals, so key must be non-null; a null or empty list gives false.
	 */
	private boolean select_status(String key, List<String> lists) {
		boolean select_status = false;
		if (lists != null && lists.size() > 0) {
			for (int i = 0; i < lists.size(); i++) {
				if (key.equals(lists.get(i))) {
					select_status = true;
					break;
				}
			}
		}
		return select_status;
	}

	/**
	 * Sets the value of the first row titled key to the value of its option titled value. If no
	 * option matches, the old value stays but the list still refreshes. Options must be non-null
	 * because they are iterated directly.
	 */
	public void updateTitleValue(String key, String value) {
		for(ContentInfo info:data){
			if(info.getTitle().equals(key)){
				List<AnswerInfo> list=info.getOptions();
				for(AnswerInfo ai:list){
					if(ai.getTitle().equals(value)){
						info.setValue(ai.getValue());
						break;
					}
				}
				// Refresh only happens when a row was found; an unknown key changes nothing.
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	
	
	/**
	 * Returns the live backing list; changes made through it are not shown until
	 * notifyDataSetChanged runs.
	 */
	public List<ContentInfo> getData(){
		return data;
	}

	
	@Override
	public int getItemViewType(int position) {
		// Radio rows with exactly three options use the three-button layout; any other count, for
		// example 2 or 4, uses the two-button one.
		if (getItem(position).getType().equals("radio")) {
			int len = getItem(position).getOptions().size();
			if (len == 3) {
				return radio_3_type;
			}
			return radio_2_type;
		} else if (data.get(position).getType().equals("text_area")) {
			return text_area_type;
		} else if (data.get(position).getType().equals("label")) {
			// Label rows split by validate: "integer" and "float" become picker rows, and anything
			// else stays free text.
			if ("integer".equals(data.get(position).getValidate())) {
				return integer_label_type;
			} else if ("float".equals(data.get(position).getValidate())) {
				return float_label_type;
			}
			return string_label_type;
		} else if (data.get(position).getType().equals("scroll")) {
			return scroll_type;
		} else if (data.get(position).getType().equals("checkbox")) {
			return checkbox_type;
		} else if (data.get(position).getType().equals("date")) {
			return date_type;
		} else if (data.get(position).getType().equals("list")) {
			return list_type;
		}else if (data.get(position).getType().equals("readonly")) {
			return readonly_type;
		}else if (data.get(position).getType().equals("columns")) {
			return columns_type;
		}else if (data.get(position).getType().equals("readonly_title")) {
			return readonly_title_type;
		}else if (data.get(position).getType().equals("number")) {
			return number_type;
		}
		// Unknown types fall back to a plain text row.
		return string_label_type;
	}

	/**
	 * Inflates without a parent, so the ListView supplies layout params. Several types share
	 * input_text_layout and differ only in the listeners getView attaches.
	 */
	private View createViewByMessage(int position) {
		View view = null;
		switch (getItemViewType(position)) {
		case radio_2_type:
			view = inflater.inflate(R.layout.radio_2_layout, null);
			break;
		case radio_3_type:
			view = inflater.inflate(R.layout.radio_3_layout, null);
			break;
		case text_area_type:
			view = inflater.inflate(R.layout.text_area_layout, null);
			break;
		case string_label_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		case integer_label_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		case float_label_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		 case scroll_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		case checkbox_type:
			view = inflater.inflate(R.layout.checkbox_layout, null);
			break;
		case date_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		case list_type:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break; 
		case readonly_type:
			view = inflater.inflate(R.layout.content_text_layout, null);
			break;
		case columns_type:
			view = inflater.inflate(R.layout.columns_layout, null);
			break;
		case readonly_title_type:
			view = inflater.inflate(R.layout.title_text_layout, null);
			break;
		case number_type:
			view = inflater.inflate(R.layout.input_number_layout, null);
			break;
		default:
			view = inflater.inflate(R.layout.input_text_layout, null);
			break;
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Must be at least one more than the largest id getItemViewType can return, or recycling
		// fails.
		return 14;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Looked up fresh on every call; listeners never capture it, so a recycled view follows
		// its new row.
		final ContentInfo info=data.get(position);
		// 新建或复用 viewHolder
		final ViewHolder viewHolder = convertView == null ? new ViewHolder()
				: (ViewHolder) convertView.getTag();
		// Listeners are attached only when a view is created. They read the bound row from
		// content_title's tag, which is reset for every bind below.
		if (convertView == null) {
			convertView = createViewByMessage(position);
			//单选
			if (getItemViewType(position) == radio_2_type) {
				if (convertView != null) {
					viewHolder.radio_group = (RadioGroup) convertView
							.findViewById(R.id.radio_group);
					viewHolder.content_title = (TextView) convertView
							.findViewById(R.id.content_title);
					viewHolder.radio_group
							.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								public void onCheckedChanged(RadioGroup group,
										int checkedId) {// 绑定事件
									// Checked ids map to option indexes 0 and 1. clearCheck during
									// binding reports -1, which falls to default and leaves the
									// value alone.
									ContentInfo tag = (ContentInfo) viewHolder.content_title
											.getTag();
									switch (checkedId) {
									case R.id.radio_1:
										tag.setValue(tag.getOptions().get(0).getValue());
										break;
									case R.id.radio_2:
										tag.setValue(tag.getOptions().get(1).getValue());
										break;
									default:
										break;
									}
								}
							});
					// Storing the holder on the view lets a later call with this convertView skip
					// findViewById and listener setup.
					convertView.setTag(viewHolder);
				}
			}
			//单选
			if (getItemViewType(position) == radio_3_type) {
				if (convertView != null) {
					viewHolder.radio_group = (RadioGroup) convertView
							.findViewById(R.id.radio_group);
					viewHolder.content_title = (TextView) convertView
							.findViewById(R.id.content_title);
					viewHolder.radio_group
							.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 绑定事件
								public void onCheckedChanged(RadioGroup group,
										int checkedId) {// 绑定事件
									// Same as the two-button case, with a third id mapped to
									// option index 2.
									ContentInfo tag = (ContentInfo) viewHolder.content_title
											.getTag();
									switch (checkedId) {
									case R.id.radio_1:
										tag.setValue(tag.getOptions().get(0).getValue());
										break;
									case R.id.radio_2:
										tag.setValue(tag.getOptions().get(1).getValue());
										break;
									case R.id.radio_3:
										tag.setValue(tag.getOptions().get(2).getValue());
										break;
									default:
										break;
									}
								}
							});
					convertView.setTag(viewHolder);
				}
			} 
			//多行输入
			else if (getItemViewType(position) == text_area_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				// Every edit, including setText during binding, copies the whole text into the
				// bound row's value.
				viewHolder.editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// The tag is read here rather than captured, so the text goes to whichever
						// row the view currently shows.
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						tag.setValue(viewHolder.editText.getText().toString());
					}
				});
				convertView.setTag(viewHolder);
			} 
			//字符输入
			else if (getItemViewType(position) == string_label_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						tag.setValue(viewHolder.editText.getText().toString());
					}
				});
				convertView.setTag(viewHolder);
			} 
			//整数字符输入验证处理
			else if (getItemViewType(position) == integer_label_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				// Made non-focusable so a tap fires the click listener and opens the picker
				// instead of the keyboard.
				viewHolder.editText.setFocusable(false);
				viewHolder.editText.setFocusableInTouchMode(false);
				viewHolder.editText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						Intent intent = new Intent(context,
								SelectIntegerActivity.class);
						// The picker gets the current value, or the init value when none is set,
						// plus unit and range. Integer rows are cast, so they must hold Integer
						// objects.
						intent.putExtra("name", tag.getTitle());
						 if(tag.getValue()!=null){
								intent.putExtra("value", (Integer)tag.getValue());
						 }else{
								intent.putExtra("value", (Integer)tag.getInit());
						 }
						intent.putExtra("unit", tag.getSurfix());
						intent.putExtra("max", tag.getMax());
						intent.putExtra("min", tag.getMin());
						// Request codes tell the results apart in the hosting Activity's
						// onActivityResult; the string list code is shared by scroll rows
						// and column units.
						context.startActivityForResult(intent, SelectIntegerActivity.SelectIntegerRequestCode);
					}
				});
				convertView.setTag(viewHolder);
			} 
			//浮点字符输入验证处理
			else if (getItemViewType(position) == float_label_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.editText.setFocusable(false);
				viewHolder.editText.setFocusableInTouchMode(false);
				viewHolder.editText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						Intent intent = new Intent(context,
								SelectFloatActivity.class);
						intent.putExtra("name", tag.getTitle());
						if(tag.getValue()!=null){
							// Float rows must hold Double values and inits for these casts.
							intent.putExtra("value", (Double)tag.getValue());
						}else{
							intent.putExtra("value", (Double)tag.getInit());
						}
						intent.putExtra("unit", tag.getSurfix());
						intent.putExtra("max", tag.getMax());
						intent.putExtra("min", tag.getMin());
						context.startActivityForResult(intent, SelectFloatActivity.SelectFloatRequestCode);
					}
				});
				convertView.setTag(viewHolder);
			}
			//滚动
			else if (getItemViewType(position) == scroll_type) {	
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.editText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						// 到下一个界面选择
						List<AnswerInfo> lists = tag.getOptions();
						Intent intent = new Intent(context,
								SelectStringActivity.class);
						intent.putExtra("name", tag.getTitle());
						// The picker receives option titles for display and the title of the
						// current value, not the value itself.
						int size=lists.size();
						String[] display=new String[size];
						String value=null;
						for(int i=0;i<size;i++){
							display[i]=lists.get(i).getTitle();
							// The preselected title comes from the last option whose value equals
							// the row value; it stays null when the value is null or matches
							// nothing.
							if(lists.get(i).getValue().equals(tag.getValue())){
								value=lists.get(i).getTitle();
							}
						}
						intent.putExtra("value",value);
						intent.putExtra("display", display);
						context.startActivityForResult(intent, SelectStringActivity.SelectStringRequestCode);

					}

				});
				convertView.setTag(viewHolder);
			}
			//多选
			else if (getItemViewType(position) == checkbox_type) {
				viewHolder.multi_select_ly = (RelativeLayout) convertView
						.findViewById(R.id.multi_select_ly);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.content_value = (TextView) convertView
						.findViewById(R.id.content_value);
				viewHolder.content_values = (TextView) convertView
						.findViewById(R.id.content_values);
				viewHolder.multi_select_ly
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ContentInfo tag = (ContentInfo) viewHolder.content_title
										.getTag();
								// 选项格式：{choice_status:true/false, choice_summary:值, choice_name:标题}
								ArrayList<MultiChoiceInfo> choices = getChoices(
										tag.getOptions(), (List<String>)tag.getValue());
								// The returned entries' summaries are what updateChoices later
								// reads back to store the selection.
								Intent intent = new Intent(context,
										MultiChoiceActivity.class);
								intent.putExtra("title", tag.getTitle());
								intent.putExtra("choices", choices);
								context.startActivityForResult(intent, MultiChoiceActivity.MultiChoiceRequestCode);
							}
						});
				convertView.setTag(viewHolder);
			} 
			//日期选择
			else if (getItemViewType(position) == date_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.editText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						Intent intent = new Intent(context,
								SelectDateActivity.class);
						intent.putExtra("name", tag.getTitle());
						// Falls back to the init value, then to a fixed default string, so every
						// branch gives the picker a value.
						if (tag.getValue() != null) {
							intent.putExtra("value", (String) tag.getValue());
						} else {
							if (tag.getInit() != null) {
								intent.putExtra("value", (String) tag.getInit());
							} else {
								intent.putExtra("value", "1970-01-01");
							}
						}
						context.startActivityForResult(intent, SelectDateActivity.SelectDateRequestCode);
					}
				});
				convertView.setTag(viewHolder);
			}
			//下拉
			else if (getItemViewType(position) == list_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				// List rows get no listener; binding only shows their stored string.
				convertView.setTag(viewHolder);
			} 
			//只读
			else if (getItemViewType(position) == readonly_type) {
				viewHolder.content_content = (TextView) convertView
						.findViewById(R.id.content_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				convertView.setTag(viewHolder);
			} 
			//标题
			else if (getItemViewType(position) == readonly_title_type) {
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				convertView.setTag(viewHolder);
			}			
			//域
			else if (getItemViewType(position) == columns_type) {
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.amount = (EditText) convertView
						.findViewById(R.id.amount);
				viewHolder.amount_surfix = (TextView) convertView
						.findViewById(R.id.amount_surfix);
				viewHolder.amount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						// Typed amounts go to each column whose name equals the row's own name,
						// not to a fixed index.
						List<ContentInfo> list=tag.getColumns();
						if(list!=null){
							for(int i=0;i<list.size();i++){
								ContentInfo info =list.get(i);
								if(info!=null&&tag.getName().equals(info.getName())){
									info.setValue(viewHolder.amount.getText().toString());
									list.set(i, info);
								}
							}
							tag.setColumns(list);
						}
					}
				});
				viewHolder.unit_type = (TextView) convertView
						.findViewById(R.id.unit_type);
				viewHolder.unit_type.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						List<ContentInfo> list=tag.getColumns();
						// Column 1 is the unit selector and column 0 the amount, the same layout
						// binding expects.
						ContentInfo info=list.get(1);
						// 到下一个界面选择
						List<AnswerInfo> lists = info.getOptions();
						Intent intent = new Intent(context,
								SelectStringActivity.class);
						intent.putExtra("name", info.getTitle());
						int size=lists.size();
						String[] display=new String[size];
						String value=null;
						for(int i=0;i<size;i++){
							display[i]=lists.get(i).getTitle();
							// As with scroll rows, the last option whose value matches the unit
							// column's value becomes the preselected title.
							if(lists.get(i).getValue().equals(info.getValue())){
								value=lists.get(i).getTitle();
							}
						}
						intent.putExtra("value",value);
						intent.putExtra("display", display);
						context.startActivityForResult(intent, SelectStringActivity.SelectStringRequestCode);
					}
				});
				convertView.setTag(viewHolder);
			}
			//数字字符输入验证处理
			else if (getItemViewType(position) == number_type) {
				viewHolder.editText = (EditText) convertView
						.findViewById(R.id.edit_content);
				viewHolder.content_title = (TextView) convertView
						.findViewById(R.id.content_title);
				viewHolder.unit_type = (TextView) convertView
						.findViewById(R.id.unit_type);
				// Like plain text rows, the raw text is stored, which is why binding keeps the
				// unit out of the field.
				viewHolder.editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						ContentInfo tag = (ContentInfo) viewHolder.content_title
								.getTag();
						tag.setValue(viewHolder.editText.getText().toString());
					}
				});
				convertView.setTag(viewHolder);
			}
		}
		// Must run before any setText below: text watchers fire during setText and write into
		// whatever the tag holds, so the new row gets the shown text.
		viewHolder.content_title.setTag(info);
		if (getItemViewType(position) == radio_2_type) {
			List<AnswerInfo> lists = info.getOptions();
			int len = lists.size();
			if (convertView != null) {
				// Clears the old row's check first; otherwise a recycled group would keep a button
				// checked for a row with no value.
				viewHolder.radio_group.clearCheck();
				for (int i = 0; i < len; i++) {
					// Assumes the group has at least as many RadioButton children as there are
					// options.
					RadioButton radioButton = (RadioButton) viewHolder.radio_group
							.getChildAt(i);
					radioButton.setText(lists.get(i).getTitle());
					if (info.getValue() != null
							&& info.getValue().equals(lists.get(i).getValue())) {
						// check fires the listener, which stores that option's value. In the init
						// branch this copies init into the row's value on first display.
						viewHolder.radio_group.check(radioButton.getId());
					} else if (info.getValue() == null && info.getInit() != null
							&& info.getInit().equals(lists.get(i).getValue())) {
						viewHolder.radio_group.check(radioButton.getId());
					}
				}
				viewHolder.content_title.setText(info.getTitle());
			}
		} else if (getItemViewType(position) == radio_3_type) {
			List<AnswerInfo> lists = info.getOptions();
			int len = lists.size();
			if (convertView != null) {
				viewHolder.radio_group.clearCheck();
				for (int i = 0; i < len; i++) {
					RadioButton radioButton = (RadioButton) viewHolder.radio_group
							.getChildAt(i);
					radioButton.setText(lists.get(i).getTitle());
					if (info.getValue() != null
							&& info.getValue().equals(lists.get(i).getValue())) {
						viewHolder.radio_group.check(radioButton.getId());
					} else if (info.getValue() == null && info.getInit() != null
							&& info.getInit().equals(lists.get(i).getValue())) {
						viewHolder.radio_group.check(radioButton.getId());
					}
				}
				viewHolder.content_title.setText(info.getTitle());
			}
		} else if (getItemViewType(position) == text_area_type) {
			// Value is cast to String, so text area rows must hold strings.
			String value = (String) info.getValue();
			if (!(value == null || value.trim().equals(""))) {
				viewHolder.editText.setText(value + "");
			} else {
				// The watcher fires on this setText, so a null value is stored back as an empty
				// string.
				viewHolder.editText.setText(value == null ? "" : value);
			}
			viewHolder.content_title.setText(info.getTitle());
		}else if (getItemViewType(position) == string_label_type) {
			if (info.getValue() != null) {
				Object value = info.getValue();
				String string = "";
				if (info.getSurfix() != null) {
					string = info.getSurfix();
				}
				// The suffix is not appended, since the text watcher stores the shown text as the value.
				viewHolder.editText.setText((value.toString()));
			} else {
				if (info.getInit() != null) {
					Object value = info.getInit();
					String string = "";
					if (info.getSurfix() != null) {
						string = info.getSurfix();
					}
					// The shown init text is copied into the value by the watcher, so an untouched
					// row still reports its init.
					viewHolder.editText.setText((value.toString()));
				} else {
					viewHolder.editText.setText("");
				}
			}
			viewHolder.content_title.setText(info.getTitle());
		}
		else if (getItemViewType(position) == integer_label_type) {
			if (info.getValue() != null) {
				Object value = info.getValue();
				String string = "";
				if (info.getSurfix() != null) {
					string = info.getSurfix();
				}
				// No text watcher here, so the suffix can be shown inline; 72 with suffix "kg"
				// reads "72kg". Unlike text rows, init is not shown.
				viewHolder.editText.setText((value.toString() + string));
			} else {
				viewHolder.editText.setText("");
			}
			viewHolder.content_title.setText(info.getTitle());
			// Re-applied on every bind, keeping the field tap-only after reuse.
			viewHolder.editText.setFocusable(false);
			viewHolder.editText.setFocusableInTouchMode(false);
		} else if (getItemViewType(position) == float_label_type) {
			if (info.getValue() != null) {
				Object value = info.getValue();
				String string = "";
				if (info.getSurfix() != null) {
					string = info.getSurfix();
				}
				viewHolder.editText.setText((value.toString() + string));
			} else {
				viewHolder.editText.setText("");
			}
			viewHolder.content_title.setText(info.getTitle());
			viewHolder.editText.setFocusable(false);
			viewHolder.editText.setFocusableInTouchMode(false);
		} 
		else if (getItemViewType(position) == date_type) {
			if (info.getValue() != null) {
				viewHolder.editText.setText((String) info.getValue());
			} else {
				viewHolder.editText.setText("");
			}
			viewHolder.editText.setFocusable(false);
			viewHolder.editText.setFocusableInTouchMode(false);
			viewHolder.content_title.setText(info.getTitle());
		}
		else if (getItemViewType(position) == scroll_type) {
			viewHolder.content_title.setText(info.getTitle());
			String str = "";
			List<AnswerInfo> lists=info.getOptions();
			// Cleared first so a recycled view shows nothing when the value is null or matches no
			// option.
			viewHolder.editText.setText("");
			if (info.getValue() != null) {
				// Shows the title of the first option whose value equals the stored string.
				str = (String) info.getValue();
				for(AnswerInfo ai:lists){
					if(ai.getValue().equals(str)){
						viewHolder.editText.setText(ai.getTitle());
						break;
					}
				}
			}
			viewHolder.editText.setFocusable(false);
			viewHolder.editText.setFocusableInTouchMode(false);
		} 
		else if (getItemViewType(position) == list_type) {
			viewHolder.content_title.setText(info.getTitle());
			String str = "";
			if (info.getValue() != null) {
				str = (String) info.getValue();
				// The stored string is shown as is, with no option lookup.
				viewHolder.editText.setText(str);
			}
			viewHolder.editText.setFocusable(false);
			viewHolder.editText.setFocusableInTouchMode(false);
		}else if (getItemViewType(position) == readonly_type) {
			viewHolder.content_title.setText(info.getTitle());
			String str = "";
			if (info.getValue() != null) {
				str =  (String) info.getValue();
				String string = "";
				if (info.getSurfix() != null) {
					string = info.getSurfix();
				}
				// Shows the value with the suffix appended, for example "5" and " days" read "5
				// days".
				viewHolder.content_content.setText((str.toString() + string));
			}
		}
		else if (getItemViewType(position) == checkbox_type) {
			viewHolder.content_title.setText(info.getTitle());
			// A null value is treated as no selection; otherwise the value must be a List of
			// option values.
			List<String> list=info.getValue()==null ? new ArrayList<String>() : (List<String>)info.getValue();
			String str = "";
			String content_s="";
			// With two or more selections, titles are joined with a trailing comma. For example,
			// options (Red, r) and (Blue, b) with the value ["r", "b"] show "Red,Blue,". One
			// selection uses the single-line view; none clears it.
			if (list.size() > 1) {
				viewHolder.content_value.setVisibility(View.GONE);
				viewHolder.content_values.setVisibility(View.VISIBLE);
				for(int i=0;i<list.size();i++){
					// Each stored value is mapped to its option title with getTitle; a value with
					// no matching option shows as itself.
					content_s+=(getTitle(info.getOptions(),list.get(i))+",");
				}
				viewHolder.content_values.setText(content_s == null ? ""
						: content_s);
			} 
			else {
				viewHolder.content_value.setVisibility(View.VISIBLE);
				viewHolder.content_values.setVisibility(View.GONE);
				if (list.size() > 0) {
					str = getTitle(info.getOptions(),list.get(0));
					viewHolder.content_value.setText(str == null ? "" : str);
				} else {
					viewHolder.content_value.setText("");
				}
			}
		}else if (getItemViewType(position) == readonly_title_type) {
			if (info.getValue() != null) {
				String str =  (String) info.getValue();
				// This row type shows its value in the title view; its title field is not
				// displayed.
				viewHolder.content_title.setText(str.toString());
			}
		}
		else if (getItemViewType(position) == columns_type) {
			viewHolder.content_title.setText(info.getTitle());
			List<ContentInfo> list=info.getColumns();
			// Filled only when there are exactly two columns, amount then unit; other counts leave
			// the recycled view's old texts.
			if (list != null && list.size() == 2) {
				ContentInfo cont=list.get(0);
				Object value=cont.getValue();
				String string = "";
				if (cont.getSurfix() != null) {
					string = cont.getSurfix();
				}
				// This setText fires the amount watcher, which writes the same text back into the
				// matching columns.
				viewHolder.amount.setText(value==null ? "" : value.toString());
				viewHolder.amount_surfix.setText(string);
				ContentInfo cont1=list.get(1);
				List<AnswerInfo> lists=cont1.getOptions();
				if(cont1.getValue()!=null){
					Object str=cont1.getValue();
					for (AnswerInfo cos : lists) {
						// Shows the title of the unit option matching the stored unit value;
						// nothing changes if none matches.
						if (cos.getValue().equals(str)) {
							viewHolder.unit_type.setText(cos.getTitle());
							break;
						}
					}
				}
			}
		}
		
		else if (getItemViewType(position) == number_type) {
			//限制输入数值大小
			InputFilter[] filters = {new EditInputFilter()};
            // A new filter array is set on every bind, replacing any earlier filters on the
            // recycled field.
            viewHolder.editText.setFilters(filters);
			//ScrollView嵌套EditText时，让EditText自己处理滚动
            viewHolder.editText.setOnTouchListener(new View.OnTouchListener() {
            	
            	   @Override
            	   public boolean onTouch(View v, MotionEvent event) {
            	    // Asks the parent not to intercept this gesture so the field can scroll its
            	    // own text; returning false leaves normal touch handling in place.
            	    v.getParent().requestDisallowInterceptTouchEvent(true);
            	    return false;
            	   }
            	  });

			if (info.getValue() != null) {
				Object value = info.getValue();
				String string = "";
				if (info.getSurfix() != null) {
					string = info.getSurfix();
				}
				viewHolder.editText.setText((value.toString()));
				// The unit goes in its own view because the watcher stores the field's raw text as
				// the value.
				viewHolder.unit_type.setText(string);
			} else {
				if (info.getInit() != null) {
					Object value = info.getInit();
					String string = "";
					if (info.getSurfix() != null) {
						string = info.getSurfix();
					}
					viewHolder.editText.setText((value.toString()));
					viewHolder.unit_type.setText(string);
				} else {
					viewHolder.editText.setText("");
				}
			}
			viewHolder.content_title.setText(info.getTitle());
		}

		return convertView;
	}

	/**
	 * Holds the widgets one row layout needs; each view type fills only its own subset, and
	 * getView finds it through the view's tag.
	 */
	public class ViewHolder {
		public RadioGroup radio_group;
		public TextView content_title;
		public EditText editText;
		public RelativeLayout multi_select_ly;
		public TextView content_value;
		public TextView content_values;
		public TextView content_content;
		public EditText amount;
		public TextView amount_surfix;
		public TextView unit_type;
	}
	
	/**
	 * Accepts digits and one decimal point, at most 999999999 and at most three digits after the
	 * point; rejecting an edit means returning the replaced range unchanged.
	 */
	class EditInputFilter implements InputFilter
	{
		/**
		 * Matches runs of digits only, including the empty run.
		 */
		Pattern p;
		/**允许输入的最大值**/
		public final static int MAX_VALUE = 999999999;
		/**允许输入数字的小数点的位置**/
		public final static int PONTINT_LENGTH =3;
	    public EditInputFilter(){
	        //除数字外其他的不匹配
	        p = Pattern.compile("[0-9]*");
	    }
	    @Override
	    public CharSequence filter(CharSequence src, int start, int end,Spanned dest, int dstart, int dend
	    )
	    {
	    	String oldtext = dest.toString();
	    	System.out.println(oldtext); 
	    	// Empty source means a deletion, and null accepts it unchanged.
	    	if ("".equals(src.toString())) {// 删除操作不做处理
              return null;
	        }
	      Matcher m = p.matcher(src);
	      //如果是小数点之后的输入
	      if(oldtext.contains("."))
	      {
	    	// Once the text has a point, only digits pass, so a second point or a minus sign is
	    	// refused.
	    	if(!m.matches())return dest.subSequence(dstart, dend);
	      }else{
			//输入字符不是数字
	    	if ((!m.matches()) && (!src.toString().matches("[0-9]*\\.[0-9]*")))
			{
				// Before a point exists, the input may be digits or digits around a point, such as
				// "." or "3.5".
				return dest.subSequence(dstart, dend);
			}	  
	      }
	  
	      if(!src.toString().equals("")){
              double dold;
              try {
                  // The new number is estimated as old text followed by the input, whatever the
                  // cursor position. A lone "." cannot be parsed, so it is counted as 0.
                  dold=Double.parseDouble(oldtext + src.toString());
              } catch (NumberFormatException e) {
                  //单独的小数点无法解析，不做大小限制
                  dold=0;
              }
              if (dold > MAX_VALUE)
              {
              	// "99999999" plus "9" gives 999999999 and passes; one more "9" exceeds the maximum
              	// and is refused.
              	return dest.subSequence(dstart, dend);
              }else if(dold==MAX_VALUE&&src.toString().equals("."))
              {
            	// Refuses a point right after exactly 999999999, so the limit gets no fraction.
            	return dest.subSequence(dstart, dend); 
              }
            }
	      if(oldtext.contains("."))
	      {
	    	  int index=oldtext.indexOf(".");
	    	  // Counts how far the edit position is past the point. With "12.34" the point is at
	    	  // index 2 and dend is 5, so len is 3 and "12.345" is allowed; at "12.345", len is 4
	    	  // and the next digit is refused.
	    	  int len=dend-index;
	    	  //如果大于小数点位数大于限制的位置，不允许输入
	    	  if(len>PONTINT_LENGTH)
	    	  {
	    	    return dest.subSequence(dstart, dend);
	    	  }
	    	  
	      }
	         // Keeps any range being replaced and puts the input after it; when only inserting,
	         // the range is empty and just the input goes in.
	         return dest.subSequence(dstart, dend) + src.toString();
	    }
	}
}
