/*
 * Lets the user pick one value or a from/to range on up to four vertically scrolling wheels, and
 * stores the choice in the "input_value" preferences file. The intent extra "type" picks the mode:
 * 0 edits a four-digit distance, 2 picks two distances read from the database, 3 picks two
 * minutes:seconds times and 4 picks two speeds with one decimal digit. onCreate reads the saved
 * values, builds repeated wheel lists, wires listeners and scrolls each wheel to its saved value.
 * A shared scroll listener keeps the v_t_* and v_h_* fields equal to the centered rows, and apply
 * writes them back in the formats loadData parses.
 */
package com.cyrotix.odaru.runalarm;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InputDataActivity extends AppCompatActivity {

    /**
     * Keys inside the "input_value" file: INPUT_DIS holds the type 0 digit string, the *_SORT keys
     * hold the index of the checked sort radio button, and the *_FROM and *_TO keys hold the range
     * ends for types 2, 3 and 4.
     */
    private static final String INPUT_VALUE = "input_value";
    private static final String INPUT_DIS = "input_dis";
    private static final String TIME_SORT = "time_sort";
    private static final String DIS_SORT = "dis_sort";
    private static final String SPEED_SORT = "speed_sort";
    private static final String TIME_FROM = "time_from";
    private static final String TIME_TO = "time_to";
    private static final String SPEED_FROM = "speed_from";
    private static final String SPEED_TO = "speed_to";
    private static final String DIS_FROM = "dis_from";
    private static final String DIS_TO = "dis_to";

    LinearLayout ll_input_data, ll_head_filter, ll_sort, ll_delimiter_1, ll_delimiter_2, ll_result;
    RecyclerView rv_t_from, rv_h_from, rv_t_to, rv_h_to;
    RecyclerView.LayoutManager layoutManager;
    private ItemAdapter itemAdapter_t_from, itemAdapter_t_to, itemAdapter_h_from, itemAdapter_h_to;
    TextView tv_filter_name, tv_head_from, tv_head_to, tv_enter_dis, tv_d_1, tv_d_2;
    TextView tv_input_t_from, tv_input_h_from, tv_input_t_to, tv_input_h_to, textView;
    View v_delimiter_1, v_delimiter_2, v_delimiter_3;
    RippleView btn_apply_input, btn_cancel_input;
    /**
     * Per-wheel snap offset set by onScrolled: the signed pixel distance from the centered row's
     * middle to the wheel's middle, so scrollBy with it lines the row up with the center.
     */
    int v_center_position_t_from = 0;
    int v_center_position_h_from = 0;
    int v_center_position_t_to = 0;
    int v_center_position_h_to = 0;
    int v_center_t_from = 0;
    int v_center_h_from = 0;
    int v_center_t_to = 0;
    int v_center_h_to = 0;
    /**
     * Per-wheel scroll state last reported to onScrollStateChanged; one field per wheel is needed
     * because all four wheels share one listener.
     */
    int v_new_state_t_from = 0;
    int v_new_state_h_from = 0;
    int v_new_state_t_to = 0;
    int v_new_state_h_to = 0;
    /**
     * Used only in type 2: v_index_from and v_index_to are the positions, within one pass of the
     * distance list, of the saved distances, and v_iteration ends as the length of one pass.
     */
    int v_index_from = 0;
    int v_index_to = 0;
    int v_iteration = 0;
    int v_type = 0;
    /**
     * Selected value of each wheel, loaded from preferences, replaced while scrolling and saved on
     * apply. In type 0 the four fields are the four digits in the order t_from, h_from, t_to,
     * h_to; in types 3 and 4, t is the first and h the second part of each value; in type 2
     * v_t_from and v_h_from hold the two distances.
     */
    int v_t_from = 0;
    int v_h_from = 0;
    int v_t_to = 0;
    int v_h_to = 0;
    /**
     * State of the shared scroll listener: the positions it last hid above and below the center,
     * and the id of the wheel it last handled.
     */
    int prevTopPos = 0;
    int prevBottomPos = 0;
    int prevRV = 0;
    /**
     * Index of the checked child in rg_sort, read from and written to the *_SORT keys.
     */
    int sort_idx;
    SharedPreferences sPref;
    RadioGroup rg_sort;
    RadioButton rb_chk;

    /**
     * Row labels; each list is handed to both the from and the to adapter of its column, so both
     * wheels of a column show the same rows.
     */
    private List<Item> itemList_t = new ArrayList<>();
    private List<Item> itemList_h = new ArrayList<>();
    private String LOG_TAG = "myLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_data);
        ll_input_data = (LinearLayout) findViewById(R.id.ll_input_data);

        // Mode selector, 0 when the extra is missing. The switches below handle only 0, 2, 3 and
        // 4.
        v_type = getIntent().getIntExtra("type", 0);
        textView = (TextView) findViewById(R.id.textView);
        ll_head_filter = (LinearLayout) findViewById(R.id.ll_head_filter);
        ll_sort = (LinearLayout) findViewById(R.id.ll_sort);
        ll_delimiter_1 = (LinearLayout) findViewById(R.id.ll_delimiter_1);
        ll_delimiter_2 = (LinearLayout) findViewById(R.id.ll_delimiter_2);
        tv_enter_dis = (TextView) findViewById(R.id.tv_enter_dis);
        tv_d_1 = (TextView) findViewById(R.id.tv_d_1);
        tv_d_2 = (TextView) findViewById(R.id.tv_d_2);
        // All modes read and write this one private file, each with its own keys.
        sPref = getSharedPreferences(INPUT_VALUE, MODE_PRIVATE);
        btn_apply_input = (RippleView) findViewById(R.id.btn_apply_dis);
        btn_cancel_input = (RippleView) findViewById(R.id.btn_cancel_dis);
        btn_apply_input.setOnClickListener(onClickListener);
        btn_cancel_input.setOnClickListener(onClickListener);
        rg_sort = (RadioGroup) findViewById(R.id.rg_sort);
        v_delimiter_1 = findViewById(R.id.v_delimiter_1);
        v_delimiter_2 = findViewById(R.id.v_delimiter_2);
        v_delimiter_3 = findViewById(R.id.v_delimiter_3);
        rv_t_from = (RecyclerView) findViewById(R.id.rv_t_from);
        rv_h_from = (RecyclerView) findViewById(R.id.rv_h_from);
        rv_t_to = (RecyclerView) findViewById(R.id.rv_t_to);
        rv_h_to = (RecyclerView) findViewById(R.id.rv_h_to);
        // Each wheel is a plain vertical list; the wheel behaviour comes from the scroll listener
        // hiding rows and snapping to the center.
        rv_t_from.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_h_from.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_t_to.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_h_to.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        tv_input_t_from = (TextView) findViewById(R.id.tv_input_t_from);
        tv_input_h_from = (TextView) findViewById(R.id.tv_input_h_from);
        tv_input_t_to = (TextView) findViewById(R.id.tv_input_t_to);
        tv_input_h_to = (TextView) findViewById(R.id.tv_input_h_to);
        tv_filter_name = (TextView) findViewById(R.id.tv_filter_name);
        tv_head_from = (TextView) findViewById(R.id.tv_head_from);
        tv_head_to = (TextView) findViewById(R.id.tv_head_to);
        // Order matters: loadData writes into views found above, including rg_sort and the labels;
        // it must run before fillList because type 2 looks up the saved distances while filling;
        // fillList creates the adapters setListener attaches to; and moveToPos needs both the
        // loaded values and the filled lists.
        loadData();
        fillList();
        setListener();
        setVisibility();
        moveToPos();
    }

    /**
     * Builds the wheel rows by repeating the value sequence several times, so each wheel can
     * scroll both ways from a middle copy where moveToPos places the saved value. Type 0 gets nine
     * copies of 0 to 9, 90 rows, in both columns.
     */
    private void fillList() {
        switch (v_type) {
            case 0:
                for (int q = 0; q < 9; q++) {
                    for (int i = 0; i < 10; i++) {
                        itemList_t.add(new Item(String.valueOf(i)));
                        itemList_h.add(new Item(String.valueOf(i)));
                    }
                }
                break;
            // Type 2 makes eleven passes over the distances, each pass starting with a "0" row.
            // Because v_iteration restarts at 0 each pass, v_index_from and v_index_to are
            // positions within one pass, taken from the last row equal to the saved value, or 0,
            // the "0" row, when none matches.
            case 2:
                DB db = new DB(this);
                db.open();
                Cursor cursor = db.getDisData();
                for (int q = 0; q < 11; q++) {
                    // Rewinds the cursor so every pass reads all rows again.
                    cursor.moveToFirst();
                    v_index_from = 0;
                    v_index_to = 0;
                    v_iteration = 0;
                    itemList_t.add(new Item("0"));
                    itemList_h.add(new Item("0"));
                    // Counts the leading "0" row, so the first database row is position 1 of the
                    // pass. Example: distances 100, 200, 400 give passes of 4 rows, and a saved
                    // 200 gives index 2.
                    v_iteration++;
                    while (!cursor.isAfterLast()) {
                        itemList_t.add(new Item(String.valueOf(cursor.getInt(cursor.getColumnIndex("distance")))));
                        itemList_h.add(new Item(String.valueOf(cursor.getInt(cursor.getColumnIndex("distance")))));
                        if (cursor.getInt(cursor.getColumnIndex("distance")) == v_t_from) {
                            v_index_from = v_iteration;
                        }
                        if (cursor.getInt(cursor.getColumnIndex("distance")) == v_h_from) {
                            v_index_to = v_iteration;
                        }
                        v_iteration++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                db.close();
                break;
            // Type 3 uses five copies of 00 to 59, 300 rows, in both columns, zero-padded to match
            // the minutes:seconds format.
            case 3:
                for (int q = 0; q < 5; q++) {
                    for (int i = 0; i < 60; i++) {
                        itemList_t.add(new Item(String.format(Locale.ENGLISH, "%02d", i)));
                    }
                    for (int i = 0; i < 60; i++) {
                        itemList_h.add(new Item(String.format(Locale.ENGLISH, "%02d", i)));
                    }
                }
                break;
            // Type 4 pairs five copies of 00 to 99, 500 rows, for the whole part with nine copies
            // of 0 to 9, 90 rows, for the single decimal digit.
            case 4:
                for (int q = 0; q < 5; q++) {
                    for (int i = 0; i < 100; i++) {
                        itemList_t.add(new Item(String.format(Locale.ENGLISH, "%02d", i)));

                    }
                }
                for (int q = 0; q < 9; q++) {
                    for (int i = 0; i < 10; i++) {
                        itemList_h.add(new Item(String.valueOf(i)));
                    }
                }
        }
        // Both from wheels always get adapters; the to wheels get them only outside type 2, where
        // they are hidden, and setListener repeats the same check.
        itemAdapter_t_from = new ItemAdapter(itemList_t);
        itemAdapter_h_from = new ItemAdapter(itemList_h);
        rv_t_from.setAdapter(itemAdapter_t_from);
        rv_h_from.setAdapter(itemAdapter_h_from);
        if (v_type != 2) {
            itemAdapter_t_to = new ItemAdapter(itemList_t);
            itemAdapter_h_to = new ItemAdapter(itemList_h);
            rv_t_to.setAdapter(itemAdapter_t_to);
            rv_h_to.setAdapter(itemAdapter_h_to);
        }
    }

    /**
     * Scrolls every wheel so its saved value sits in a middle copy of the repeated list. The
     * offsets are whole copies: 40 is four copies of ten rows, 120 two copies of sixty and 200 two
     * copies of one hundred, so row value + offset still shows that value. Example: a type 3 saved
     * 07:45 scrolls the minutes wheel to row 127 and the seconds wheel to row 165.
     */
    public void moveToPos() {
        int move_t = 0;
        int move_h = 0;
        switch (v_type) {
            case 0:
                move_t = 40;
                move_h = 40;
                break;
            case 3:
                move_t = 120;
                move_h = 120;
                break;
            case 4:
                move_t = 200;
                move_h = 40;
                break;
        }
        // In type 2 rows are not numbered by value, so the within-pass index is shifted by four
        // whole passes. Example: passes of 4 rows and index 2 give row 18.
        if (v_type == 2) {
            rv_t_from.scrollToPosition(v_index_from + (v_iteration * 4));
            rv_h_from.scrollToPosition(v_index_to + (v_iteration * 4));
        } else {
            rv_t_from.scrollToPosition(v_t_from + move_t);
            rv_h_from.scrollToPosition(v_h_from + move_h);
            rv_t_to.scrollToPosition(v_t_to + move_t);
            rv_h_to.scrollToPosition(v_h_to + move_h);
        }
        // After 100 ms, once layout has measured the views, each wheel scrolls toward the start by
        // half its height less half of textView's height; for a target at the top edge this
        // centers it, using textView's height as the row height.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                rv_t_from.scrollBy(0, -(rv_t_from.getHeight() / 2 - textView.getHeight() / 2));
                rv_h_from.scrollBy(0, -(rv_h_from.getHeight() / 2 - textView.getHeight() / 2));
                if (v_type != 2) {
                    rv_t_to.scrollBy(0, -(rv_t_to.getHeight() / 2 - textView.getHeight() / 2));
                    rv_h_to.scrollBy(0, -(rv_h_to.getHeight() / 2 - textView.getHeight() / 2));
                }
            }
        }, 100);

    }

    /**
     * Reads the saved values for the current mode into the four v_ fields and relabels the screen.
     * Strings are cut at fixed character positions, and any parse or substring exception falls
     * back to 0 for that field alone.
     */
    private void loadData() {
        switch (v_type) {
            // One digit per character. Example: "0523" gives 0, 5, 2 and 3.
            case 0:
                try {
                    v_t_from = Integer.parseInt(sPref.getString(INPUT_DIS, "0000").substring(0, 1));
                } catch (Exception e) {
                    v_t_from = 0;
                }
                try {
                    v_h_from = Integer.parseInt(sPref.getString(INPUT_DIS, "0000").substring(1, 2));
                } catch (Exception e) {
                    v_h_from = 0;
                }
                try {
                    v_t_to = Integer.parseInt(sPref.getString(INPUT_DIS, "0000").substring(2, 3));
                } catch (Exception e) {
                    v_t_to = 0;
                }
                try {
                    v_h_to = Integer.parseInt(sPref.getString(INPUT_DIS, "0000").substring(3, 4));
                } catch (Exception e) {
                    v_h_to = 0;
                }
                break;
            // Plain ints: DIS_FROM goes to v_t_from and DIS_TO to v_h_from, the two visible
            // wheels. The saved sort index picks the child of rg_sort to check, so that child must
            // be a RadioButton.
            case 2:
                v_t_from = sPref.getInt(DIS_FROM, 0);
                v_h_from = sPref.getInt(DIS_TO, 0);
                sort_idx = sPref.getInt(DIS_SORT, 0);
                ((RadioButton) rg_sort.getChildAt(sort_idx)).setChecked(true);
                tv_filter_name.setText(getString(R.string.dis_filter));
                tv_head_from.setText(getString(R.string.inp_dis_from));
                tv_head_to.setText(getString(R.string.inp_dis_to));
                tv_input_t_from.setText(getString(R.string.inp_m));
                tv_input_h_from.setText(getString(R.string.inp_m));
                break;
            // Expects "MM:SS": characters 0-1 are minutes and 3-4 seconds, skipping the colon.
            // Example: "07:45" gives 7 and 45.
            case 3:
                try {
                    v_t_from = Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(0, 2));
                } catch (Exception e) {
                    v_t_from = 0;
                }
                try {
                    v_h_from = Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(3, 5));
                } catch (Exception e) {
                    v_h_from = 0;
                }
                try {
                    v_t_to = Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(0, 2));
                } catch (Exception e) {
                    v_t_to = 0;
                }
                try {
                    v_h_to = Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(3, 5));
                } catch (Exception e) {
                    v_h_to = 0;
                }
                sort_idx = sPref.getInt(TIME_SORT, 0);
                ((RadioButton) rg_sort.getChildAt(sort_idx)).setChecked(true);
                tv_filter_name.setText(getString(R.string.time_filter));
                tv_input_t_from.setText(getString(R.string.inp_minutes));
                tv_input_h_from.setText(getString(R.string.inp_seconds));
                tv_input_t_to.setText(getString(R.string.inp_minutes));
                tv_input_h_to.setText(getString(R.string.inp_seconds));
                tv_head_from.setText(getString(R.string.inp_time_from));
                tv_head_to.setText(getString(R.string.inp_time_to));
                tv_d_1.setText(":");
                tv_d_2.setText(":");
                break;
            // Expects "NN.N": characters 0-1 are the whole part and character 3 the decimal digit.
            // Example: "12.5" gives 12 and 5.
            case 4:
                try {
                    v_t_from = Integer.parseInt(sPref.getString(SPEED_FROM, "00.0").substring(0, 2));
                } catch (Exception e) {
                    v_t_from = 0;
                }
                try {
                    v_h_from = Integer.parseInt(sPref.getString(SPEED_FROM, "00.0").substring(3, 4));
                } catch (Exception e) {
                    v_h_from = 0;
                }
                try {
                    v_t_to = Integer.parseInt(sPref.getString(SPEED_TO, "00.0").substring(0, 2));
                } catch (Exception e) {
                    v_t_to = 0;
                }
                try {
                    v_h_to = Integer.parseInt(sPref.getString(SPEED_TO, "00.0").substring(3, 4));
                } catch (Exception e) {
                    v_h_to = 0;
                }
                sort_idx = sPref.getInt(SPEED_SORT, 0);
                ((RadioButton) rg_sort.getChildAt(sort_idx)).setChecked(true);
                tv_filter_name.setText(getString(R.string.speed_filter));
                tv_input_t_from.setText(getString(R.string.inp_speed));
                tv_input_h_from.setText(getString(R.string.inp_speed));
                tv_input_t_to.setText(getString(R.string.inp_m));
                tv_input_h_to.setText(getString(R.string.inp_dm));
                tv_head_from.setText(getString(R.string.inp_speed_from));
                tv_head_to.setText(getString(R.string.inp_speed_to));
                tv_d_1.setText(".");
                tv_d_2.setText(".");
                break;
        }
        // Shows the type 0 number for the loaded digits; in other modes uppHead does nothing.
        uppHead();
    }

    /**
     * Joins the four single digits into one number for tv_enter_dis, dropping leading zeros
     * through the int parse. Example: 0, 5, 2, 3 give "0523" and show 523, while all zeros clear
     * the text. Called after loading and on every scroll step.
     */
    private void uppHead() {
        if (v_type == 0) {
            String str_dis = "" + v_t_from + v_h_from + v_t_to + v_h_to;
            int i_dis = Integer.parseInt(str_dis);
            if (i_dis > 0) tv_enter_dis.setText(String.valueOf(i_dis));
            else tv_enter_dis.setText("");
        }
    }

    /**
     * Tapping a row scrolls its wheel smoothly until that row is centered: middle is where a row's
     * top must sit to be centered, and the distance is its current top minus that. Example: a 300
     * px wheel with 50 px rows has middle 125, so a row with top 225 scrolls by 100.
     */
    private void setListener() {
        itemAdapter_t_from.setItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                View view = rv_t_from.getLayoutManager().findViewByPosition(position);
                int middle = rv_t_from.getHeight() / 2 - view.getHeight() / 2;

                rv_t_from.smoothScrollBy(0, view.getTop() - middle, new AccelerateDecelerateInterpolator());
            }
        });
        itemAdapter_h_from.setItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                View view = rv_h_from.getLayoutManager().findViewByPosition(position);
                int middle = rv_h_from.getHeight() / 2 - view.getHeight() / 2;

                rv_h_from.smoothScrollBy(0, view.getTop() - middle, new AccelerateDecelerateInterpolator());
            }
        });
        // The to adapters are null in type 2, so their click listeners are attached only
        // otherwise.
        if (v_type != 2) {
            itemAdapter_t_to.setItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onClick(int position) {
                    View view = rv_t_to.getLayoutManager().findViewByPosition(position);
                    int middle = rv_t_to.getHeight() / 2 - view.getHeight() / 2;

                    rv_t_to.smoothScrollBy(0, view.getTop() - middle, new AccelerateDecelerateInterpolator());
                }
            });
            itemAdapter_h_to.setItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onClick(int position) {
                    View view = rv_h_to.getLayoutManager().findViewByPosition(position);
                    int middle = rv_h_to.getHeight() / 2 - view.getHeight() / 2;

                    rv_h_to.smoothScrollBy(0, view.getTop() - middle, new AccelerateDecelerateInterpolator());
                }
            });
        }
        // All four wheels share one scroll and one touch listener, which tell the wheels apart by
        // view id; the hidden type 2 wheels get them too.
        rv_t_from.addOnScrollListener(onScrollListener);
        rv_h_from.addOnScrollListener(onScrollListener);
        rv_t_to.addOnScrollListener(onScrollListener);
        rv_h_to.addOnScrollListener(onScrollListener);
        rv_t_from.setOnTouchListener(onTouchListener);
        rv_h_from.setOnTouchListener(onTouchListener);
        rv_t_to.setOnTouchListener(onTouchListener);
        rv_h_to.setOnTouchListener(onTouchListener);
    }

    /**
     * Hides the widgets each mode does not use. Type 0 keeps the four wheels and the number head,
     * drops labels, sort choice, header and cancel button, and attaches a DisWatcher to the head
     * text.
     */
    private void setVisibility() {
        if (v_type == 0) {
            tv_input_t_from.setVisibility(View.GONE);
            tv_input_h_from.setVisibility(View.GONE);
            tv_input_t_to.setVisibility(View.GONE);
            tv_input_h_to.setVisibility(View.GONE);
            ll_sort.setVisibility(View.GONE);
            ll_head_filter.setVisibility(View.GONE);
            tv_filter_name.setVisibility(View.GONE);
            btn_cancel_input.setVisibility(View.GONE);
            tv_enter_dis.addTextChangedListener(new DisWatcher(tv_enter_dis));
            ll_delimiter_1.setVisibility(View.GONE);
            ll_delimiter_2.setVisibility(View.GONE);
        }
        if (v_type != 0) {
            tv_enter_dis.setVisibility(View.GONE);
        }
        // Type 2 keeps only the two from wheels and their labels.
        if (v_type == 2) {
            rv_t_to.setVisibility(View.GONE);
            rv_h_to.setVisibility(View.GONE);
            v_delimiter_2.setVisibility(View.GONE);
            v_delimiter_3.setVisibility(View.GONE);
            tv_input_t_to.setVisibility(View.GONE);
            tv_input_h_to.setVisibility(View.GONE);
            ll_delimiter_1.setVisibility(View.GONE);
            ll_delimiter_2.setVisibility(View.GONE);
        }

        if (v_type == 4) {
            tv_input_t_to.setVisibility(View.GONE);
            tv_input_h_to.setVisibility(View.GONE);
        }

        if (v_type == 3 || v_type == 4) {
            v_delimiter_1.setVisibility(View.GONE);
            v_delimiter_3.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every scroll step of any wheel: finds the row under the vertical middle, blanks the
     * rows three places above and below it, records a snap offset and copies the centered row's
     * value into the matching v_ field.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // prevTopPos and prevBottomPos belong to whichever wheel scrolled last; when another
            // wheel scrolls they are reset, so its rows are not compared with positions from a
            // different list.
            if (prevRV != recyclerView.getId()) {
                prevTopPos = 0;
                prevBottomPos = 0;
            }

            int center = recyclerView.getHeight() / 2;
            View centerView = recyclerView.findChildViewUnder(0, center);
            int centerPos = recyclerView.getChildAdapterPosition(centerView);
            // Rows three places from the center are the ones to blank. Example: center at row 43
            // blanks rows 40 and 46.
            int topPos = centerPos - 3;
            int bottomPos = centerPos + 3;
            View topView = recyclerView.getLayoutManager().findViewByPosition(topPos);
            View bottomView = recyclerView.getLayoutManager().findViewByPosition(bottomPos);
            // Row views one and two places away are set visible; findViewByPosition returns null
            // for rows not laid out, and the empty catch then skips the remaining calls.
            try {
                recyclerView.getLayoutManager().findViewByPosition(centerPos - 2).setVisibility(View.VISIBLE);
                recyclerView.getLayoutManager().findViewByPosition(centerPos - 1).setVisibility(View.VISIBLE);
                recyclerView.getLayoutManager().findViewByPosition(centerPos + 1).setVisibility(View.VISIBLE);
                recyclerView.getLayoutManager().findViewByPosition(centerPos + 2).setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
            // When the top edge moves, the row blanked before gets its text back and the new top
            // row's text is hidden; the bottom edge is handled the same way. Only tv_item is
            // toggled, with INVISIBLE keeping its space, so rows do not shift.
            if (prevTopPos != topPos) {
                View prevView = recyclerView.getLayoutManager().findViewByPosition(prevTopPos);
                if (prevView != null) {
                    prevView.findViewById(R.id.tv_item).setVisibility(View.VISIBLE);
                }
                if (topView != null)
                    topView.findViewById(R.id.tv_item).setVisibility(View.INVISIBLE);
                prevTopPos = topPos;
            }
            if (prevBottomPos != bottomPos) {
                View prevView = recyclerView.getLayoutManager().findViewByPosition(prevBottomPos);
                if (prevView != null) {
                    prevView.findViewById(R.id.tv_item).setVisibility(View.VISIBLE);
                }
                if (bottomView != null) {
                    bottomView.findViewById(R.id.tv_item).setVisibility(View.INVISIBLE);
                }
                prevBottomPos = bottomPos;
            }

            // The centered row's text is forced visible, then its value is stored for the wheel
            // that scrolled.
            if (centerView != null) {
                TextView c_view = (TextView) centerView.findViewById(R.id.tv_item);
                c_view.setVisibility(View.VISIBLE);

                switch (recyclerView.getId()) {
                    case R.id.rv_t_from:
                        // Snap offset is the row top minus the wheel middle plus half the text
                        // height, i.e. how far the row's middle sits from the wheel middle.
                        // Example: middle 150, top 120, text 50 px gives -5, and scrollBy(0, -5)
                        // moves the row down 5 px onto the center. Leading zeros such as "07"
                        // parse to 7.
                        v_center_position_t_from = centerView.getTop() - center + c_view.getHeight() / 2;
                        v_center_t_from = centerPos;
                        v_t_from = Integer.parseInt(c_view.getText().toString());
                        break;

                    case R.id.rv_h_from:
                        v_center_position_h_from = centerView.getTop() - center + c_view.getHeight() / 2;
                        v_center_h_from = centerPos;
                        v_h_from = Integer.parseInt(c_view.getText().toString());
                        break;

                    case R.id.rv_t_to:
                        v_center_position_t_to = centerView.getTop() - center + c_view.getHeight() / 2;
                        v_center_t_to = centerPos;
                        v_t_to = Integer.parseInt(c_view.getText().toString());
                        break;

                    case R.id.rv_h_to:
                        v_center_position_h_to = centerView.getTop() - center + c_view.getHeight() / 2;
                        v_center_h_to = centerPos;
                        v_h_to = Integer.parseInt(c_view.getText().toString());
                        break;
                }
            }
            // Refreshes the type 0 number after each step and remembers this wheel for the reset
            // check above.
            uppHead();
            prevRV = recyclerView.getId();
        }


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            switch (recyclerView.getId()) {
                case R.id.rv_t_from:
                    if (v_new_state_t_from == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        rv_t_from.scrollBy(0, v_center_position_t_from);
                    }
                    v_new_state_t_from = newState;
                    break;

                case R.id.rv_h_from:
                    if (v_new_state_h_from == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        rv_h_from.scrollBy(0, v_center_position_h_from);
                    }
                    v_new_state_h_from = newState;
                    break;
                case R.id.rv_t_to:
                    if (v_new_state_t_to == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        rv_t_to.scrollBy(0, v_center_position_t_to);
                    }
                    v_new_state_t_to = newState;
                    break;
                case R.id.rv_h_to:
                    if (v_new_state_h_to == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        rv_h_to.scrollBy(0, v_center_position_h_to);
                    }
                    v_new_state_h_to = newState;
                    break;
            }
        }
    };

    /**
     * On finger lift, a wheel not marked as settling is snapped at once by its stored offset; a
     * settling wheel is left to onScrollStateChanged. Returning false lets the RecyclerView still
     * handle the touch, so dragging and flinging work as usual.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.rv_t_from:
                        if (v_new_state_t_from != RecyclerView.SCROLL_STATE_SETTLING)
                            rv_t_from.scrollBy(0, v_center_position_t_from);
                        break;
                    case R.id.rv_h_from:
                        if (v_new_state_h_from != RecyclerView.SCROLL_STATE_SETTLING)
                            rv_h_from.scrollBy(0, v_center_position_h_from);
                        break;
                    case R.id.rv_t_to:
                        if (v_new_state_t_to != RecyclerView.SCROLL_STATE_SETTLING)
                            rv_t_to.scrollBy(0, v_center_position_t_to);
                        break;
                    case R.id.rv_h_to:
                        if (v_new_state_h_to != RecyclerView.SCROLL_STATE_SETTLING)
                            rv_h_to.scrollBy(0, v_center_position_h_to);
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Apply saves the wheels for the current mode and closes; cancel closes without saving. Only
     * type 0 calls setResult with RESULT_OK; the other modes finish without setting a result.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_apply_dis:
                    SharedPreferences.Editor ed = sPref.edit();
                    switch (v_type) {
                        case 0:
                            // Four digits as one string, the one-character-per-digit layout
                            // loadData reads back.
                            ed.putString(INPUT_DIS, "" + v_t_from + v_h_from + v_t_to + v_h_to);
                            ed.apply();
                            setResult(RESULT_OK);
                            break;
                        case 2:
                            // The two visible wheels map to DIS_FROM and DIS_TO, mirroring
                            // loadData. The sort index is the checked button's position among
                            // rg_sort's children, not its view id.
                            ed.putInt(DIS_FROM, v_t_from);
                            ed.putInt(DIS_TO, v_h_from);
                            rb_chk = (RadioButton) rg_sort.findViewById(rg_sort.getCheckedRadioButtonId());
                            sort_idx = rg_sort.indexOfChild(rb_chk);
                            ed.putInt(DIS_SORT, sort_idx);
                            ed.apply();
                            break;
                        case 3:
                            // Zero-padding keeps the "MM:SS" layout that loadData cuts at fixed
                            // positions. Example: 7 and 45 give "07:45".
                            ed.putString(TIME_FROM, String.format(Locale.ENGLISH, "%02d:%02d", v_t_from, v_h_from));
                            ed.putString(TIME_TO, String.format(Locale.ENGLISH, "%02d:%02d", v_t_to, v_h_to));
                            rb_chk = (RadioButton) rg_sort.findViewById(rg_sort.getCheckedRadioButtonId());
                            sort_idx = rg_sort.indexOfChild(rb_chk);
                            ed.putInt(TIME_SORT, sort_idx);
                            ed.apply();
                            break;
                        case 4:
                            // Gives "NN.N" with a two-digit whole part, matching loadData's
                            // substrings. Example: 12 and 5 give "12.5".
                            ed.putString(SPEED_FROM, String.format(Locale.ENGLISH, "%02d.%01d", v_t_from, v_h_from));
                            ed.putString(SPEED_TO, String.format(Locale.ENGLISH, "%02d.%01d", v_t_to, v_h_to));
                            rb_chk = (RadioButton) rg_sort.findViewById(rg_sort.getCheckedRadioButtonId());
                            sort_idx = rg_sort.indexOfChild(rb_chk);
                            ed.putInt(SPEED_SORT, sort_idx);
                            ed.apply();
                            break;
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so closing straight after still keeps the values.
                    finish();
                    break;
                case R.id.btn_cancel_dis:
                    finish();
            }
        }
    };

}
