/*
 * Shows a pull-to-refresh list of audio entries grouped by artist, fetched from the device through
 * AudioTypeListOneDeviceApi with stype "artist" and the host activity's current backup uuid.
 * onCreateView binds the views and builds an adapter over the shared mAudioDbTypeList. onResume
 * starts a load, with the activity's loading dialog, only while that list is empty. getSingerList
 * first checks the activity's refresh and token state and the login, then its listener replaces
 * the list contents and calls notifyRefreshComplete. That method switches between the empty and
 * list views and stops every progress indicator. Tapping a row opens AudioDbDetailActivity for
 * that entry.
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

import com.chad.library.adapter.base.BaseQuickAdapter;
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
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

public class AudioSingerDbFragment extends Fragment {

    private static final String TAG = "AudioSingerDbFragment";

    /**
     * Host activity, cast in onCreateView; it supplies view lookup, the loading dialog and the
     * backup uuid, so it must be set before onResume, initViews or getSingerList use it.
     */
    AudioDbActivity mAudioDbActivity;

    private LoginEliSt mLoginEliSt = null;

    /**
     * Final and shared with the adapter, so loads change its contents in place rather than
     * replacing the reference, and notifyDataSetChanged then shows the new rows.
     */
    final ArrayList<AudioDbType> mAudioDbTypeList = new ArrayList<>();
    private AudioTypeListAdapter mAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_media_db_all, container, false);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // The cast assumes the fragment is hosted by AudioDbActivity; any other host throws
        // ClassCastException here.
        mAudioDbActivity = (AudioDbActivity) getActivity();

        initViews(contentView);
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a fetch, so coming back to a filled list does not reload it;
        // a later reload comes from pulling the header.
        if (mAudioDbTypeList.isEmpty()) {
            mAudioDbActivity.showLoading(R.string.loading,true);
            getSingerList();
        }
    }


    private void initViews(View contentView) {
        mPullRefreshLayout = (PullRefreshLayout) mAudioDbActivity.$(contentView, R.id.layout_recycler_view, 0);
        mRefreshHeaderView = (NormalHeaderView) mAudioDbActivity.$(contentView, R.id.pull_refresh_header);
        // After a 350 ms delay the pull gesture reruns getSingerList, whose completion calls
        // stopRefresh on this header.
        mRefreshHeaderView.setOnRefreshListener(mPullRefreshLayout -> {
            mPullRefreshLayout.postDelayed(() -> {
                //do refresh
                getSingerList();
            }, 350);
        });

        mRefreshFooterView = (NormalFooterView) mAudioDbActivity.$(contentView, R.id.pull_load_more_footer);
        // The list is fetched in one request, so load-more never asks the device; it only reports
        // that everything is loaded and stops the footer.
        mRefreshFooterView.setOnLoadListener(mPullRefreshLayout -> {
            mPullRefreshLayout.postDelayed(() -> {
                //do load more
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            }, 350);
        });

        mEmptyLayout = (EmptyLayout) mAudioDbActivity.$(contentView, R.id.layout_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_audio);
        mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
        // Starts hidden; notifyRefreshComplete decides later whether the empty view or the list is
        // shown.
        mEmptyLayout.setVisibility(View.GONE);
        initAdapter(contentView);
    }

    private void initAdapter(View contentView) {
        mAdapter = new AudioTypeListAdapter(mAudioDbActivity, mAudioDbTypeList);
        mAdapter.setIsArtist(true);
        mAdapter.setOnItemClickListener(mFileItemClickListener);
        mAdapter.addChildClickViewIds(R.id.ibtn_select);
        RecyclerView recyclerView = (RecyclerView) mAudioDbActivity.$(contentView, R.id.recycler_view);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(mAudioDbActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // The position indexes mAudioDbTypeList directly, which matches the adapter because
            // both use the same list.
            AudioDbType info = mAudioDbTypeList.get(position);
            Intent intent = new Intent(mAudioDbActivity, AudioDbDetailActivity.class);
            intent.putExtra("artistName", info.getArtist());
            intent.putExtra("albumName", info.getAlbumName());
            intent.putExtra("uuid", mAudioDbActivity.mCurBackupUuid);
            intent.putExtra("isArtist", true);
            startActivity(intent);
        }
    };

    /**
     * Runs on every way getSingerList ends except the token wait, so the loading dialog and both
     * refresh indicators are always closed. For example, an empty result shows mEmptyLayout and
     * hides mPullRefreshLayout.
     */
    final void notifyRefreshComplete(){
        if(mAudioDbTypeList.isEmpty()){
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

    protected void getSingerList(){
        // When the activity reports the refresh is invalid, the request is skipped and the current
        // list stays on screen.
        if(mAudioDbActivity.isInvalidRefresh()){
            notifyRefreshComplete();
            return;
        }
        // While a token refresh is pending, the call re-posts itself every 2000 ms and returns.
        // The loading state stays up until the token is ready.
        if(mAudioDbActivity.isNeedRefreshToken()){
            new Handler().postDelayed(this::getSingerList, 2000);
            return;
        }

        // The login is read again on each call because a token refresh may have replaced it since
        // onCreateView.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }
        AudioTypeListOneDeviceApi api = new AudioTypeListOneDeviceApi(mLoginEliSt);
        api.setOnAudioTypeListListener(new AudioTypeListOneDeviceApi.OnAudioTypeListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<AudioDbType> list) {
                // Clearing before addAll replaces the list rather than appending, so repeated
                // refreshes never duplicate rows. An empty result leads to the empty view.
                mAudioDbTypeList.clear();
                mAudioDbTypeList.addAll(list);
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                switch (errorNo) {
                    // After asking EliVtManage to refresh the token, the fetch is retried in 2000
                    // ms. notifyRefreshComplete below still runs, so the indicators stop while
                    // that retry is pending.
                    case HttpErrorNo.ERR_ONE_NO_LOGIN: //eli vt is invalid, refresh vt and get list again
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(AudioSingerDbFragment.this::getSingerList, 2000);
                        break;
                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST: // connection refused by the device, tell the user
                        new LenovoDialog.Builder(mAudioDbActivity)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.know)
                                .setCancelable(false)
                                .setTouchCancelable(false)
                                .onNeutral((dialog, which) -> dialog.dismiss())
                                .show();
                        break;
                    default:
                        String errMsg = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                        ToastHelper.showToast(errMsg);
                        break;
                }
                // Runs after every error branch, so the loading dialog is dismissed whatever the
                // error.
                notifyRefreshComplete();
            }
        });
        // Asks the device for the artist grouping of the backup selected in the host activity;
        // list() then sends the request, and its result arrives through the listener above.
        api.setStype("artist");
        api.setUuid(mAudioDbActivity.mCurBackupUuid);
        api.list();
    }
}
