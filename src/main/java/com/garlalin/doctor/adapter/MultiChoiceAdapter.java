/*
 * Backs a list of named options for MultiChoiceActivity, each with a checkbox. Row checkboxes
 * write straight into their MultiChoiceInfo, and after each change checkedAll tells the activity
 * whether every option is now chosen. setAllChecked works the other way, setting all options at
 * once and redrawing. getData returns the live list the rows are bound to.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.MultiChoiceActivity;
import com.garlalin.doctor.bean.MultiChoiceInfo;

import java.util.ArrayList;

public class MultiChoiceAdapter extends BaseAdapter {

    // 定义上下文
    private MultiChoiceActivity context;
    // 定义LayoutInflater
    private LayoutInflater inflater;
    // 定义列表框适配数据
    private ArrayList<MultiChoiceInfo> data;

    /**
     * 构造
     *
     * @param c
     */
    public MultiChoiceAdapter(MultiChoiceActivity c) {
        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<MultiChoiceInfo>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public MultiChoiceInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 添加适配数据
     *
     * @param infos
     */
    public void addData(ArrayList<MultiChoiceInfo> infos) {
        // Appends to the existing options rather than replacing them; a null infos throws at
        // addAll.
        if (data == null) {
            data = new ArrayList<MultiChoiceInfo>();
        }

        data.addAll(infos);

        notifyDataSetChanged();
    }

    public ArrayList<MultiChoiceInfo> getData() {
        return data;
    }

    /**
     * 设置所有选项的选择状态
     *
     * @param checked
     */
    public void setAllChecked(boolean checked) {
        // An empty list is left alone with no redraw. Otherwise every option takes the same state
        // and the rows redraw from it.
        if (data != null && data.size() > 0) {
            for (MultiChoiceInfo info : data) {
                info.setChoice_status(checked);
            }

            notifyDataSetChanged();
        }
    }

    public void checkedAll() {
        // Reports true only when no option is unchosen: with three options of which two are
        // chosen, flag ends false. An empty list reports nothing, so the activity keeps its
        // previous all-checked state.
        if (data != null && data.size() > 0) {
            boolean flag = true;
            for (MultiChoiceInfo info : data) {
                if (!info.isChoice_status()) {
                    flag = false;
                }
            }

            context.setAllCheckedStatus(flag);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MultiChoiceInfo item = data.get(position);
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // 创建选项列表项布局
            convertView = inflater.inflate(
                    R.layout.multi_choice_item_layout, null);
            holder.choice_name = (TextView) convertView
                    .findViewById(R.id.choice_name);
            holder.choice_status = (CheckBox) convertView
                    .findViewById(R.id.choice_status);

            final ViewHolder final_holder = holder;
            // 选择状态事件
            holder.choice_status
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {

                            // Unlike a click listener, this also fires when setChecked below
                            // changes the box during binding, so checkedAll runs on such binds as
                            // well.
                            MultiChoiceInfo info = (MultiChoiceInfo) final_holder.choice_status
                                    .getTag();
                            info.setChoice_status(isChecked);

                            checkedAll();
                        }
                    });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 显示名称
        holder.choice_name.setText(item.getChoice_name());

        // The tag must be set before setChecked. If a recycled box then flips state, the listener
        // writes the new state to this row's item, which already holds it, instead of to the item
        // the row showed before.
        holder.choice_status.setTag(item);
        if (item.isChoice_status()) {
            holder.choice_status.setChecked(true);
        } else {
            holder.choice_status.setChecked(false);
        }

        return convertView;
    }

    /**
     * 选项列表缓存模型
     */
    public class ViewHolder {
        public TextView choice_name;
        public CheckBox choice_status;
    }

}
