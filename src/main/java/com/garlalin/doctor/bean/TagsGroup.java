/*
 * Builds a tag group from one JSON object: name, title and type strings, a list of values and a
 * list of TagsInfo options. tolist applies that constructor to every entry of a JSON array. The
 * value list is filled differently depending on type, and every option is given the group's name
 * so that each choice carries its group with it. checkedItems is never set by the parsing path and
 * stays null until setCheckedItems is called.
 */
package com.garlalin.doctor.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TagsGroup {
    private String name;
    private String title;
    private String type;
    private List<String> value;
    private List<TagsInfo> options;
    private List<TagsInfo> checkedItems;

    public TagsGroup(JSONObjectProxy tagGroupItem) {
        name = tagGroupItem.getStringOrNull("name");
        title = tagGroupItem.getStringOrNull("title");
        type = tagGroupItem.getStringOrNull("type");

        Gson gson = new Gson();
        // type is dereferenced here, so a group whose type is null throws NullPointerException. A
        // "radio" group holds one string value, which is wrapped into a one-element list so that
        // every type exposes a List.
        if (type.equals("radio")){
            String valueData = tagGroupItem.getStringOrNull("value");
            value = new ArrayList<String>();
            value.add(valueData);
        } else {
            JSONArrayPoxy valueArray = tagGroupItem.getJSONArrayOrNull("value");
            value = gson.fromJson(valueArray.toString(), new TypeToken<List<Object>>(){}.getType());
        }

        JSONArrayPoxy optionsArray = tagGroupItem.getJSONArrayOrNull("options");
        // Options are parsed only when the array lookup returns non-null; otherwise options stays
        // null and the naming loop below is skipped.
        if (optionsArray != null){
            options = gson.fromJson(optionsArray.toString(), new TypeToken<List<TagsInfo>>(){}.getType());
        }

        if (options != null){
            int length = options.size();
            for (int i = 0; i < length; i++){
                TagsInfo tagsInfo = options.get(i);
                // Each option is passed the group's name through setName after Gson has built it.
                tagsInfo.setName(name);
                options.set(i, tagsInfo);
            }
        }
    }

    public TagsGroup() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public List<TagsInfo> getOptions() {
        return options;
    }

    public void setOptions(List<TagsInfo> options) {
        this.options = options;
    }

    public List<TagsInfo> getCheckedItems() {
        return checkedItems;
    }

    public void setCheckedItems(List<TagsInfo> checkedItems) {
        this.checkedItems = checkedItems;
    }

    /**
     * 解析分组标签转换为分组标签集合
     */
    public static ArrayList<TagsGroup> tolist(JSONArrayPoxy jsonarraypoxy) {
        // A null or empty array yields null rather than an empty list, so callers must check for
        // null.
        if(jsonarraypoxy==null || jsonarraypoxy.length()<=0){
            return null;
        }
        ArrayList<TagsGroup> list = new ArrayList<>();
        int k = jsonarraypoxy.length();
        for(int i = 0; i<k ;i++){
            try {
                TagsGroup item = new TagsGroup(jsonarraypoxy.getJSONObject(i));
                list.add(item);
            } catch (JSONException e) {
                if(Log.E){
                    Log.e("",e.toString());
                }
            }
        }
        return list;
    }

}
