/*
 * Shows an image full screen, first from the intent's "image_path" extra parsed as a URI. A
 * background thread then fetches that same path as a URL, saves it as a JPEG under the Pictures
 * directory and posts the saved File to the handler. The handler decodes the file into the
 * ImageView and installs a click listener that rotates it. The degrees field is shared by those
 * clicks and keeps growing across them.
 */
package com.miravo.ui.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.util.OrientationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 全屏显示Image
 */
public class FullscreenImageActivity extends Activity {
    private ImageView imageView;
    long degrees = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtil.apply( this );
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_img);
        imageView = (ImageView) findViewById(R.id.material_img);
        // 获取网络图片存放路径
        final String imagePath = getIntent().getStringExtra("image_path");
        imageView.setImageURI(Uri.parse(imagePath));
        // 获取图片文件名
        final String imageName = getIntent().getStringExtra("image_name");
        // 另起线程执行下载文件功能
        new Thread() {
            public void run() {
                Message msg = handler.obtainMessage();
                // 调用下载文件功能
                msg.obj = downloadFile(imagePath,imageName);
                msg.sendToTarget();
            }

        }.start();
    }

    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // 将网络图片通过文件流的方式读入的imageview中
            File file = (File) msg.obj;
            Bitmap bitmap = null;
            // 下载出错时 file 为 null，不显示图片
            if (file != null) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null bitmap clears the ImageView, so a failed download replaces the URI preview
            // set in onCreate with an empty view, and taps then do nothing.
            imageView.setImageBitmap(bitmap);
            final Bitmap finalBitmap = bitmap;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalBitmap == null) {
                        return;
                    }
                    // Each tap adds 90 and rotates the original bitmap by the running total rather
                    // than rotating the last result. After three taps degrees is 270, and the
                    // shown image is a single rotation of the untouched source with no accumulated
                    // resampling.
                    degrees += 90;
                    rotateImg(finalBitmap, degrees);
                }
            });
            super.handleMessage(msg);
        }

    };

    /**
     * 根据网络文件存放路径下载文件
     *
     * @param path 图片地址
     * @param imageName 保存的文件名（不含扩展名）
     * @return 保存的文件，出错时为null
     */
    private File downloadFile(String path,String imageName) {
        // Any exception from connecting, decoding or writing reaches the catch block; a null
        // decode result makes compress throw, so it is handled the same way.
        File file = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            // Only the connect phase is limited to 5000 ms; no read timeout is set on the stream.
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            String sdpath = "/storage/emulated/0/Pictures";
            File dir = new File(sdpath);
            if(!dir.exists())
            {
                dir.mkdirs();
            }
            // FileOutputStream truncates an existing file, so a download under the same imageName
            // overwrites the earlier one.
            file = new File(sdpath, imageName+".jpg");
            fos = new FileOutputStream(file);
            // Re-encodes the decoded image at JPEG quality 80, so the saved file is not a byte
            // copy of the downloaded data.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            is.close();
            System.out.println("下载完成");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("下载出错");
            // 关闭流，删除不完整的文件，返回null
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (file != null) file.delete();
            file = null;
        }

        return file;
    }
    private void rotateImg(Bitmap bitmap, long degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // With filter true this allocates a new bitmap on every tap; the source bitmap is never
        // modified.
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        imageView.setImageBitmap(rotatedBitmap);
    }
}
