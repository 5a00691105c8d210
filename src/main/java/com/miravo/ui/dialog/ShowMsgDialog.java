/*
 * Shows an AlertDialog and, on the main thread, blocks the caller until a button is pressed by
 * running a nested Looper.loop(). answer() stores the result, dismisses the dialog and throws a
 * RuntimeException. That exception unwinds from the click handler out of the nested loop into
 * showDialog's catch, which then returns the stored result. Called off the main thread, showDialog
 * does not wait and returns the default at once.
 */
package com.miravo.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.miravo.qilibcScmBIP.R;

/**
 * 模态提示框：showDialog 在主线程上嵌套 Looper.loop() 等待按钮，按钮抛出 RuntimeException 结束等待。
 * 返回 -1 表示确定/是，-2 表示否。类型 0 为确认框（两个按钮），2、3、4 为只有确定按钮的提示框。
 * 确定是默认答案：等待没有开始就结束时（如宿主的主线程循环立即返回），返回的就是它。
 */
public class ShowMsgDialog {

    public static final int RESULT_OK = -1;
    public static final int RESULT_NO = -2;

    private final Context context;
    private final String title;
    private final String message;
    private final int type;
    /**
     * Starts as OK, which is what showDialog returns whenever it does not wait for a button.
     */
    private int result = RESULT_OK;
    /**
     * True only while the nested loop runs, so answer() throws only when there is a loop to break
     * out of.
     */
    private boolean waiting;
    private AlertDialog dialog;

    public ShowMsgDialog(Context context, String title, String message, int type) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public int showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(RESULT_OK);
                    }
                });
        // Only type 0 gets a cancel button, so every other type can only return OK.
        if (type == 0) {
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(RESULT_NO);
                }
            });
        }
        dialog = builder.create();
        dialog.show();
        // The nested loop runs only on the main looper, where the button callbacks are delivered.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            waiting = true;
            try {
                Looper.loop();
            } catch (RuntimeException e) {
            } finally {
                waiting = false;
            }
        }
        return result;
    }

    private void answer(int which) {
        result = which;
        dialog.dismiss();
        if (waiting) {
            throw new RuntimeException("ShowMsgDialog");
        }
    }
}
