/*
 * Bottom-sheet dialog that lists upload categories in a three-column grid, plus a new-folder entry
 * when it is opened from the share-space page. The constructor sets the page flags and fills
 * itemList, which the adapter created in onCreate then displays. onCreate also starts a disk-space
 * query; its callback writes the free-space line and, at 90% use or more, detaches the click
 * listener. A tap maps the grid position to an upload type and opens the host activity's upload
 * screen, or creates a folder and reports the result to OnNewFolderListener. show and dismiss
 * slide the window up and down.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.ActionMenu;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.system.GetDiskSpaceOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileTypeItem;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

public class SelectManageTypeView extends AppCompatDialog {

    private static final String TAG = "SelectManageTypeView";

    private final MyBaseActivity context;
    private final ArrayList<FileTypeItem> itemList = new ArrayList<>();
    private final int redColor;
    private final int textMainColor;
    /**
     * Target directory for uploads and for mkdir; when it is empty, showNewFolder falls back to
     * the public root.
     */
    private final String curPath;
    private final boolean isFromBoxPage;
    private final boolean isFromPcSharePage;
    private PopupMenuAdapter mAdapter;
    private ImageView mClose;
    private RecyclerView recyclerView;
    private TextView mDiskSpaceTv;
    private OnNewFolderListener newFolderListener;


    public SelectManageTypeView(MyBaseActivity context, String curPath) {
        super(context, R.style.MyDialogStyle);

        this.context = context;
        this.curPath = curPath;

        redColor = ContextCompat.getColor(context, R.color.red);
        textMainColor = ContextCompat.getColor(context, R.color.color_271C0C);

        // The page origin is found by searching the activity's toString text for activity class
        // names, and both flags are passed on to the upload screen.
        String pageName = context.toString();
        isFromBoxPage = pageName.contains("SafeBoxFileActivity");
        isFromPcSharePage = pageName.contains("ShareSpaceFileActivity");

        // initData must run after isFromPcSharePage is set, because that flag decides whether the
        // sixth (new folder) item is added.
        initData();
    }


    /**
     * Maps a tapped grid index to an upload type by position alone, so the case numbers must
     * follow the insertion order in initData. Index 4 keeps the PRIVATE default. Index 5 exists
     * only on the share-space page, and it creates a folder instead of opening the upload screen.
     */
    private void doUploadActivity(int position) {
        LocalFileType type = LocalFileType.PRIVATE;
        switch (position) {
            case 0:
                type = LocalFileType.PICTURE;
                break;
            case 1:
                type = LocalFileType.VIDEO;
                break;
            case 2:
                type = LocalFileType.AUDIO;
                break;
            case 3:
                type = LocalFileType.DOC;
                break;
            case 4:
                // 上传其他文件
                break;
            case 5:
                showNewFolder();
                break;
        }
        if (position != 5) {
            context.gotoUploadActivity(type, isFromBoxPage, isFromPcSharePage, curPath);
        }
    }

    /**
     * Queries the logged-in device for disk space and reports it in mDiskSpaceTv; with no login,
     * nothing is shown. It is called at the end of onCreate, so the text view and adapter used by
     * the callbacks already exist.
     */
    private void getDiskSpace() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) {
            return;
        }
        GetDiskSpaceOneDeviceApi mDeviceApi = new GetDiskSpaceOneDeviceApi(loginEliSt);
        mDeviceApi.setOnGetDiskSpaceListener(new GetDiskSpaceOneDeviceApi.OnGetDiskSpaceListener() {
            @Override
            public void onStart(String deviceId) {
            }

            @Override
            public void onSuccess(String deviceId, long totalSpace, long useSpace, long residueSpace) {
                String emptySpace = Utils.formatSize(residueSpace);
                // A zero total is treated as a failed reading, which also keeps the percentage
                // below from dividing by zero.
                if (totalSpace == 0) {
                    mDiskSpaceTv.setText(R.string.tip_disk_space_failure);
                    mDiskSpaceTv.setTextColor(redColor);

                } else {
                    mDiskSpaceTv.setTextColor(textMainColor);
                    // The percentage is computed in long before the cast: 950 used of 1000 total
                    // gives 95000 / 1000 = 95.
                    int usePercent = (int) ((useSpace * 100) / totalSpace);

                    // The below-1% branch and the normal branch render the same text: the
                    // localized label followed by the formatted free space.
                    if (usePercent < 1) {
                        mDiskSpaceTv.setText(String.format("%s%s", context.getResources().getString(R.string.upload_select_space), emptySpace));
                        mDiskSpaceTv.setTextColor(textMainColor);
                    } else if (usePercent >= 90) {
                        // At 90% or more, the grid stops responding to taps, so no upload or mkdir
                        // can start, and a not-enough-space warning is appended in red.
                        mAdapter.setOnItemClickListener(null);
                        mDiskSpaceTv.setText(String.format("%s%s%s", context.getResources().getString(R.string.upload_select_space), emptySpace, context.getResources().getString(R.string.tips_disk_space_not_enough)));
                        mDiskSpaceTv.setTextColor(redColor);

                    } else {
                        mDiskSpaceTv.setText(String.format("%s%s", context.getResources().getString(R.string.upload_select_space), emptySpace));
                        mDiskSpaceTv.setTextColor(textMainColor);
                    }
                }
            }

            @Override
            public void onFailure(String deviceId, int errorNo, String errorMsg) {
                // A failed query shows a toast with the mapped device message and the same red
                // failure text as a zero total; taps stay enabled.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                mDiskSpaceTv.setText(R.string.tip_disk_space_failure);
                mDiskSpaceTv.setTextColor(redColor);
            }
        });
        mDeviceApi.getSpace();
    }

    /**
     * Builds the grid entries in a fixed order: picture, video, audio, document, other, then new
     * folder; doUploadActivity relies on this order. The new-folder item is always created but
     * added only for the share-space page, giving 6 items there and 5 elsewhere.
     */
    private void initData() {
        FileTypeItem pictureItem = new FileTypeItem(R.string.file_type_pic, R.drawable.upload_icon_pic, R.drawable.upload_icon_pic, LocalFileType.PICTURE, ActionMenu.UPLOAD_PIC);
        itemList.add(pictureItem);

        FileTypeItem videoItem = new FileTypeItem(R.string.file_type_video, R.drawable.upload_icon_video, R.drawable.upload_icon_video, LocalFileType.VIDEO, ActionMenu.UPLOAD_VIDEO);
        itemList.add(videoItem);

        FileTypeItem musicItem = new FileTypeItem(R.string.file_type_audio, R.drawable.upload_icon_music, R.drawable.upload_icon_music, LocalFileType.AUDIO, ActionMenu.UPLOAD_AUDIO);
        itemList.add(musicItem);

        FileTypeItem fileItem = new FileTypeItem(R.string.item_type_doc, R.drawable.upload_icon_file, R.drawable.upload_icon_file, LocalFileType.DOC, ActionMenu.UPLOAD_DOC);
        itemList.add(fileItem);

        FileTypeItem otherItem = new FileTypeItem(R.string.document_type_other, R.drawable.upload_icon_other, R.drawable.upload_icon_other, LocalFileType.OTHER, ActionMenu.UPLOAD_OTHER);
        itemList.add(otherItem);

        FileTypeItem newFolderItem = new FileTypeItem(R.string.file_manage_new_folder, R.drawable.icon_new_folder, R.drawable.icon_new_folder, "mkdir", ActionMenu.MKDIR);

        if (isFromPcSharePage) {
            itemList.add(newFolderItem);
        }
    }

    /**
     * Asks OneFileManage to create a folder under curPath, or under the public root when curPath
     * is empty. The result callback dismisses the dialog only when a listener is registered.
     */
    private void showNewFolder() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();

        new OneFileManage(context, loginEliSt, false, (success, message) -> {
            if (newFolderListener != null) {
                newFolderListener.onBuildNewFolder(success);
                dismiss();
            }
        }).manage(FileManageAction.MKDIR, EmptyUtils.isEmpty(curPath) ? "public\\" : curPath);
    }

    @Override
    public void dismiss() {
        // Slides the window down by its own height over 200 ms and calls the real dismiss only
        // when the animation ends, so the dialog stays attached until it has left the screen.
        final View decorView = getWindow().getDecorView();
        decorView.animate()
                .translationY(decorView.getHeight())
                .setDuration(200L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> super.dismiss())
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        // Bottom gravity, full width and a transparent background make the dialog sit like a
        // bottom sheet over the activity.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.layout_manage_type);
        setCanceledOnTouchOutside(false);

        mDiskSpaceTv = findViewById(R.id.tv_space_disk);

        mAdapter = new PopupMenuAdapter();
        // Each tap runs the action and then closes the dialog; getDiskSpace may later replace this
        // listener with null.
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int position) {
                doUploadActivity(position);
                SelectManageTypeView.this.dismiss();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        // Three columns lay out the five or six items in two rows, and the decoration adds 20 dp
        // below every cell.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = DisplayUtil.dip2px(20f);
            }
        });
        recyclerView.setAdapter(mAdapter);

        mClose = findViewById(R.id.iv_close);
        mClose.setOnClickListener(v -> SelectManageTypeView.this.dismiss());

        getDiskSpace();
    }

    public void setOnNewFolderBuildListener(OnNewFolderListener listener) {
        newFolderListener = listener;
    }

    @Override
    public void show() {
        super.show();

        // super.show attaches the window first; the view is then pushed down by its height and
        // animated back to 0 over 300 ms.
        final View decorView = getWindow().getDecorView();
        decorView.setTranslationY(decorView.getHeight());
        decorView.animate()
                .translationY(0)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Shows the dialog with the same bottom slide-in as show; no centering is applied.
     */
    public void showPopupCenter() {
        SelectManageTypeView.this.show();
    }


    /**
     * Receives whether the mkdir started from the new-folder item succeeded.
     */
    public interface OnNewFolderListener {
        void onBuildNewFolder(boolean success);
    }

    /**
     * Binds each FileTypeItem's title and normal icon to a grid cell. It wraps the dialog's own
     * itemList, so the entries are the ones built in initData.
     */
    private final class PopupMenuAdapter extends BaseQuickAdapter<FileTypeItem, BaseViewHolder> {

        public PopupMenuAdapter() {
            super(R.layout.item_gridview_popup, itemList);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, FileTypeItem item) {
            holder.setText(R.id.txt_type, item.getTitle());
            holder.setImageResource(R.id.iv_icon, item.getNormalIcon());
        }
    }

}
