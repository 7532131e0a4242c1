/*
 * Fetches year-level timeline entries for the current backup and shows them in a pull-to-refresh
 * list; tapping a year opens MediaDbYearDetailActivity. onCreateView reads the login session and
 * file type from the hosting MediaActivity before building views, because the adapter, empty
 * layout and first request all depend on them. getTimeLine refills the shared mTimeList in place.
 * notifyRefreshComplete then shows either the list or the empty layout.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.TimeLineAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.TimelineOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TimeLineInfo;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

public class MediaDbYearFragment extends Fragment {
    private static final String TAG = MediaDbYearFragment.class.getSimpleName();

    private PullRefreshLayout mPullRefreshLayout;
    private EmptyLayout mEmptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private TimeLineAdapter mAdapter;
    private MediaActivity mMainActivity;
    /**
     * Owned here but handed to TimeLineAdapter as the same instance, so refilling it and calling
     * notifyDataSetChanged is enough to update the list; the click handler indexes it by adapter
     * position.
     */
    private final ArrayList<TimeLineInfo> mTimeList = new ArrayList<>();
    /**
     * Kept as PICTURE when getActivity returns null in onCreateView.
     */
    private OneFileType mFileType = OneFileType.PICTURE;
    private LoginEliSt mLoginEliSt = null;

    private void initAdapter(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(getContext()));
        mAdapter = new TimeLineAdapter(getContext(), mTimeList, mLoginEliSt);
        recyclerView.setAdapter(mAdapter);
        // A tap passes that row's time string, the activity's current backup uuid and mFileType to
        // the detail screen.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            String yearTimeLine = mTimeList.get(position).getTime();

            Intent intent = new Intent(getActivity(), MediaDbYearDetailActivity.class);
            intent.putExtra("yearTimeLine", yearTimeLine);
            intent.putExtra("uuid", mMainActivity.mCurBackupUuid);
            intent.putExtra("type", mFileType);
            startActivity(intent);
        });
    }

    private void initEmptyLayout(View view) {
        // The empty layout starts hidden and is only shown by notifyRefreshComplete once a result
        // leaves mTimeList empty.
        mEmptyLayout = mMainActivity.$(view, R.id.layout_empty, View.GONE);
        // Only PICTURE and VIDEO set an image and text; any other type keeps whatever the layout
        // defines by default.
        switch (mFileType) {
            case PICTURE:
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
                break;
            case VIDEO:
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                break;
        }
    }

    /**
     * Any exception from the session lookup is swallowed, leaving mLoginEliSt null, and that null
     * is what the adapter and TimelineOneDeviceApi then receive.
     */
    private void initLoginSession() {
        try {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        } catch (Exception e) {
        }
    }

    private void initViews(View freeView) {
        initEmptyLayout(freeView);
        initAdapter(freeView);

        mPullRefreshLayout = mMainActivity.$(freeView, R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = freeView.findViewById(R.id.pull_refresh_header);
        // The 350 ms post delays the fetch after the pull gesture; notifyRefreshComplete stops the
        // header once either callback fires.
        mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(this::getTimeLine, 350));

        // Together with onResume, the first display sends two requests; each success replaces the
        // whole list, so the last reply decides what is shown.
        getTimeLine();
    }

    public MediaDbYearFragment() {
    }

    /**
     * Runs on both success and failure, so loading and the refresh header are cleared either way;
     * on failure mTimeList still holds the previous result, so the list stays visible if it had
     * items.
     */
    private void notifyRefreshComplete() {
        mMainActivity.dismissLoading();
        mRefreshHeaderView.stopRefresh();
        if (EmptyUtils.isEmpty(mTimeList)) {
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    void getTimeLine() {
        TimelineOneDeviceApi timelineDeviceApi = new TimelineOneDeviceApi(mLoginEliSt);
        timelineDeviceApi.setOnListener(new TimelineOneDeviceApi.OnListListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, ArrayList<TimeLineInfo> list) {
                mTimeList.clear();
                mTimeList.addAll(list);
                mAdapter.notifyDataSetChanged();
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String url, int errCode, String msg) {
                notifyRefreshComplete();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errCode, msg));
            }
        });

        // The last argument is "cttime" for VIDEO and "sttime" for every other type.
        timelineDeviceApi.list("year", OneFileType.getServerTypeName(mFileType),
                mMainActivity.mCurBackupUuid, mFileType.equals(OneFileType.VIDEO) ? "cttime" : "sttime");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View freeView = inflater.inflate(R.layout.fragment_media_db_year, null);
        // Session and file type must be set before initViews, since initEmptyLayout calls
        // mMainActivity.$ and the adapter and first request read both values.
        initLoginSession();
        mMainActivity = (MediaActivity) getActivity();
        if (mMainActivity != null) {
            mFileType = mMainActivity.getFileType();
        }
        initViews(freeView);
        return freeView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from the detail screen reloads the years.
        getTimeLine();
    }

}
