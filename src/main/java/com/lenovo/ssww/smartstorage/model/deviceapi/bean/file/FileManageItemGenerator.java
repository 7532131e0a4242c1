/*
 * Builds the lists of action buttons for a file selection and decides which buttons are disabled.
 * Every item is a static singleton. Each generate or generateMore call rewrites the disabled flags
 * on these shared objects before putting some of them into a new list, so a list returned earlier
 * shows the flags set by the latest call. The remote-file overload reads the login state, sorts
 * the selection into owned public files and files under the backup path, and sets flags from those
 * groups and the page. The local and recent-record overloads only check whether their input is
 * empty.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.util.ArrayList;

public class FileManageItemGenerator {
    /**
     * This counter supplies the id of every item after OPT_DELETE. Static initializers run in
     * textual order, so DELETE_RECENT gets 268435457, DOWNLOAD gets 268435458, and the ids
     * continue up to MOVE_IN at 268435462. OPT_DELETE keeps its fixed 268435456.
     */
    private static int OPT_BASE_ID = 268435456 + 1;
    private static final FileManageItem OPT_DELETE = new FileManageItem(268435456, R.drawable.file_edit_icon_delete,
            R.drawable.file_edit_icon_delete, R.string.file_manage_delete, FileManageAction.DELETE);

    private static final FileManageItem OPT_DELETE_RECENT = new FileManageItem(OPT_BASE_ID++, R.drawable.clear_record_icon,
            R.drawable.clear_record_icon, R.string.clear_record, FileManageAction.DELETE_RECENT);

    private static final FileManageItem OPT_DOWNLOAD = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_download,
            R.drawable.file_edit_icon_download, R.string.file_manage_download, FileManageAction.DOWNLOAD);

    private static final FileManageItem OPT_MORE = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_more,
            R.drawable.file_edit_icon_more, R.string.file_manage_more, FileManageAction.MORE);

    private static final FileManageItem OPT_SHARE = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_share,
            R.drawable.file_edit_icon_share, R.string.file_manage_share, FileManageAction.SHARE);

    private static final FileManageItem OPT_BOX_MOVE_OUT = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_move_out,
            R.drawable.file_edit_move_out, R.string.txt_manage_move_out, FileManageAction.MOVE_OUT);

    private static final FileManageItem OPT_BOX_MOVE_IN = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_move,
            R.drawable.file_edit_icon_move, R.string.txt_manage_move_in, FileManageAction.MOVE_IN);


    public static ArrayList<FileManageItem> generate(OneFileType page, ArrayList<OneFile> selectedFileList) {
        // When there is no login info, isAdmin stays false, so the admin shortcut in the loop
        // below never applies.
        final LoginEliSt mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        boolean isAdmin = false;
        String mLocalUid = "";
        if (mLoginEliSt != null) {
            isAdmin = mLoginEliSt.isAdmin();
            mLocalUid = mLoginEliSt.getUserInfo().getUid().toString();
        }

        // First pass: an empty selection disables all six selection-based options, and any
        // selection enables them. Later steps narrow some of these flags.
        if (EmptyUtils.isEmpty(selectedFileList)) {
            OPT_DELETE.setDisable(true);
            OPT_DOWNLOAD.setDisable(true);
            OPT_SHARE.setDisable(true);
            OPT_BOX_MOVE_IN.setDisable(true);
            OPT_BOX_MOVE_OUT.setDisable(true);
            OPT_MORE.setDisable(true);
        } else {
            OPT_DELETE.setDisable(false);
            OPT_DOWNLOAD.setDisable(false);
            OPT_SHARE.setDisable(false);
            OPT_BOX_MOVE_IN.setDisable(false);
            OPT_BOX_MOVE_OUT.setDisable(false);
            OPT_MORE.setDisable(false);
        }
        // MORE works on one file only. Two or more selected files disable it, exactly one keeps it
        // enabled, and zero leaves it disabled from the step above.
        if (selectedFileList.size() > 1) {
            OPT_MORE.setDisable(true);
        } else if (selectedFileList.size() == 1) {
            OPT_MORE.setDisable(false);
        }


        final ArrayList<OneFile> allPublicFileList = new ArrayList<>();
        final ArrayList<OneFile> needCopyPublicFileList = new ArrayList<>();
        final ArrayList<OneFile> needCopyToBoxFileList = new ArrayList<>();
        final ArrayList<OneFile> needInBoxFileList = new ArrayList<>();
        //功能支持判断
        for (OneFile oneFile : selectedFileList) {
            // A public file goes into needCopyPublicFileList when the user is an admin or owns it.
            // On the share-space page, that list alone decides DELETE.
            if (oneFile.isPublicFile()) {
                //公共空间
                if (isAdmin || oneFile.getUid().equals(mLocalUid)) {
                    // public file owned by the current user, or the user is admin
                    needCopyPublicFileList.add(oneFile);
                } else {
                    allPublicFileList.add(oneFile);
                }
            } else {
                allPublicFileList.add(oneFile);
            }
            // A path that contains the backup path id puts the file in needInBoxFileList. At least
            // one such file is needed before DELETE, MOVE_IN or MOVE_OUT can be enabled.
            if (oneFile.getPath().contains(Constants.getBackupPathId())) {
                needInBoxFileList.add(oneFile);
            } else {
                needCopyToBoxFileList.add(oneFile);
            }
        }


        // This overrides the first pass for DELETE, MOVE_IN and MOVE_OUT. If no selected file is
        // under the backup path, all three are disabled even when the selection is not empty.
        if (EmptyUtils.isEmpty(needInBoxFileList)) {
            OPT_DELETE.setDisable(true);
            OPT_BOX_MOVE_IN.setDisable(true);
            OPT_BOX_MOVE_OUT.setDisable(true);
        } else {
            OPT_DELETE.setDisable(false);
            OPT_BOX_MOVE_IN.setDisable(false);
            OPT_BOX_MOVE_OUT.setDisable(false);
        }

        // On the share space, DELETE depends only on owned public files. For example, two selected
        // public files, one owned by the user and neither under the backup path, leave MOVE_IN and
        // MOVE_OUT disabled. This step re-enables DELETE, while MORE stays disabled because two
        // files are selected.
        if (page.equals(OneFileType.SHARE_SPACE)) {
            OPT_DELETE.setDisable(EmptyUtils.isEmpty(needCopyPublicFileList));
        } else {
            //其余状态共用判断方式
            if (EmptyUtils.isEmpty(needInBoxFileList)) {
                OPT_DELETE.setDisable(true);
                OPT_BOX_MOVE_IN.setDisable(true);
                OPT_BOX_MOVE_OUT.setDisable(true);
            } else {
                OPT_DELETE.setDisable(false);
                OPT_BOX_MOVE_IN.setDisable(false);
                OPT_BOX_MOVE_OUT.setDisable(false);
            }
        }

        // Pages differ only in which items appear, not in their flags. SAFEBOX adds move-out,
        // SHARE_SPACE adds more, and SEARCH, ALL and any other page add move-in plus more. The
        // SHARE flag is set above, but SHARE is never added here.
        final ArrayList<FileManageItem> result = new ArrayList<>();
        if (page.equals(OneFileType.SAFEBOX)) {
            result.add(OPT_DOWNLOAD);
            result.add(OPT_DELETE);
            result.add(OPT_BOX_MOVE_OUT);
        } else if (page.equals(OneFileType.SHARE_SPACE)) {
            result.add(OPT_DOWNLOAD);
            result.add(OPT_DELETE);
            result.add(OPT_MORE);
        } else if (page.equals(OneFileType.SEARCH)) {
            result.add(OPT_DOWNLOAD);
            result.add(OPT_DELETE);
            result.add(OPT_BOX_MOVE_IN);
            result.add(OPT_MORE);
        } else if (page.equals(OneFileType.ALL)) {
            result.add(OPT_DOWNLOAD);
            result.add(OPT_DELETE);
            result.add(OPT_BOX_MOVE_IN);
            result.add(OPT_MORE);
        } else {
            result.add(OPT_DOWNLOAD);
            result.add(OPT_DELETE);
            result.add(OPT_BOX_MOVE_IN);
            result.add(OPT_MORE);
        }
        return result;
    }

    /**
     * The page argument is not read. DELETE and SHARE are always returned, and both are disabled
     * when nothing is selected. Items this method does not touch keep the flags left by earlier
     * calls.
     */
    public static ArrayList<FileManageItem> generate(LocalFileType page, ArrayList<LocalFile> selectedFileList) {

        if (EmptyUtils.isEmpty(selectedFileList)) {
            OPT_DELETE.setDisable(true);
            OPT_SHARE.setDisable(true);
        } else {
            OPT_DELETE.setDisable(false);
            OPT_SHARE.setDisable(false);
        }

        final ArrayList<FileManageItem> result = new ArrayList<>();
        result.add(OPT_DELETE);
        result.add(OPT_SHARE);
        return result;
    }


    public static ArrayList<FileManageItem> generate(ArrayList<MultipleRecent> packList) {
        final FileManageItem item = OPT_DELETE_RECENT;

        // The item is disabled when there are no recent records to clear. Every call returns this
        // same DELETE_RECENT instance.
        item.setDisable(EmptyUtils.isEmpty(packList));

        final ArrayList<FileManageItem> result = new ArrayList<>();
        result.add(item);
        return result;
    }

    /**
     * This method sets the DELETE flag even though only SHARE can be returned, and only for the
     * PRIVATE page. Any other page gets an empty list. Because OPT_DELETE is shared, the change
     * still reaches the DELETE button in lists returned by earlier calls.
     */
    public static ArrayList<FileManageItem> generateMore(LocalFileType page, ArrayList<LocalFile> selectedFileList) {
        if (EmptyUtils.isEmpty(selectedFileList)) {
            OPT_DELETE.setDisable(true);
            OPT_SHARE.setDisable(true);

        } else {
            OPT_DELETE.setDisable(false);
            OPT_SHARE.setDisable(false);
        }
        final ArrayList<FileManageItem> result = new ArrayList<>();
        if (LocalFileType.PRIVATE.equals(page)) {
            result.add(OPT_SHARE);
        }
        return result;
    }

}
