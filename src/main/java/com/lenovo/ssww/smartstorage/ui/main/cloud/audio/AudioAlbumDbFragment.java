/*
 * Shows a pull-to-refresh list of the audio albums in a device backup and opens a detail screen
 * for the tapped album. onResume starts getAlbumList when the shared list is empty. getAlbumList
 * checks the host activity's refresh and token state, then requests album types through
 * AudioTypeListOneDeviceApi for the activity's current backup uuid. Each finished request ends in
 * notifyRefreshComplete, which switches between the empty view and the list, stops the indicators
 * and redraws the adapter. The host must be an AudioDbActivity, which supplies view lookup, the
 * loading dialog, token state and the uuid.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.audio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.AudioTypeListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.AudioTypeListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.AudioDbType;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

public class AudioAlbumDbFragment extends Fragment {

    private static final String TAG = "AudioAlbumDbFragment";

    private LoginEliSt mLoginEliSt = null;

    /**
     * Set from getActivity() in onCreateView, so it is null until the view is created.
     */
    AudioDbActivity mAudioDbActivity;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;

    private AudioTypeListAdapter mAdapter;

    /**
     * The adapter is given this same instance, so the list is refilled in place and positions
     * match adapter rows.
     */
    final ArrayList<AudioDbType> mAudioDbTypeList = new ArrayList<>();

    /**
     * The position indexes mAudioDbTypeList directly. The uuid is read when the row is tapped, so
     * it follows the activity's current backup, and isArtist false asks for the album view.
     */
    private final OnItemClickListener mFileItemClickListener = (adapter, view, position) -> {
        AudioDbType album = mAudioDbTypeList.get(position);
        Intent intent = new Intent(mAudioDbActivity, AudioDbDetailActivity.class);
        intent.putExtra("artistName", album.getArtist());
        intent.putExtra("albumName", album.getAlbumName());
        intent.putExtra("uuid", mAudioDbActivity.mCurBackupUuid);
        intent.putExtra("isArtist", false);
        startActivity(intent);
    };

    private void initAdapter(View rootView) {
        mAdapter = new AudioTypeListAdapter(mAudioDbActivity, mAudioDbTypeList);
        mAdapter.setIsArtist(false);
        mAdapter.setOnItemClickListener(mFileItemClickListener);
        mAdapter.addChildClickViewIds(R.id.ibtn_select);

        //recycler view
        RecyclerView recyclerView = mAudioDbActivity.$(
                rootView, R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mAudioDbActivity));
        recyclerView.setAdapter(mAdapter);
    }

    private void initViews(View rootView) {
        mPullRefreshLayout = mAudioDbActivity.$(
                rootView, R.id.layout_recycler_view, 0);

        mRefreshHeaderView = mAudioDbActivity.$(rootView, R.id.pull_refresh_header);
        // Reloads the whole album list 350 ms after the pull instead of paging.
        mRefreshHeaderView.setOnRefreshListener(headerView -> headerView.postDelayed(
                this::getAlbumList, 350));

        mRefreshFooterView = mAudioDbActivity.$(rootView, R.id.pull_load_more_footer);
        // One request returns every album, so load-more fetches nothing: it only shows a toast and
        // stops the footer.
        mRefreshFooterView.setOnLoadListener(footerView -> footerView.postDelayed(() -> {
            ToastHelper.showToast(R.string.all_loaded);
            mRefreshFooterView.stopLoad();
        }, 350));

        mEmptyLayout = mAudioDbActivity.$(rootView, R.id.layout_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_audio);
        mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
        mEmptyLayout.setVisibility(View.GONE);

        initAdapter(rootView);
    }

    /**
     * Shared end point for getAlbumList, so the loading dialog and both pull indicators are
     * released whatever the outcome.
     */
    final void notifyRefreshComplete() {
        if (mAudioDbTypeList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        mAudioDbActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        mAdapter.notifyDataSetChanged();
    }

    void getAlbumList() {
        // When the activity reports the refresh as invalid, no request is sent; only the UI is
        // finalized.
        if(mAudioDbActivity.isInvalidRefresh()) {
            notifyRefreshComplete();
            return;
        }
        // While a token refresh is pending, the call retries every 2 s and leaves the loading
        // state showing.
        if(mAudioDbActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(this::getAlbumList,2000);
            return;
        }

        // Read again on each call so a retry uses the current login rather than the one captured
        // in onCreateView.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }
        AudioTypeListOneDeviceApi audioTypeListOneDeviceApi = new AudioTypeListOneDeviceApi(mLoginEliSt);
        audioTypeListOneDeviceApi.setOnAudioTypeListListener(new AudioTypeListOneDeviceApi.OnAudioTypeListListener() {
            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                switch (errorNo) {
                    // token expired: refresh it and retry
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                        // Each failure with this code triggers another refresh and retry, with no
                        // limit on attempts.
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(AudioAlbumDbFragment.this::getAlbumList, 2000);
                        break;
                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:
                        // Refused connections and unknown hosts get a modal dialog that only its
                        // button can close, instead of a toast.
                        new LenovoDialog.Builder(mAudioDbActivity)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.know)
                                .setCancelable(false).setTouchCancelable(false)
                                .onNeutral((dialog, which) -> dialog.dismiss())
                                .show();
                        break;
                    default:
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                        break;
                }
                // On failure the list keeps its earlier contents, so a failed first load shows the
                // empty layout.
                notifyRefreshComplete();
            }

            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<AudioDbType> list) {
                // Clear then addAll replaces the contents, so repeated refreshes never duplicate
                // albums.
                mAudioDbTypeList.clear();
                mAudioDbTypeList.addAll(list);
                notifyRefreshComplete();
            }
        });
        // The query groups by album_name, which matches the adapter's non-artist mode.
        audioTypeListOneDeviceApi.setStype("album_name");
        audioTypeListOneDeviceApi.setUuid(mAudioDbActivity.mCurBackupUuid);
        audioTypeListOneDeviceApi.list();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_db_all, container, false);
        // Only a first value; getAlbumList reads the login again before each request.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // The cast throws ClassCastException if this fragment is hosted by any other activity.
        mAudioDbActivity = (AudioDbActivity) getActivity();

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when nothing is held yet: returning to the screen keeps earlier data, while
        // an empty result triggers a reload on every resume.
        if(mAudioDbTypeList.isEmpty()) {
            mAudioDbActivity.showLoading(R.string.loading, true);
            getAlbumList();
        }
    }
}
