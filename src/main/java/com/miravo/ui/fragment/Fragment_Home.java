/*
 * Shows the home grid of common-use menu entries and the currently chosen warehouse. initGridView
 * loads the entries flagged "Y" from the local database, sorts them by group and then by order,
 * and binds them to a sticky-header grid. A tap hands the entry to MainActivity.switchContent,
 * while a long press asks for confirmation, clears the entry's common-use flag and reloads the
 * grid. Tapping the warehouse label or icon opens a tree picker, and onActivityResult stores the
 * chosen warehouse. onResume rebuilds both header labels from that stored state.
 */
package com.miravo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.MainActivity;
import com.miravo.ui.adapter.StickyGridAdapter;
import com.miravo.ui.base.BaseFragment;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.vo.sliding.SlidingMenuBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class Fragment_Home extends BaseFragment {

    StickyGridHeadersGridView gridView;
    TextView loginuser;
    TextView tv_nowStor;

    View view;
    private StickyGridAdapter gridAdapter;
    ArrayList<SlidingMenuBean> menuBean;

    /**
     * Set while a long press is being handled, so that an item click arriving during the
     * confirmation dialog does not also open the entry.
     */
    boolean isLong = false;
    int nowPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        loginuser = (TextView) view.findViewById(R.id.loginuser);
        //加载现存仓库
        tv_nowStor = (TextView) view.findViewById(R.id.tv_nowStor);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gridview_home);

        view.findViewById(R.id.img_nowStor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_nowStor();
            }
        });
        tv_nowStor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_nowStor();
            }
        });

        initGridView();
        gridViewLinster();
        return view;
    }
    private void gridViewLinster() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isLong){
                    return;
                }
                // The position indexes menuBean directly because the adapter is built from this
                // same sorted list in initGridView.
                SlidingMenuBean bean = menuBean.get(position);
                MainActivity main = (MainActivity) getActivity();
                main.switchContent(bean);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
               isLong = true;
                SlidingMenuBean bean = menuBean.get(position);
                MainActivity main = (MainActivity) getActivity();
                // The dialog's choice comes back as the return value, so the flag update below
                // runs only when the user confirms.
                int result = main.showMessage(getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_sfcsyzsc)+bean.getLable()+"？", 0);
                if(result == ShowMsgDialog.RESULT_OK){
                   // Clearing iscommuse drops the entry from the "Y" query, so the reload below
                   // removes it from the home grid.
                   String sql = "update mapp_funcregister set iscommuse = 'N' where id="+bean.getId();
                   DBCrud.execSql(getActivity(),sql);
                   initGridView();
                }
                isLong = false;
                return true;
            }
        });
    }
    public void initGridView(){
        // The list is replaced on every call, which keeps click positions in step with the newly
        // created adapter.
        menuBean = DataMagDBCrud.getSlidingMenus(getActivity(),"Y",null);
        Comparator<SlidingMenuBean> comparator = new Comparator<SlidingMenuBean>() {
            @Override
            public int compare(SlidingMenuBean o1, SlidingMenuBean o2) {
                // Group number decides first, then iorder within a group: for example (group 1,
                // order 5) sorts before (group 2, order 1), and inside group 1 order 2 comes
                // before order 5.
                if(o1.getIfungroup()!=o2.getIfungroup()){
                    //按照 组排序
                    return o1.getIfungroup()-o2.getIfungroup();
                }
                else{
                    // 按照默认排序
                    return o1.getId() == o2.getId() ? 0 : (o1.getIorder() - o2.getIorder());
                }
            }
        };
        Collections.sort(menuBean,comparator);
        gridAdapter = new StickyGridAdapter(getActivity(),menuBean);
        gridView.setAdapter(gridAdapter);
    }
    public void tv_nowStor(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), PubTreeActivity.class);
        // Request code 3 links the picker's result to the handling branch in onActivityResult.
        intent.putExtra("treetype", RefDBCrud.REF_STOR);
        startActivityForResult(intent,3);

        if (Looper.getMainLooper() != Looper.myLooper()) {
            try {
                Looper.getMainLooper();
                Looper.loop();
            }catch (RuntimeException exception){
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from other requests, and a cancelled picker, go straight to the superclass.
        if (requestCode!=3 || resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String pk_stordoc = data.getStringExtra("pk_id");
        String name = data.getStringExtra("name");
        // The tag keeps the warehouse key while the text shows its name.
        tv_nowStor.setTag(pk_stordoc);
        tv_nowStor.setText(name);
        try {
            // The key is written to Params, to the in-memory Pfxx state that onResume reads first,
            // and to shared preferences, which onResume falls back on; MainActivity then refreshes
            // its own warehouse display.
            Params.savePkstordoc(getActivity(), pk_stordoc);
            Pfxx.setPk_stordoc(pk_stordoc);
            SharedPreferenceUtil.SaveData("pk_stordoc",pk_stordoc);
            Pfxx.setStordoc_name(name);
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.toRefreshNowStor();
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume() {
        super.onResume();
        if(Pfxx.is_login()){
            String pkcangku = Pfxx.getPk_stordoc();
            // When Pfxx holds no key, the key saved in shared preferences is used and copied back
            // into Pfxx.
            if(ValueFormat.isNull(pkcangku)){
                pkcangku = SharedPreferenceUtil.getStringData("pk_stordoc");
            }
            if(!ValueFormat.isNull(pkcangku)){
                Pfxx.setPk_stordoc(pkcangku);
            }
            String stordoc_name = RefDBCrud.getNameByID(getActivity(), RefDBCrud.REF_STOR, null, pkcangku);
            if(!ValueFormat.isNull(stordoc_name)){
                Pfxx.setStordoc_name(stordoc_name);
            }
            // If no name is found, the label shows only the prefix, because emptyIfNull replaces a
            // null name.
            tv_nowStor.setText(getResources().getString(R.string.login_cangku)+emptyIfNull(stordoc_name));
            String userName = SharedPreferenceUtil.getStringData("userName");
            loginuser.setText(getResources().getString(R.string.login_people)+emptyIfNull(userName));
        }else{
            // When nobody is logged in, both labels show only their prefixes.
            tv_nowStor.setText(getResources().getString(R.string.login_cangku));
            loginuser.setText(getResources().getString(R.string.login_people));
        }
    }
    @Override
    public boolean messageDel() {
        return true;
    }

}
