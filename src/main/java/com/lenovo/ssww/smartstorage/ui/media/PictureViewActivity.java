/*
 * Registers with EventBus in onCreate and builds its pages from the sticky event delivered there,
 * phone files or device files, starting at the event's index. Each page is a new ImageView loaded
 * by Glide, and the title shows the page number out of the count. The manage panel holds the
 * device file shown: MORE and BACK only switch its layout, other actions go to OneFileManage, and
 * a successful delete drops the page or closes the screen when none remain. onDestroy removes the
 * event it received and unregisters.
 */
package com.lenovo.ssww.smartstorage.ui.media;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.eventbus.EventFileMsg;
import com.lenovo.ssww.smartstorage.model.glide.EliCacheGlideUrl;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Pictures of the sticky EventFileMsg, one page each: phone files, or device files loaded from
 * their open URL over their thumbnail. With the extra "showManageView", device pictures get the
 * manage panel for the picture shown.
 */
public class PictureViewActivity extends MyBaseActivity {

    private TitleBackLayout mTitleBackLayout;
    private ViewPager mViewPager;
    private FileManagePanel mManagePanel;
    /**
     * From the intent; when false the panel stays hidden for every picture.
     */
    private boolean showManageView;

    private EventFileMsg mEvent;
    /**
     * Chooses which list backs the pages; the other list stays empty.
     */
    private boolean isLocalPicture;
    private final ArrayList<File> mPicList = new ArrayList<>();
    private final ArrayList<OneFile> mOneFileList = new ArrayList<>();
    private OneFileType mFileType = OneFileType.PICTURE;
    /**
     * A reused one-element list holding the picture shown, handed to the panel.
     */
    private final ArrayList<OneFile> mSelectedList = new ArrayList<>();

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // The count follows the list chosen by isLocalPicture.
            return isLocalPicture ? mPicList.size() : mOneFileList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new view for each page; destroyItem removes it when the pager lets the page go.
            ImageView imageView = new ImageView(PictureViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            showPicture(imageView, position);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt after a delete, so none keeps its old position.
            return POSITION_NONE;
        }
    };

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> fileList, FileManageAction action) {
            switch (action) {
                case MORE:
                    // MORE and BACK switch the panel between its more and normal item sets for the
                    // same picture.
                    updateManagePanel(true);
                    break;
                case BACK:
                    updateManagePanel(false);
                    break;
                default:
                    OneFileManage oneFileManage = new OneFileManage(PictureViewActivity.this, mLoginEliSt, false,
                            (success, msg) -> {
                                // Only a successful DELETE changes the pages; any other result
                                // leaves them as they are.
                                if (success && action == FileManageAction.DELETE) {
                                    removeCurrentPicture();
                                }
                            });
                    // The cast holds because the panel is shown only for device pictures, which
                    // are OneFile items.
                    oneFileManage.manage(action, (ArrayList<OneFile>) fileList);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        showManageView = getIntent().getBooleanExtra("showManageView", false);

        mTitleBackLayout = $(R.id.layout_title);
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setOnClickBack(this);
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
        mViewPager = $(R.id.view_pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change retitles and rebuilds the panel for the new picture, in normal
                // mode.
                updateTitle();
                updateManagePanel(false);
            }
        });
        // The sticky event is delivered during register(), so the views must exist by then.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveMessage(EventFileMsg event) {
        // Kept so onDestroy can remove exactly this sticky event.
        mEvent = event;
        isLocalPicture = event.isLocalPicture();
        // Both lists are cleared before the refill, so a second event replaces the pages instead
        // of adding to them.
        mPicList.clear();
        mOneFileList.clear();
        if (isLocalPicture) {
            mPicList.addAll(event.getPicList());
        } else {
            mOneFileList.addAll(event.getOneFileList());
            // A null type keeps the PICTURE default or the type of an earlier event.
            if (event.getFileType() != null) {
                mFileType = event.getFileType();
            }
        }
        mAdapter.notifyDataSetChanged();
        // Jumps without animation; the pager clamps the index to the page count.
        mViewPager.setCurrentItem(event.getStartIndex(), false);
        updateTitle();
        updateManagePanel(false);
    }

    private void showPicture(ImageView imageView, int position) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.file_icon_pic)
                .error(R.drawable.file_icon_pic);
        // Phone files are loaded straight from the File with the plain options.
        if (isLocalPicture) {
            Glide.with(this).load(mPicList.get(position)).apply(options).into(imageView);
            return;
        }
        // Without a session no device URL can be built, so the placeholder is shown.
        if (mLoginEliSt == null) {
            imageView.setImageResource(R.drawable.file_icon_pic);
            return;
        }
        OneFile file = mOneFileList.get(position);
        String thumbUrl = OneDeviceApi.genThumbnailUrl(mLoginEliSt, file);
        String url = OneDeviceApi.genOpenUrl(mLoginEliSt, file);
        // The thumbnail shows first and the full picture replaces it once loaded; both keys carry
        // the file size, and only the decoded result is cached on disk.
        Glide.with(this)
                .load(new EliCacheGlideUrl(url, file.getSize()))
                .thumbnail(Glide.with(this).load(new EliCacheGlideUrl(thumbUrl, file.getSize())))
                .apply(options.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(imageView);
    }

    private void updateTitle() {
        int count = mAdapter.getCount();
        // Example: the third of five pages gives "3/5"; no pages gives an empty title.
        mTitleBackLayout.setTitle(count == 0 ? "" : (mViewPager.getCurrentItem() + 1) + "/" + count);
    }

    /**
     * The panel acts on the picture shown; phone pictures have none.
     */
    private void updateManagePanel(boolean isMoreMode) {
        // Hidden when the intent did not ask for it, for phone pictures, or once no device picture
        // is left.
        if (!showManageView || isLocalPicture || mOneFileList.isEmpty()) {
            mManagePanel.setVisibility(View.GONE);
            return;
        }
        mSelectedList.clear();
        // The current page index points straight into mOneFileList, since pages follow that list
        // in order.
        mSelectedList.add(mOneFileList.get(mViewPager.getCurrentItem()));
        mManagePanel.updatePanelItems(mFileType, isMoreMode, mSelectedList);
        mManagePanel.setVisibility(View.VISIBLE);
    }

    private void removeCurrentPicture() {
        // After removal the pager keeps its index, clamped to the new count, so it shows the next
        // file, or the new last one when the last was removed.
        mOneFileList.remove(mViewPager.getCurrentItem());
        if (mOneFileList.isEmpty()) {
            // With the last picture gone the screen closes instead of showing an empty pager.
            finish();
            return;
        }
        // POSITION_NONE makes every page rebuild, so the page indexes match the shorter list.
        mAdapter.notifyDataSetChanged();
        updateTitle();
        updateManagePanel(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, which would otherwise drop every sticky event of the app;
        // only this screen's event is removed.
        if (EventBus.getDefault().isRegistered(this)) {
            // mEvent stays null when no event arrived; nothing is removed then.
            if (mEvent != null) {
                EventBus.getDefault().removeStickyEvent(mEvent);
            }
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
