/*
 * Lets the user search contacts by nickname and pick one, returning its username and avatar to the
 * caller as RESULT_OK. getIntentData reads select_type, userId, groupId and has_add first, because
 * initList builds the candidate pool from them. Type 1, which the code comments call adding
 * people, starts from all contacts; other types, called transferring the group owner, start from
 * the group's members. Both pools leave out the owner and the usernames in has_add. loadNickName
 * collects the pool's nicknames once. Each search filters those by substring, and updateLayout
 * maps the matches back to users and installs a fresh PickContactAdapter.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.easeui.EaseContactAdapter;
import com.garlalin.doctor.listener.MyCheckListener;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述： 搜索已经添加医生的页面
 */
public class SearchAddedContactActivity extends BaseActivity {
    private TextView back, btn_search;
    ListView listView;
    private EditText query;
    private ExpandableListView expandable_listview;
    private RelativeLayout layout_empty_view;
    /**
     * Array copy of the nicknames returned by loadNickName; searchItem reads the nickNames list
     * instead.
     */
    private Object[] nickName;
    private ImageButton search_clear;

    /**
     * Usernames of the group's members, or an empty list when there is no group.
     */
    private List<String> existMembers;

    /**
     * Group members resolved to EaseUser; filled only for a non-1 type with a group.
     */
    private List<EaseUser> allMembers = new ArrayList<EaseUser>();

    /**
     * allMembers minus the group owner; this is the search pool when type is not 1.
     */
    private List<EaseUser> otherMembers = new ArrayList<EaseUser>();

    private String toChatUsername;

    /**
     * Null means no group exists yet, which sets isCreatingNewGroup.
     */
    private String groupId;

    private PickContactAdapter contactAdapter;;

    /**
     * Chooses which PickContactAdapter constructor updateLayout uses for type 1.
     */
    protected boolean isCreatingNewGroup;

    /**
     * From "select_type", default 1; 1 searches alluserList, any other value searches
     * otherMembers.
     */
    private int type = 1;

    /**
     * Current search results; updateLayout clears and refills it, then hands it to the new
     * adapter.
     */
    private List<EaseUser> easeUserList = new ArrayList<EaseUser>();
    private List<EaseUser> alluserList = new ArrayList<EaseUser>();
    /**
     * Pool nicknames in pool order, filled once by loadNickName and scanned by searchItem.
     */
    private List<String> nickNames = new ArrayList<String>();
    /**
     * Usernames the caller already picked; getIntentData replaces this empty list with the
     * intent's list.
     */
    private ArrayList<String> has_add = new ArrayList<String>();


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_search_contact);

    }

    @Override
    protected void init(Bundle savedInstanceState) {

        // Order matters: initList reads the intent fields and uses btn_search and the views that
        // initView finds.
        getIntentData();
        initView();
        initList();
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.listview_contacts);
        expandable_listview = (ExpandableListView) findViewById(R.id.expandable_listview);
        expandable_listview.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        if (groupId == null) {
            isCreatingNewGroup = true;
        } else {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
            existMembers = group.getMembers();

        }
        if (existMembers == null) {
            existMembers = new ArrayList<String>();
        }
        // Starts from every contact of the current user; the branches below remove entries that
        // must not be offered.
        for (EaseUser easeUser : UserDaoFriendAndGroups.getContactList(getCurrentActivity().getUser_name()).values()) {
            alluserList.add(easeUser);
        }

        // The group is fetched again here, and StringUtils.isEmpty also sends an empty groupId to
        // the no-group branch.
        if (!StringUtils.isEmpty(groupId)) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
            // 群主在群成员列表中不应该出现
            EaseUser group_owner = UserDaoFriendAndGroups.getEaseUser(group.getOwner(), getUser_name());
            if (group_owner != null) {
                // Removal relies on EaseUser equality with the contact-list entry.
                alluserList.remove(group_owner);
            }
            //拉人
            List<String> easemob_account = group.getMembers();
            // Type 1 keeps only contacts who are not yet members and not in has_add.
            if (type == 1) {
                for (int i = 0; i < easemob_account.size(); i++) {
                    for (int j = 0; j < alluserList.size(); j++) {
                        if (easemob_account.get(i).equals(alluserList.get(j).getUsername())) {
                            alluserList.remove(j);
                        }
                    }
                }
                for (int i = 0; i < has_add.size(); i++) {
                    for (int j = 0; j < alluserList.size(); j++) {
                        if (has_add.get(i).equals(alluserList.get(j).getUsername())) {
                            alluserList.remove(j);

                        }
                    }

                }
            }
            //转让群主
            else {
                // Builds the group roster, then drops the owner, since ownership can only go to
                // someone else.
                for (int i = 0; i < easemob_account.size(); i++) {
                    EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(easemob_account.get(i), getCurrentActivity().getUser_name());
                    allMembers.add(easeUser);
                }
                String owner = EMClient.getInstance().groupManager().getGroup(groupId).getOwner();
                for (EaseUser easeUser : allMembers) {
                    if (!owner.equals(easeUser.getUsername())) {
                        otherMembers.add(easeUser);
                    }
                }
                for (int i = 0; i < has_add.size(); i++) {
                    for (int j = 0; j < otherMembers.size(); j++) {
                        if (has_add.get(i).equals(otherMembers.get(j).getUsername())) {
                            otherMembers.remove(j);
                        }
                    }
                }
            }
        } else {
            // With no group, the pool is contacts minus has_add and minus the current chat
            // partner.
            for (int i = 0; i < has_add.size(); i++) {
                for (int j = 0; j < alluserList.size(); j++) {
                    if (has_add.get(i).equals(alluserList.get(j).getUsername())) {
                        alluserList.remove(j);
                    }
                }
            }
            // 排除当前的聊天对象
            if (!StringUtils.isEmpty(toChatUsername)) {
                EaseUser user = UserDaoFriendAndGroups.getEaseUser(toChatUsername, getUser_name());
                if (user != null) {
                    alluserList.remove(user);
                }
            }
        }

        // Runs after the pool is final, so the nicknames match what updateLayout will search.
        nickName = loadNickName();

        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (check()) {

                    // Returns the matching nickname strings; an empty array shows the empty view
                    // instead of the list.
                    Object[] obj = searchItem(query.getText().toString());
                    if (obj == null || obj.length <= 0) {
                        layout_empty_view.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);

                    } else {
                        layout_empty_view.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        updateLayout(obj);
                    }
                }
                // Runs whether or not the input passed check.
                hideSoftKeyboard();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Toggles the row's checkbox for feedback, then returns the tapped user at once
                // and closes.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.toggle();
                Intent intent = new Intent();
                // position indexes contactAdapter directly, as this ListView has no header rows.
                intent.putExtra("selected_contact", contactAdapter.getItem(position).getUsername());
                intent.putExtra("selected_avatar", contactAdapter.getItem(position).getAvatar());
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }

    /**
     * 根据返回的搜索结果更新adapter
     */
    public void updateLayout(Object[] obj) {
        // Matches by nickname equality, so each user whose nick equals a string in obj is added
        // once for every time that string appears in obj. A null or empty obj leaves the list
        // empty.
        easeUserList.clear();
        if (type == 1) {
            if (obj != null && obj.length > 0) {
                for (int i = 0; i < obj.length; i++) {
                    for (int j = 0; j < alluserList.size(); j++) {
                        if (obj[i].equals(alluserList.get(j).getNick())) {
                            easeUserList.add(alluserList.get(j));
                        }

                    }
                }
            }
            // A new group uses the constructor that records toChatUsername; otherwise the
            // type-based one is used.
            if (isCreatingNewGroup) {
                contactAdapter = new PickContactAdapter(this, R.layout.em_search_contact_with_checkbox, easeUserList, toChatUsername);
            } else {
                contactAdapter = new PickContactAdapter(this, R.layout.em_search_contact_with_checkbox, easeUserList, type);
            }

        } else {
            if (obj != null && obj.length > 0) {
                for (int i = 0; i < obj.length; i++) {
                    for (int j = 0; j < otherMembers.size(); j++) {
                        if (obj[i].equals(otherMembers.get(j).getNick())) {
                            easeUserList.add(otherMembers.get(j));
                        }
                    }
                }

            }
            // Type other than 1 always uses the type-based constructor.
            contactAdapter = new PickContactAdapter(this, R.layout.em_search_contact_with_checkbox, easeUserList, type);
        }
        // A new adapter is set on every update rather than refreshing the old one.
        listView.setAdapter(contactAdapter);
    }

    /**
     * 搜索的方法
     */
    public Object[] searchItem(String name) {
        // Case-sensitive substring match through indexOf; the query "张" matches both "张三" and
        // "小张". check blocks empty queries before this runs.
        ArrayList<String> mSearchList = new ArrayList<>();

        for (int i = 0; i < nickNames.size(); i++) {
            if (nickNames.get(i).indexOf(name) != -1) {//遍历所有item找包含关键字的项
                mSearchList.add(nickNames.get(i));//存入集合
            }

        }
        return mSearchList.toArray();
    }

    private void initView() {
        query = (EditText) findViewById(R.id.query);
        search_clear = (ImageButton) findViewById(R.id.search_clear);
        btn_search = (TextView) findViewById(R.id.search);
        back = (TextView) findViewById(R.id.back);
        layout_empty_view = (RelativeLayout) findViewById(R.id.layout_empty_view);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        query.setHint("搜索医生姓名");
        query.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only toggles the clear button; searches run solely from btn_search.
                if (s.length() > 0) {
                    search_clear.setVisibility(View.VISIBLE);
                } else {
                    // Emptying the field hides the empty view and installs an empty adapter, so
                    // the list shows nothing.
                    search_clear.setVisibility(View.INVISIBLE);
                    layout_empty_view.setVisibility(View.GONE);
                    updateLayout(null);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing also fires onTextChanged with length 0, so the reset below runs a
                // second time.
                query.getText().clear();
                layout_empty_view.setVisibility(View.GONE);
                updateLayout(null);
            }
        });

    }

    /**
     * 获取取所有的联系人昵称
     */
    private Object[] loadNickName() {
        // Chooses the same pool that updateLayout will map back into, keyed by type.
        if (type == 1) {
            for (int i = 0; i < alluserList.size(); i++) {
                nickNames.add(alluserList.get(i).getNick());
            }
        } else {
            for (int j = 0; j < otherMembers.size(); j++) {
                nickNames.add(otherMembers.get(j).getNick());
            }
        }
        return nickNames.toArray();
    }

    private void getIntentData() {
        // A missing extra leaves type at 1.
        type = getIntent().getIntExtra("select_type", 1);
        toChatUsername = getIntent().getStringExtra("userId");
        groupId = getIntent().getStringExtra("groupId");
        has_add = getIntent().getStringArrayListExtra("has_add");
    }


    /**
     * Contact rows whose checkbox, like the row itself, returns that user to the caller and
     * finishes. necessary holds the chat partner's username, or "" when there is none, and type is
     * fixed to 1 by the username-based constructor.
     */
    private class PickContactAdapter extends EaseContactAdapter {
        private boolean[] isCheckedArray;
        private int type;
        private String necessary;
        private MyCheckListener myCheckListener;

        public MyCheckListener getMyCheckListener() {
            return myCheckListener;
        }

        public void setMyCheckListener(MyCheckListener myCheckListener) {
            this.myCheckListener = myCheckListener;
        }

        public PickContactAdapter(Context context, int resource, List<EaseUser> objects, int type) {
            super(context, resource, objects);
            // One flag per row, sized to the list at construction time.
            isCheckedArray = new boolean[objects.size()];
            this.necessary = "";
            this.type = type;
        }

        public PickContactAdapter(Context context, int resource, List<EaseUser> objects, String toChatUsername) {
            super(context, resource, objects);
            isCheckedArray = new boolean[objects.size()];
            if (toChatUsername != null) {
                this.necessary = toChatUsername;
            } else {
                this.necessary = "";
            }
            this.type = 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final String username = getItem(position).getUsername();
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            TextView tvName = (TextView) view.findViewById(R.id.name);
            if (checkBox != null) {
                checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_selector);
            }
            // Uses the outer contactAdapter, which updateLayout sets to the adapter currently
            // shown, so position maps to the same user as this row.
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("selected_contact", contactAdapter.getItem(position).getUsername());
                    intent.putExtra("selected_avatar", contactAdapter.getItem(position).getAvatar());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return view;
        }
    }

    private boolean check() {
        boolean valid = false;
        // The text must be non-empty both as typed and after trimming, so whitespace-only input is
        // rejected with a toast.
        if (!StringUtils.isEmpty(query.getText().toString()) && !StringUtils.isEmpty(query.getText().toString().trim())) {
            valid = true;
        } else {
            Toast.makeText(this, "输入内容不能为空！", Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

}
