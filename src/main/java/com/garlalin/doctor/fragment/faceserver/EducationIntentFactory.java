/*
 * Builds, but does not start, an Intent chosen from string arguments. The first argument picks one
 * of two fixed return screens, both opened with FLAG_ACTIVITY_CLEAR_TOP, and any other first value
 * defers to an action in the third argument. The action paths parse the second argument as the
 * video_prj_id extra and first commit marker values to the private "education_doamin"
 * SharedPreferences.
 */
package com.garlalin.doctor.fragment.faceserver;

import android.content.Context;
import android.content.Intent;

import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.activity.ArticleListActivity;
import com.garlalin.doctor.activity.PowerpointTemplateEditListActivity;
import com.garlalin.doctor.activity.PowerpointTemplateTypeActivity;

public class EducationIntentFactory {
    /**
     * action
     */
    public static final String EDIT_ = "edit";
    public static final String NEW_ = "new";
    public static final String NEW_DOCTOR_ENDPOINT = "new_doctor_endpoint";
    public static final String NEW_PATIENT_ENDPOINT = "new_patient_endpoint";
    /**
     * 数组第一个参数的类型
     */
    public static final String PATIENT_EDUCATION_INTO = "patient_education_into";
    public static final String PROJECT_INTO = "project_into";
    /**
     * 从患教文章模块进入
     * 从项目进入
     * 从不是患教类型的模块进入
     */
    public static Intent buildIntent(Context context,String...objests){
        Intent intent = null;
        if(PATIENT_EDUCATION_INTO.equals(objests[0])){
            intent = new Intent(context,ArticleListActivity.class);
            intent.putExtra("return_refresh_flag", true);
            // If the target is already in the task, CLEAR_TOP closes the activities above it
            // rather than stacking a new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }else if(PROJECT_INTO.equals(objests[0])){
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("init_tag", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }else {
            // Example: ("other", "42", "new") stores to_ppt_edit_preview_activity = 1 and opens
            // PowerpointTemplateTypeActivity with video_prj_id 42; the action intents get no
            // flags.
            if(NEW_.equals(objests[2])){
                // commit() writes synchronously, so the value is stored before the intent is
                // returned.
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putInt("to_ppt_edit_preview_activity",1).commit();
                intent = new Intent(context, PowerpointTemplateTypeActivity.class);
                intent.putExtra("video_prj_id", Integer.parseInt(objests[1]));
            }else if(EDIT_.equals(objests[2])){
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putString("publish_ppt_from", PROJECT_INTO).commit();
                intent = new Intent(context, PowerpointTemplateEditListActivity.class);
                intent.putExtra("video_prj_id", Integer.parseInt(objests[1]));
            }else if(NEW_DOCTOR_ENDPOINT.equals(objests[2])){
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putInt("to_ppt_edit_preview_activity",1).commit();
                // Each key gets its own edit and commit, so the two keys are written one after the
                // other, not together.
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putString("new_ppt_from", "doctor_endpoint").commit();
                intent = new Intent(context, PowerpointTemplateTypeActivity.class);
                intent.putExtra("video_prj_id", Integer.parseInt(objests[1]));
            }else if(NEW_PATIENT_ENDPOINT.equals(objests[2])){
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putInt("to_ppt_edit_preview_activity",1).commit();
                context.getSharedPreferences("education_doamin", context.MODE_PRIVATE).edit().putString("new_ppt_from", "patient_endpoint").commit();
                intent = new Intent(context, PowerpointTemplateTypeActivity.class);
                intent.putExtra("video_prj_id", Integer.parseInt(objests[1]));
            }
        }
        return intent;
    }
}
