/*
 * Gives the app's screens their shared setup. onCreate inflates the layout ID that a subclass
 * returns from getContentViewID and fills the optional title from the intent's "title" extra. It
 * also wires whichever back and home controls the layout contains to this activity's onClick.
 * onClick handles those controls itself and forwards every other click to the subclass's
 * onBoClick. The activity passes itself to the application's addActivity on creation and to
 * removeActivity when back is pressed.
 */
package com.miravo.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravo.application.MappApplication;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.MainActivity;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.util.OrientationUtil;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
	
	protected Button btn_titleBack = null;
	protected TextView tv_title = null;

	protected Button btn_mainBack = null;
	private LinearLayout layout_titleBack = null;
	protected TextView tv_titleBack = null;
	protected TextView tv_stordoc = null;
	
	public ShowMsgDialog showMsgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationUtil.apply(this);
		setContentView(this.getContentViewID());
		// A subclass layout need not contain any of these IDs, so each lookup may return null and
		// each listener is attached only after a null check.
		this.tv_title = (TextView) this.findViewById(R.id.tv_title);
		if (tv_title != null&& getIntent().getStringExtra("title") != null) {
			tv_title.setText(getIntent().getStringExtra("title"));
		}
		btn_titleBack = (Button) this.findViewById(R.id.btn_titleBack);
		if (btn_titleBack != null) {
			btn_titleBack.setOnClickListener(this);
		}

		this.btn_mainBack = (Button) findViewById(R.id.btn_mainBack);
		if (this.btn_mainBack != null) {
			this.btn_mainBack.setOnClickListener(this);
		}
		
		tv_titleBack = (TextView) findViewById(R.id.tv_titleBack);
		if(tv_titleBack != null){
			tv_titleBack.setOnClickListener(this);
		}
		
		layout_titleBack = (LinearLayout) findViewById(R.id.layout_titleBack);
		if(layout_titleBack != null){
			layout_titleBack.setOnClickListener(this);
		}
		tv_stordoc = (TextView) this.findViewById(R.id.tv_stordoc);
		
		// The cast assumes the application class is MappApplication and throws ClassCastException
		// otherwise.
		MappApplication application = (MappApplication) this.getApplication();
		application.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// All three title-back views act like the system back key, so they share onBackPressed and
		// its removeActivity call.
		if (v == btn_titleBack|| v == tv_titleBack||v==layout_titleBack) {
			onBackPressed();
		} else if (v == btn_mainBack) {
			// Starts MainActivity and finishes this screen, so the current screen is not left
			// beneath the main one.
			Intent intentMain = new Intent(this, MainActivity.class);
			startActivity(intentMain);
			finish();
			if (getMainLooper() != Looper.myLooper()) {
				try {
					Looper.getMainLooper();
					Looper.loop();
				} catch (RuntimeException e) {

				}
			}
		} else {
			onBoClick(v);
		}
		// Runs after every branch, so a Button that a handler disabled with setClickable(false) is
		// clickable again once the click has been handled.
		if(v instanceof Button){
			v.setClickable( true );
		}
	}

	/**
	 * onCreate passes this straight to setContentView, so it must return a valid layout ID and
	 * never null, which would fail on unboxing.
	 */
	public abstract Integer getContentViewID();

	/**
	 * Receives every click on views using this listener except the back and home controls.
	 */
	public abstract void onBoClick(View v);

	// 按返回键操作事件
	@Override
	public void onBackPressed() {
		((MappApplication) getApplication()).removeActivity(this);
		this.finish();
		if (getMainLooper() != Looper.myLooper()) {
			try {
				Looper.getMainLooper();
				Looper.loop();
			} catch (RuntimeException e) {
			
			}
		}
	}

	/**
	 * Replaces showMsgDialog with a new dialog on every call and returns whatever its showDialog
	 * returns.
	 */
	public int showMessage(String title, String message, int type) {
		showMsgDialog = new ShowMsgDialog(this, title, message, type);
		return showMsgDialog.showDialog();
	}
	
	/**
	 * Same as the three-argument form with type 3, ignoring the result.
	 */
	public void showMessage(String title,String message) {
		showMsgDialog = new ShowMsgDialog(this, title,message, 3);
		showMsgDialog.showDialog();
	}

}
