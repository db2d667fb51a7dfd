/*
 * Lets the user search all known places by typed text and pick one to add. On creation it loads
 * every place and turns each into one display string. It also reads the locations the user has
 * already saved. Typing runs the adapter's filter, which rebuilds the visible rows from substring
 * matches and highlights the typed text in each row. Tapping a row that is not yet saved opens
 * AddUserAct with the row's first space-separated piece, and a RESULT_OK from it closes this
 * screen as well.
 */
package com.obbelix.narweather.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.CityBean;
import com.obbelix.narweather.utils.MUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击城市查询栏跳转的界面
 */
public class SeachCityAct extends AppCompatActivity implements View.OnClickListener ,TextWatcher{

    private ListView mListView;
    private EditText mInputKey;
    private ImageButton mClear;
    private MySeachAdapter mSeachAdapter;
    private TextView mEmptyText;
    private UserProperty mUserDB;

    /**
     * Joins the parts of each display string; getView and the row click handler split on it to get
     * back the first piece, the district.
     */
    private final String separator = " ";
    private List<CityBean.CBean> mAllArrayList;
    /**
     * Locations of saved users, filled only in onCreate and not refreshed while this screen is
     * open; a row is marked as added when its first piece appears here.
     */
    private List<String> mAllUserCity = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because a window feature can only be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_seach_layout);

        mInputKey = (EditText) findViewById(R.id.seach_key);
        mListView = (ListView) findViewById(R.id.seach_list);
        mClear = (ImageButton) findViewById(R.id.clear);

        mClear.setOnClickListener(this);
        mClear.setVisibility(View.INVISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        mInputKey.addTextChangedListener(this);

        MUtils.setListViewItemSelectColor(this,mListView);
        mListView.setOnItemClickListener(mListViewOnItemCiick);

        // Collects each saved user's location so getView can compare every row against it.
        mUserDB = UserProperty.getInstance(this);
        List<MyUserBean> list = mUserDB.queryAllUsers();

        for (int i = 0 ; i < list.size() ; i++){
            mAllUserCity.add(list.get(i).getLocation());
        }

        /**
         * 获取所有地址信息
         */
        mAllArrayList = CityBean.getInstance(this).getAllCity();
        MUtils.logD(getClass(),"Size: " + mAllArrayList.size());

        // The adapter constructor reads mAllArrayList, so it must be created after the list is
        // loaded above.
        mSeachAdapter = new MySeachAdapter();
        mListView.setAdapter(mSeachAdapter);

        /**
         * 创建空的布局
         */
        mEmptyText = new TextView(this);
        // Builds the empty-state view in code and adds it to the list's parent; setEmptyView then
        // shows it whenever the adapter reports zero rows.
        mEmptyText.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mEmptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().
                getDimensionPixelSize(R.dimen.act_add_no_seach_text_size));
        mEmptyText.setPadding(0,getResources().
                getDimensionPixelOffset(R.dimen.act_seach_no_top),0,0);
        mEmptyText.setGravity(Gravity.CENTER_HORIZONTAL);
        mEmptyText.setTextColor(getResources().getColor(R.color.act_seach_item_no));
        ((ViewGroup)mListView.getParent()).addView(mEmptyText);
        mListView.setEmptyView(mEmptyText);

        // Filtering with an empty key yields an empty list, so the screen starts with no rows, and
        // because mEmptyText has no text yet, nothing is shown until the user types.
        mSeachAdapter.getFilter().filter("");

        PushAgent.getInstance(this).onAppStart();

        // Shows the soft keyboard for the input after 300 ms, posted so it runs after onCreate has
        // returned.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MUtils.showSoftKeyboard(SeachCityAct.this,mInputKey,true);
            }
        },300);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged, which hides this button and empties the list
        // again.
        if (v.getId() == R.id.clear){
            mInputKey.setText("");
        }else if (v.getId() == R.id.back){
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty key blanks the empty-view text, so no "not found" message appears before
        // anything is typed; with text present, the message shows whenever the filter finds
        // nothing.
        if (TextUtils.isEmpty(s)){
            mEmptyText.setText("");
            mClear.setVisibility(View.INVISIBLE);
        }else{
            mEmptyText.setText(R.string.i_manager_add_no_seach);
            mClear.setVisibility(View.VISIBLE);
        }
        if (mSeachAdapter != null){
            mSeachAdapter.getFilter().filter(s);
        }
    }

    /**
     * 自定义Adapter
     */
    class MySeachAdapter extends BaseAdapter implements Filterable{

        /**
         * Created lazily by getFilter and reused for every query.
         */
        private KeyFilter mKeyFilter = null;
        /**
         * Every place as a display string, built once in the constructor; the filter always
         * searches this full list, not the currently shown rows.
         */
        private List<String> mAllStringArrayList = new ArrayList<>();
        /**
         * Rows currently shown; each published filter result replaces it.
         */
        private List<String> mFilteredArrayList = new ArrayList<>();
        private Object mLock = new Object();

        public MySeachAdapter(){
            // Drops a repeated part: with province and city both "P" and district "D", the row is
            // "D P"; with city and district both "C" and province "P", it is "C P"; otherwise it
            // is "D C P".
            if (mAllArrayList.size() > 0){

                // 将CityBean中数据转换为String集合
                for (CityBean.CBean bean : mAllArrayList){
                    if (bean.province.equals(bean.city)){
                        mAllStringArrayList.add(bean.district + separator + bean.city);
                    }else if (bean.city.equals(bean.district)){
                        mAllStringArrayList.add(bean.district + separator + bean.province);
                    }else{
                        mAllStringArrayList.add(bean.district + separator + bean.city + separator + bean.province);
                    }
                }

                // Until the first filter result is published, the visible rows are a copy of all
                // places.
                mFilteredArrayList = new ArrayList<>(mAllStringArrayList);
            }
        }

        @Override
        public int getCount() {
            return mFilteredArrayList != null ? mFilteredArrayList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mFilteredArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row's holder, so the two text views are looked up only when a
            // row is first inflated.
            Hold hold = null;
            if (convertView == null){
                convertView = LayoutInflater.from(SeachCityAct.this).inflate(R.layout.act_seach_item_layout,null);

                hold = new Hold();
                hold.city = (TextView) convertView.findViewById(R.id.city_text);
                hold.added = (TextView) convertView.findViewById(R.id.added);

                convertView.setTag(hold);
            }else{
                hold = (Hold) convertView.getTag();
            }

            /**
             * 获取当前查询的关键字
             */
            String key = mInputKey.getText().toString();
            // The first piece of the display string is the district, which is compared with saved
            // locations here and passed on when the row is clicked.
            String mCityName = (String) getItem(position);
            String[] mInfo = mCityName.split(separator);

            /**
             * 当前的城市是否被添加
             */
            if (mAllUserCity.contains(mInfo[0])){
                hold.added.setVisibility(View.VISIBLE);
            }else{
                hold.added.setVisibility(View.INVISIBLE);
            }

            // Colors every occurrence of the current key in the row text with the highlight color.
            setColorText(hold.city,mCityName,key, getResources().getColor(R.color.act_seach_default),
                    getResources().getColor(R.color.act_seach_item_filter_black));

            return convertView;
        }

        /**
         * 设置查询字符颜色
         */
        private void setColorText(TextView text, String target, String filter, int defaultColor, int color){

            // The default color is reset first because a recycled row may still carry the
            // highlight color from an earlier exact match.
            text.setTextColor(defaultColor);

            /**
             * 如果查询内容与目标完全相同
             */
            if (target.equals(filter)){
                text.setTextColor(color);
                text.setText(target);

            }else if (target.contains(filter)){

                // split keeps trailing empty pieces (limit -1), so there is one piece more than
                // there are matches. The endsWith case appends the highlight after every piece but
                // the last (empty) one. For target "abcab" and filter "ab", the pieces are "", "c"
                // and "", which rebuild as highlighted "ab", "c", highlighted "ab". For "abc" and
                // filter "b", the pieces are "a" and "c", and no highlight follows the last one.
                String[] strSpit = target.split(filter, -1);
                String tempStr = "";

                if (target.endsWith(filter)){
                    for (int i = 0 ; i < strSpit.length - 1 ; i++){
                        tempStr += strSpit[i] + "<font color=" + color + ">" + filter + "</font>";
                    }
                }else{
                    for (int i = 0 ; i < strSpit.length ; i++){
                        if (i != strSpit.length - 1){
                            tempStr += strSpit[i] + "<font color=" + color + ">" + filter + "</font>";
                        }else{
                            tempStr += strSpit[i];
                        }
                    }
                }

                if (!TextUtils.isEmpty(tempStr)){
                    // The built font markup is parsed into colored spans, and BufferType.SPANNABLE
                    // keeps the text as spans.
                    text.setText(Html.fromHtml(tempStr), TextView.BufferType.SPANNABLE);
                }else{
                    text.setText(target);
                }
            } else{
                text.setText(target);
            }
        }

        @Override
        public Filter getFilter() {

            if (mKeyFilter == null){
                mKeyFilter = new KeyFilter();
            }

            return mKeyFilter;
        }

        private class KeyFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults foundResults = new FilterResults();

                // If the shown rows were ever set to null, they are restored to all places before
                // filtering.
                if (mFilteredArrayList == null){
                    synchronized (mLock){
                        mFilteredArrayList = new ArrayList<>(mAllStringArrayList);
                    }
                }

                // A blank or whitespace-only key yields an empty result rather than all rows, so
                // nothing is listed until real text is typed.
                if (TextUtils.isEmpty(constraint.toString().trim())){
                    synchronized (mLock){
                        List<String> tempList = new ArrayList<>();
                        foundResults.values = tempList;
                        foundResults.count = tempList.size();
                    }
                }else{
                    // Matching is a case-sensitive substring test of the untrimmed key against
                    // each full display string, so typing a province name lists every row in that
                    // province.
                    String text = constraint.toString();
                    List<String> temp = mAllStringArrayList;
                    final int count = temp.size();
                    final List<String> newValues = new ArrayList<String>();

                    for (int i = 0 ; i < count ; i++){
                        String nameValue = temp.get(i);

                        if (nameValue.contains(text)){
                            newValues.add(nameValue);
                        }
                    }

                    foundResults.values = newValues;
                    foundResults.count = newValues.size();
                }

                return foundResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread after performFiltering. A non-empty result refreshes the
                // rows, while an empty one invalidates the data set.
                mFilteredArrayList = (List<String>) results.values;
                if (results.count > 0){
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Per-row view holder stored as the row view's tag.
         */
        class Hold{
            TextView city = null;
            TextView added = null;
        }

    }

    private AdapterView.OnItemClickListener mListViewOnItemCiick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Uses the row's "added" marker, set by getView, to refuse places the user has already
            // saved.
            if (view.findViewById(R.id.added).getVisibility() == View.VISIBLE){
                Toast.makeText(SeachCityAct.this,R.string.i_manager_add_ed,Toast.LENGTH_SHORT).show();
            }else{
                String temp = parent.getItemAtPosition(position).toString();
                String[] info = temp.split(separator);

                String target = temp;
                // Only the first piece, the district, is sent as the "address" extra;
                // onActivityResult checks request code 1.
                if (info.length > 0){
                    target = info[0];
                }
                if (!TextUtils.isEmpty(target)){
                    Intent intent = new Intent(SeachCityAct.this, AddUserAct.class);
                    intent.putExtra("address",target);
                    startActivityForResult(intent,1);
                }else{
                    Toast.makeText(SeachCityAct.this,"Error address",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session callbacks, paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When AddUserAct returns RESULT_OK for request 1, this screen closes as well; any other
        // result leaves it open.
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                finish();
            }else{
                MUtils.logD(getClass(),"........");
            }
        }
    }

}
