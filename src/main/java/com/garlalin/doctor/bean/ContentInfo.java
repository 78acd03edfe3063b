/*
 * Builds one form field from a JSON object. It chooses how to read "value" and "default" from the
 * field's "type" and "validate" strings, so those two Objects may end up as Strings, Doubles,
 * Integers, a list of strings or null. Options are mapped to AnswerInfo entries with Gson.
 * "columns" become nested ContentInfo instances through tolist, which calls this same constructor
 * for each element, so fields nest as deep as the JSON does. After that, the fields are only read
 * or replaced through plain getters and setters.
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

public class ContentInfo {

    private String name;
    private String title;
    private String type;
    /**
     * Holds a String, Double, Integer, List<String> or null, depending on the branch the
     * constructor takes, so callers must check its runtime class before casting.
     */
    private Object value;
    private String surfix;
    /**
     * Follows the same typing rules as value, but stays null for checkbox fields and for any type
     * other than label, number and date.
     */
    private Object init;
    private Integer min;
    private Integer max;
    private Integer step;
    private String validate;
    private boolean presence;
    private List<AnswerInfo> options;
    private List<ContentInfo> columns;

    public ContentInfo(JSONObjectProxy object) {
        name = object.getStringOrNull("name");
        title = object.getStringOrNull("title");
        // A missing or null "presence" gives false, because only Boolean.TRUE equals TRUE.
        presence = Boolean.TRUE.equals(object.getBooleanOrNull("presence"));
        type = object.getStringOrNull("type");
        surfix = object.getStringOrNull("surfix");
        validate = object.getStringOrNull("validate");
        min = object.getIntOrNull("min");
        max = object.getIntOrNull("max");
        step = object.getIntOrNull("step");

        if ("label".equals(type)) {
            if ("string".equals(validate)) {
                value = object.getStringOrNull("value");
                // For label fields the text "null" counts as an absent value, so on this path
                // value always ends up as a non-null String.
                if (value == null || "null".equals(value)) {
                    value = "";
                }
                init = object.getStringOrNull("default");
                if (init == null || "null".equals(init)) {
                    init = "";
                }
            } else if ("float".equals(validate)) {
                // Float and integer label fields keep a null result as null; only the text paths
                // substitute an empty string.
                value = object.getDoubleOrNull("value");
                init = object.getDoubleOrNull("default");
            } else if ("integer".equals(validate)) {
                value = object.getIntOrNull("value");
                init = object.getIntOrNull("default");
            } else {
                value = object.getStringOrNull("value");
                if (value == null || "null".equals(value)) {
                    value = "";
                }
                init = object.getStringOrNull("default");
                if (init == null || "null".equals(init)) {
                    init = "";
                }
            }
        } else if ("checkbox".equals(type)) {
            // Checkbox fields set only value, and init stays null; a missing array leaves value
            // null as well.
            JSONArrayPoxy jsonArray = object.getJSONArrayOrNull("value");
            if (jsonArray != null) {
                Gson gson = new Gson();
                value = gson.fromJson(jsonArray.toString(), new TypeToken<List<String>>() {
                }.getType());
            }
        } else if ("number".equals(type)) {
            if ("float".equals(validate)) {
                value = object.getDoubleOrNull("value");
                init = object.getDoubleOrNull("default");
            } else {
                // A null value skips both branches below, so value and init both stay null even
                // when "default" is present.
                String number = object.getStringOrNull("value");
                if (number != null) {
                    // The choice rests only on whether the text ends in a point followed only by
                    // zeros. For example, "5.0" takes the int branch and "5.5" takes the double branch.
                    if (number.matches(".*\\.0+")) {
                        value = object.getIntOrNull("value");
                        init = object.getIntOrNull("default");
                    } else {
                        // Text with no point at all, such as "5", does not match the pattern, so
                        // it also lands here and is read as a Double.
                        value = object.getDoubleOrNull("value");
                        init = object.getDoubleOrNull("default");
                    }
                }
            }
        } else if ("date".equals(type)) {
            value = object.getStringOrNull("value");
            init = object.getStringOrNull("default");
        } else {
            // Any other type, including a null type, stores value as text and leaves init null.
            value = object.getStringOrNull("value");
        }

        // Options are parsed for every type, not only choice types; a missing array leaves options
        // null.
        JSONArrayPoxy jsonarr = object.getJSONArrayOrNull("options");
        if (jsonarr != null) {
            Gson gson = new Gson();
            options = gson.fromJson(jsonarr.toString(), new TypeToken<List<AnswerInfo>>() {
            }.getType());
        }

        // Each column is parsed as a full ContentInfo, so a column can carry its own type, options
        // and columns.
        jsonarr = object.getJSONArrayOrNull("columns");
        if (jsonarr != null) {
            columns = tolist(jsonarr);
        }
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    public String getSurfix() {
        return surfix;
    }

    public void setSurfix(String surfix) {
        this.surfix = surfix;
    }

    public Object getInit() {
        return init;
    }

    public void setInit(Object init) {
        this.init = init;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public List<AnswerInfo> getOptions() {
        return options;
    }

    public void setOptions(List<AnswerInfo> options) {
        this.options = options;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public List<ContentInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ContentInfo> columns) {
        this.columns = columns;
    }

    /**
     * Returns null for a null or empty array, not an empty list. Elements that throw JSONException
     * are logged when Log.E is set and then skipped. The result can therefore be shorter than the
     * input, or empty but non-null when every element fails.
     */
    public static ArrayList<ContentInfo> tolist(JSONArrayPoxy jsonarraypoxy) {
        ArrayList<ContentInfo> list = null;
        if (jsonarraypoxy != null && jsonarraypoxy.length() > 0) {
            list = new ArrayList<ContentInfo>();
            for (int i = 0, k = jsonarraypoxy.length(); i < k; i++) {
                try {
                    list.add(new ContentInfo(jsonarraypoxy.getJSONObject(i)));
                } catch (JSONException e) {
                    if (Log.E) {
                        Log.e("", e.toString());
                    }
                }
            }
        }
        return list;
    }
}
