/*
 * Holds what is needed to read a file for a listener: an executor, the listener, a file name and
 * file, and a version byte array chosen from the running Android API level. openAssetStream opens
 * an asset as a stream and reports compressed-asset failures through the listener. postCallback
 * delivers a result code and a payload to the listener on the executor by way of NotifyTask.
 */
package app.download;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class FileOpener {
    public boolean closed = false;

    public final Executor executor;

    public final Listener callback;

    public final String fileName;

    public final File file;

    public final byte[] bytes;

    public byte[] buffer;

    public DataItem[] items;

    public FileOpener(AssetManager assetManager, Executor asyncExecutor, Listener listener, String fileName, File file) {
        byte[] versionBytes;
        this.executor = asyncExecutor;
        this.callback = listener;
        this.fileName = fileName;
        this.file = file;
        int sdk = Build.VERSION.SDK_INT;
        // Outside API 26 to 34 no version bytes are chosen and bytes stays null. For example, API
        // 29 falls in the 28 to 30 group and gets forApi28, and API 26 reaches the default branch.
        if (sdk < 26 || sdk > 34) {
            versionBytes = null;
        } else {
            switch (sdk) {
                case 27:
                    versionBytes = FormatVersions.forApi27;
                    break;
                case 28:
                case 29:
                case 30:
                    versionBytes = FormatVersions.forApi28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    versionBytes = FormatVersions.forApi31;
                    break;
                default:
                    versionBytes = FormatVersions.forApi26;
                    break;
            }
        }
        this.bytes = versionBytes;
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String fileName) throws IOException {
        try {
            // openFd works only on assets stored uncompressed, so a compressed asset raises
            // FileNotFoundException here.
            return assetManager.openFd(fileName).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            // Only a message mentioning compression triggers onFailure. Any other missing-file
            // case also returns null but does so silently, and other IOExceptions propagate to the
            // caller.
            if (msg != null && msg.contains("compressed")) {
                this.callback.onFailure();
            }
            return null;
        }
    }
    public final void postCallback(int resultCode, Serializable data) {
        // Because NotifyTask runs on the executor, onResult is called on the executor's thread
        // rather than the caller's.
        NotifyTask task = new NotifyTask(this, resultCode, data);
        this.executor.execute(task);
    }
}
