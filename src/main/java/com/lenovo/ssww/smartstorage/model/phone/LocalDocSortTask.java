package com.lenovo.ssww.smartstorage.model.phone;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Finds the phone's files of the given category (documents, for the backup folder list) on every
 * storage root and groups them by folder as media type 4. A folder's cover is its newest file.
 */
public class LocalDocSortTask extends AsyncTask<Integer, Integer, List<PhotoDirectory>> {

    public interface onLocalSortListener {
        void onStart(LocalFileType type);

        void onComplete(LocalFileType type, List<PhotoDirectory> directories);
    }

    private final LocalFileType mType;
    private final onLocalSortListener mListener;

    public LocalDocSortTask(Context context, LocalFileType type, onLocalSortListener listener) {
        this.mType = type;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart(mType);
        }
    }

    @Override
    protected List<PhotoDirectory> doInBackground(Integer... integers) {
        return PhotoDirectory.groupByFolder(LocalSortTask.scan(null, mType), 4);
    }

    @Override
    protected void onPostExecute(List<PhotoDirectory> directories) {
        if (mListener != null) {
            mListener.onComplete(mType, directories);
        }
    }
}
