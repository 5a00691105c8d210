/*
 * Lets the user pick one row of a local reference list and returns that row to the caller.
 * onCreate loads every row once into allRows. showRows rebuilds shownRows and the adapter's labels
 * side by side, so list position i always maps to shownRows.get(i), and the click handler copies
 * that row's columns into the result Intent. With no search text the rows are laid out as a tree
 * by pid; with search text the matches are listed flat. finish also ends a nested message loop
 * that the calling screen may be waiting in.
 */
package com.miravo.ui.pubtreeref;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 参照选择：列出 treetype 参照（按 strwhere 过滤）的本地数据，有上级的按树缩进显示，可按编码或名称查找；
 * 选中后返回 RESULT_OK 和该行各列（pk_id、code、name，币种另有精度）
 */
public class PubTreeActivity extends BaseActivity {

    /**
     * Every row of the reference, loaded once in onCreate. A search only filters this list and
     * never queries the database again.
     */
    private List<HashMap<String, String>> allRows;
    /**
     * Holds the same rows in the same order as the adapter's labels, so a clicked position indexes
     * straight into it. addNode is the only method that appends to both lists.
     */
    private final List<HashMap<String, String>> shownRows = new ArrayList<HashMap<String, String>>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("title") == null) {
            tv_title.setText(R.string.ref_title);
        }
        allRows = RefDBCrud.getRefList(this, getIntent().getStringExtra("treetype"), getIntent().getStringExtra("strwhere"));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lv_ref = findViewById(R.id.lv_ref);
        lv_ref.setAdapter(adapter);
        lv_ref.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Each column of the clicked row becomes an extra under its own key, so the caller
                // reads pk_id, code, name and any other column by name.
                for (Map.Entry<String, String> e : shownRows.get(position).entrySet()) {
                    data.putExtra(e.getKey(), e.getValue());
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        ((EditText) findViewById(R.id.et_ref_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRows(s.toString().trim());
            }
        });
        // The first fill uses empty text, which shows the whole tree.
        showRows("");
    }

    /**
     * 无查找文字时按树（上级在前，下级缩进）显示全部，否则平铺编码或名称含该文字的行
     */
    private void showRows(String text) {
        shownRows.clear();
        List<String> labels = new ArrayList<String>();
        if (text.isEmpty()) {
            // All ids are collected first, so a row whose pid is empty or points outside the list
            // becomes a root instead of being dropped.
            Set<String> pks = new HashSet<String>();
            for (HashMap<String, String> row : allRows) {
                pks.add(row.get("pk_id"));
            }
            HashMap<String, List<HashMap<String, String>>> children = new HashMap<String, List<HashMap<String, String>>>();
            List<HashMap<String, String>> roots = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> row : allRows) {
                String pid = row.get("pid");
                if (ValueFormat.isNull(pid) || !pks.contains(pid)) {
                    roots.add(row);
                } else {
                    if (!children.containsKey(pid)) {
                        children.put(pid, new ArrayList<HashMap<String, String>>());
                    }
                    children.get(pid).add(row);
                }
            }
            // Roots keep their load order, and each root is followed depth-first by its
            // descendants. Example: A (root), B (pid A) and C (pid B) give the labels A, then B
            // indented once, then C indented twice.
            for (HashMap<String, String> row : roots) {
                addNode(row, 0, children, labels);
            }
        } else {
            for (HashMap<String, String> row : allRows) {
                // The search is a case-sensitive substring test on code or name. Passing null
                // children makes addNode show each match flat at depth 0, without its subtree.
                if (ValueFormat.strToStr(row.get("code")).contains(text) || ValueFormat.strToStr(row.get("name")).contains(text)) {
                    addNode(row, 0, null, labels);
                }
            }
        }
        // The old labels are cleared before the new ones are added, so the adapter always mirrors
        // shownRows.
        adapter.clear();
        adapter.addAll(labels);
    }

    private void addNode(HashMap<String, String> row, int depth, HashMap<String, List<HashMap<String, String>>> children, List<String> labels) {
        shownRows.add(row);
        StringBuilder label = new StringBuilder();
        // Each depth level adds two full-width spaces before the "code  name" text.
        for (int i = 0; i < depth; i++) {
            label.append("　　");
        }
        labels.add(label.append(ValueFormat.strToStr(row.get("code"))).append("  ").append(ValueFormat.strToStr(row.get("name"))).toString());
        if (children != null && children.containsKey(row.get("pk_id"))) {
            for (HashMap<String, String> child : children.get(row.get("pk_id"))) {
                addNode(child, depth + 1, children, labels);
            }
        }
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_pubtree;
    }

    @Override
    public void onBoClick(View v) {
    }

    /**
     * 打开参照的界面在嵌套的 Looper.loop() 中等待，关闭时抛出 RuntimeException 结束它（只在它运行时）
     */
    @Override
    public void finish() {
        // super.finish runs first, so the activity is already finishing before any exception
        // leaves this method.
        super.finish();
        int loops = 0;
        // Counts the Looper.loop frames on this thread's stack. One frame is the normal main loop;
        // a second means a caller is waiting inside a nested loop.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            if ("android.os.Looper".equals(e.getClassName()) && "loop".equals(e.getMethodName())) {
                loops++;
            }
        }
        // The exception is thrown only when the loop is nested on the main thread, and it ends the
        // inner loop the caller waits in. In the ordinary case finish returns normally.
        if (loops > 1 && Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("PubTreeActivity");
        }
    }
}
