/*
 * Runs a delete or a rename of local files off the UI thread and reports back through
 * OnLocalFileManageListener. onPreExecute calls onStart, doInBackground calls the matching file
 * API, and onPostExecute calls onComplete with the stored result.
 */
package com.lenovo.ssww.smartstorage.model.phone;

import android.os.AsyncTask;

import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.model.phone.api.RenameFileApi;

import java.util.ArrayList;
import java.util.List;

public class LocalFileManageTask extends AsyncTask<Integer, Integer, String[]> {

    public interface OnLocalFileManageListener {
        void onStart(FileManageAction action);

        void onComplete(boolean result, FileManageAction action, String param);
    }

    @Override
    protected String[] doInBackground(Integer... params) {
        // Any other action does nothing and keeps result true; a rename counts as successful when
        // renameFile returns null.
        if (action == FileManageAction.DELETE) {
            result = new DeleteFileApi().delete(fileList);
        } else if (action == FileManageAction.RENAME) {
            result = new RenameFileApi().renameFile(fileList.get(0).getFile(), param) == null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String[] strings) {
        super.onPostExecute(strings);
        if (mListener != null) {
            // The rename target is not passed back; param is always null here.
            mListener.onComplete(result, action, null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progressArray) {
        super.onProgressUpdate(progressArray);
    }

    private final OnLocalFileManageListener mListener;
    private final FileManageAction action;
    private final List<LocalFile> fileList = new ArrayList<>();
    private final String param;
    /**
     * Starts true, so actions with no background work report success.
     */
    private boolean result = true;

    public LocalFileManageTask(List<LocalFile> fileList, FileManageAction action, String param, OnLocalFileManageListener listener) {
        this.fileList.clear();
        // Copies the caller's list so that later changes to it do not affect the running task.
        this.fileList.addAll(fileList);
        this.action = action;
        this.param = param;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onStart(action);
        }
    }
}
