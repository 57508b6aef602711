/*
 * Prepares game resources on external storage, then offers to install a bundled APK. On a first
 * run it checks free space and reads the asset list. It then either unpacks a single DATA.zip
 * asset, or copies the DATA_ part assets, joins them into res.zip and unpacks that; in every
 * branch it finally copies the APK asset into the mowanunzip folder. Worker threads write the
 * shared progress and fileNO fields and post numeric message codes to the main-thread handler,
 * which updates the screen. The "is_prepared" preference lets later launches skip straight to the
 * install countdown.
 */
package com.belnotra.unzip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.LogUtils;
import com.belnotra.unzip.utils.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipActivity extends Activity {
    private static final String TAG = "UnzipActivity";
    /**
     * Both the asset name of the game APK and the file name it is copied to under mowanunzip.
     */
    public static String apkName = "modpak.apk";
    public static String SD_CARD_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built once when the class loads, so it does not follow later changes to apkName.
     */
    public static String apkPath = SD_CARD_PATH + "/mowanunzip/" + apkName;
    /**
     * Names of the DATA_ part assets in asset-listing order; index i here matches index i in
     * mDataFilePaths, and mergeFiles joins the parts in this order.
     */
    private List<String> mDataFileNames = new ArrayList<>();
    private List<String> mDataFilePaths = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView progressBar_tv, progressBar_inds_tv;
    private Button install;
    /**
     * Percentage written by the copy and unzip threads and read by the handler when it draws the
     * bar.
     */
    private int progress = 0;
    /**
     * Seconds left on the install countdown; each message 5 takes one off.
     */
    private int time = 30;
    /**
     * 1-based number of the data part being copied, shown in the message 3 text.
     */
    public int fileNO = 1;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A copy thread can still post after the user has left the screen; that is ignored.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                case 3:
                    // The progress divisor comes from available(), which can be smaller than the
                    // bytes actually read, so the value is capped before it is shown.
                    if (progress > 100) {
                        progress = 100;
                    }
                    progressBar.setProgress(progress);
                    progressBar_tv.setText(progress + "%");
                    progressBar_inds_tv.setText("正在拷贝游戏数据包" + fileNO + ",请勿关闭");
                    break;
                case 4:
                    if (progress > 100) {
                        progress = 100;
                    }
                    progressBar.setProgress(progress);
                    progressBar_tv.setText(progress + "%");
                    progressBar_inds_tv.setText("正在解压游戏数据包,请勿关闭");
                    break;
                case 5:
                    SPUtils.setBooleanData("is_prepared", true);
                    // Each tick re-posts itself after one second. Starting from 30, ticks one to
                    // thirty show 29 down to 0; the thirty-first tick finds time at 0 and posts 6,
                    // so installation starts by itself after about 30 seconds.
                    if (time > 0) {
                        time--;
                        install.setVisibility(View.VISIBLE);
                        progressBar_inds_tv.setText("资源准备完毕，请安装程序");
                        install.setText("安装游戏主程序(" + time + ")");
                        sendEmptyMessageDelayed(5, 1000);
                    } else {
                        sendEmptyMessage(6);
                    }
                    break;
                case 6:
                    // Stops any pending tick so that the countdown cannot post 6 a second time
                    // after a button press.
                    handler.removeMessages(5);
                    install.setText("安装游戏主程序");
                    try {
                        FileUtils.installApp(UnzipActivity.this, SD_CARD_PATH + "/mowanunzip/" + apkName);
                    } catch (Exception e) {
                        // Clearing the flag makes the next launch redo the extraction instead of
                        // jumping to the countdown.
                        SPUtils.setBooleanData("is_prepared", false);
                        sendEmptyMessage(8);
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    progressBar.setProgress(progress);
                    progressBar_tv.setText(progress + "%");
                    progressBar_inds_tv.setText("正在拷贝游戏主程序,请勿关闭");
                    break;
                case 8:
                    // Shows the failure and closes the screen after five seconds through message
                    // 1.
                    SPUtils.setBooleanData("is_prepared", false);
                    progressBar.setProgress(0);
                    progressBar_tv.setText(0 + "%");
                    progressBar_inds_tv.setText("游戏资源或者主程序包不存在");
                    handler.sendEmptyMessageDelayed(1, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks and delayed closes so that none of them reach a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SPUtils.initSharedPreferences(this);
        initView();
        // The flag is set by the first countdown tick, which follows a completed APK copy, so a
        // later launch only repeats the countdown.
        if (SPUtils.getBooleanData("is_prepared")) {
            progress = 100;
            progressBar.setProgress(progress);
            progressBar_tv.setText(progress + "%");
            handler.sendEmptyMessage(5);
        } else {
            decompression();
        }
    }

    private void decompression() {
        // Without enough free space, as judged by FileUtils, a toast is shown and the screen
        // closes after three seconds.
        if (!FileUtils.checkFreeSpace(2048)) {
            Toast.makeText(this, "SD卡资源空间不足，请先释放内存", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(1, 3000);
            return;
        }
        // Starting with an empty array means a failed listing finds no data assets and falls
        // through to the APK-only branch.
        String[] files = new String[0];
        try {
            files = getResources().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files == null) {
            Toast.makeText(this, "数据资源不存在，请联系客服", Toast.LENGTH_LONG).show();
            return;
        }
        // DATA.zip wins as soon as it is seen. Parts already added to the lists are then ignored,
        // because the method returns after starting the single-archive thread.
        for (String s : files) {
            if (TextUtils.equals(s, "DATA.zip")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An exception from unpacking skips the APK copy and posts 8.
                            // copyAssetsApkFile handles its own exceptions.
                            unZipFromAssets("DATA.zip", SD_CARD_PATH);
                            copyAssetsApkFile(UnzipActivity.this, SD_CARD_PATH + "/mowanunzip/", apkName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(8);
                        }
                    }
                }).start();
                return;
            }else if (s.startsWith("DATA_")){
                mDataFileNames.add(s);
                mDataFilePaths.add(SD_CARD_PATH + "/mowanunzip/" + s);
            }
        }

        // The parts are copied, joined into res.zip, unpacked, and only then is the game APK
        // copied; the APK copy is what finally posts message 5. A failed join or unpack posts 8.
        if (mDataFileNames.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String name : mDataFileNames) {
                        copyAssetsFile(UnzipActivity.this, SD_CARD_PATH + "/mowanunzip/", name);
                    }
                    if (!mergeFiles(mDataFilePaths.toArray(),SD_CARD_PATH + "/mowanunzip/res.zip")) {
                        handler.sendEmptyMessage(8);
                        return;
                    }
                    handler.sendEmptyMessage(4);
                    try {
                        unzipFile(SD_CARD_PATH + "/mowanunzip/res.zip", SD_CARD_PATH);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(8);
                        return;
                    }
                    copyAssetsApkFile(UnzipActivity.this, SD_CARD_PATH + "/mowanunzip/", apkName);
                }
            }).start();

        }else {
            // When the asset list has no data archive at all, only the APK is copied.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyAssetsApkFile(UnzipActivity.this, SD_CARD_PATH + "/mowanunzip/", apkName);
                }
            }).start();
        }
    }


    /**
     * 拷贝数据包文件
     *
     * @param context  上下文
     * @param filePath 拷贝所安置的路径
     * @param fileName 拷贝的文件名
     */
    private void copyAssetsFile(Context context, String filePath, String fileName) {
        // filePath must end with a separator, because the name is appended to it directly.
        File file = new File(filePath + fileName);
        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // Any earlier copy with the same name is removed before writing.
        if (file.exists()) {
            file.delete();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets()
                    .open(fileName);
            long bytesum = 0;
            int size = is.available();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                bytesum += length;
                fos.write(buffer, 0, length);
                // Percentage of this part only. For a 524288-byte part, after 256 reads of 1024
                // bytes this is 262144*100/524288 = 50. An asset that reports size 0 makes this
                // division throw, and the catch below takes it.
                progress = (int) (bytesum * 100 / size);
                handler.sendEmptyMessage(3);
            }
            fos.flush();
            // With three parts, fileNO goes 1 to 2 to 3. The third copy finds 3 < 3 false, so it
            // resets progress and posts 4 to switch the text to the unzip stage.
            if (fileNO < mDataFileNames.size()){
                fileNO++;
            }else {
                progress = 0;
                handler.sendEmptyMessage(4);
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the caller goes on to mergeFiles whatever
            // happened here.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拷贝应用主包文件
     *
     * @param context  上下文
     * @param filePath 拷贝所安置的路径
     * @param fileName 拷贝的文件名
     */

    private void copyAssetsApkFile(Context context, String filePath, String fileName) {
        LogUtils.e(TAG,"copyAssetsApkFile");
        File file = new File(filePath + fileName);
        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets()
                    .open(fileName);
            long bytesum = 0;
            // Sizes the progress bar for the APK copy. Unlike messages 3 and 4, message 7 draws
            // this value without capping it.
            int size = is.available();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                bytesum += length;
                fos.write(buffer, 0, length);
                progress = (int) (bytesum * 100 / size);
                handler.sendEmptyMessage(7);
            }
            fos.flush();
            // A finished copy starts the install countdown.
            handler.sendEmptyMessage(5);
        } catch (FileNotFoundException e) {
            // A missing APK asset is reported as failure. Other exceptions are only printed, and
            // no message is posted, so the screen keeps its last progress.
            handler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * totalSize is the available() count of the compressed input, while unZipCount adds up
     * inflated bytes. Progress can therefore pass 100; for example, a 10 MB archive that inflates
     * to 25 MB reaches 250 before the handler caps it.
     */
    private void unZip(int totalSize, ZipInputStream zipIs, String unZipfileDir) throws Exception {
        LogUtils.e(TAG, "unZipAll:" + totalSize);
        ZipEntry entry;
        String entryName;
        int byteread;
        long unZipCount = 0;//累加解压的长度，除以总长度
        while ((entry = zipIs.getNextEntry()) != null) {
            entryName = entry.getName();
            if (entry.isDirectory()) {
                // Directory entry names end with a slash, which is cut off before the path is
                // built.
                String filepath = entryName.substring(0, entryName.length() - 1);
                File file = new File(unZipfileDir + File.separator + filepath);
                // Entries whose resolved path falls outside unZipfileDir, such as names that climb
                // with "..", are skipped and not written.
                if (!isInsideDir(new File(unZipfileDir), file)) {
                    continue;
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                continue;
            } else {
                Log.e(TAG, unZipfileDir + File.separator + entryName);
                File file = new File(unZipfileDir + File.separator + entryName);
                if (!isInsideDir(new File(unZipfileDir), file)) {
                    continue;
                }
                if (!file.exists()) {
                    Log.e(TAG, "Create the file:" + unZipfileDir + File.separator + entryName);
                    // Parent folders are created here because a file entry can come before, or
                    // without, an entry for its directory.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                byte buffer[] = new byte[1024];
                try {
                    // read returns -1 at the end of the current entry, and getNextEntry then moves
                    // to the next one.
                    while ((byteread = zipIs.read(buffer)) != -1) {
                        unZipCount += byteread;
                        LogUtils.e("unZip", "unZipCount:" + totalSize);
                        progress = (int) ((unZipCount * 100) / totalSize);
                        fos.write(buffer, 0, byteread);
                        handler.sendEmptyMessage(4);
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }

            }
        }
        zipIs.close();
        progress = 100;
        // res.zip is deleted after any successful unpack, including the DATA.zip path, where it
        // only exists if left over.
        File file = new File(SD_CARD_PATH + "/mowanunzip/res.zip");
        LogUtils.e(TAG, "resFile:" + file.exists());
        if (file.exists()) {
            file.delete();
        }
        Log.i(TAG, "解压完成");
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Adding the
     * separator to the prefix keeps /a/bc from counting as inside /a/b.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * unzip an asset file into the given directory
     *
     * @param fileName The zipFileName which to unzip
     * @param outPutDir The directory to unzip into
     */
    private void unZipFromAssets(String fileName, String outPutDir) throws Exception {
        //开始解压
        InputStream zipIs = getAssets().open(fileName);//得到输入流
        ZipInputStream zis = new ZipInputStream(zipIs);//获取ZipInputStream
        try {
            // The total comes from the asset stream's available() count before any entry is read.
            // unZip closes the stream itself, and the extra close in the finally block covers an
            // exception.
            unZip(zipIs.available(), zis, outPutDir);
        } finally {
            zis.close();
        }
    }


    /**
     * 解压指定压缩文件到指定目录
     *
     * @param zipfile       需要解压的压缩文件的完整文件名，包括路径
     * @param unZipfileDir 解压到指定目录
     */
    public void unzipFile(String zipfile, String unZipfileDir)
            throws Exception {

        InputStream zipIs = new FileInputStream(zipfile);//得到输入流
        Log.i(TAG, "开始解压的文件： " + zipfile
                + "\n解压的目标路径：" + unZipfileDir
                + "\n解压的大小:" + zipIs.available());
        ZipInputStream zis = new ZipInputStream(zipIs);//获取ZipInputStream
        try {
            // For a file stream read from its start, available() gives the remaining byte count,
            // used here as the progress total.
            unZip(zipIs.available(), zis, unZipfileDir);
        } finally {
            zis.close();
        }
    }

    private boolean mergeFiles(Object[] filePaths, String resultFilePath) {
        File resultFile = new File(resultFilePath);

        // The output is opened in append mode below, so an old result is removed first; otherwise
        // new data would be added after it.
        if (resultFile.exists()) {
            resultFile.delete();
        }

        if (filePaths == null || filePaths.length < 1 || TextUtils.isEmpty(resultFilePath)) {
            return false;
        }

        // With one part, the part is renamed to the result name, so there is nothing to delete
        // afterwards.
        if (filePaths.length == 1) {
            return new File((String) filePaths[0]).renameTo(new File(resultFilePath));
        }

        File[] files = new File[filePaths.length];
        for (int i = 0; i < filePaths.length; i++) {
            files[i] = new File((String) filePaths[i]);
            // Every path is checked to be a non-empty name for an existing regular file before
            // anything is written. One bad part returns false with no output.
            if (TextUtils.isEmpty((String) filePaths[i]) || !files[i].exists() || !files[i].isFile()) {
                return false;
            }
        }

        FileChannel resultFileChannel = null;
        FileChannel blk = null;

        try {
            resultFileChannel = new FileOutputStream(resultFile, true).getChannel();
            for (int i = 0; i < filePaths.length; i++) {
                blk = new FileInputStream(files[i]).getChannel();
                // Each part is written at the current end of the result. Parts of 100 and 60 bytes
                // land at offsets 0 and 100, giving 160 bytes.
                resultFileChannel.transferFrom(blk, resultFileChannel.size(), blk.size());
                blk.close();
            }
            resultFileChannel.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "mergeFiles:" + e.getMessage());
            return false;
        } finally {
            try {
                if (blk != null) {
                    blk.close();
                }
                if (resultFileChannel != null) {
                    resultFileChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The parts are deleted only after every transfer has finished without an exception.
        for (int i = 0; i < filePaths.length; i++) {
            files[i].delete();
        }

        return true;
    }

    private void initView() {
        progressBar = findViewById(R.id.progressBar);
        progressBar_tv = findViewById(R.id.progressBar_tv);
        progressBar_inds_tv = findViewById(R.id.progressBar_inds_tv);
        install = findViewById(R.id.install);
        // Pressing the button posts 6 at once, which also cancels the pending countdown tick.
        findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(6);
            }
        });
    }


}
