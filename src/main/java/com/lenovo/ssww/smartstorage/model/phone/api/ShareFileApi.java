/*
 * Builds a share intent for one or more local files and hands it to the system so the user can
 * pick a receiving app. Each file is exposed as a FileProvider address under
 * Constants.FILE_PROVIDER_AUTHORITY.
 */
package com.lenovo.ssww.smartstorage.model.phone.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.utils.MIMETypeUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareFileApi {
    /**
     * list 分享的文件列表
     *  context 上下文
     * */
    public boolean share(List<LocalFile> list, Context context){
        Boolean isMultiple = list.size()>1;

        ArrayList<Uri> uris = new ArrayList<>();
        // One file uses ACTION_SEND and two or more use ACTION_SEND_MULTIPLE. An empty list takes
        // the single-file branch and throws at list.get(0).
        Intent shareIntent = new Intent(isMultiple? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (!isMultiple){
            shareIntent.setType(MIMETypeUtils.getMIMEType(list.get(0).getName()));
            Uri uri = FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, list.get(0).getFile());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else{
            for (int index=0;index<list.size();index++){
                uris.add(FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, list.get(index).getFile()));
            }
            // Mixed files have no single type, so the wildcard type is used. The single-file
            // branch instead derives a type from the file name.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        context.startActivity(shareIntent);
        // Other apps get content addresses: Android 7 and later refuse file addresses. This always
        // returns true. startActivity throws if no app handles the intent.
        return true;
    }
}
