package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calranor.uaf.PackInstaller;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtils {

    /** True when external storage has at least that many megabytes free. */
    public static boolean checkFreeSpace(int megabytes) {
        return PackInstaller.isSpaceAvailableMegas(megabytes);
    }

    /** Starts the package installer on the APK; throws when the file is not there. */
    public static void installApp(Context context, String apkPath) throws FileNotFoundException {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            throw new FileNotFoundException(apkPath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
