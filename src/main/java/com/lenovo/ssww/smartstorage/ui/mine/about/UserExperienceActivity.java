/*
 * Lets the user switch analytics reporting on or off and keeps that choice in shared preferences
 * under the key "isOpenludp". In onCreate the stored value is read first and shown on the switch,
 * and only then is the listener attached. From that point each flip of the switch both changes
 * AnalyticsTracker reporting and writes the new value back. The next opening of the screen
 * therefore shows the last choice.
 */
package com.lenovo.ssww.smartstorage.ui.mine.about;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.SwitchButton;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

/**
 * 客户体验改善计划
 *
 */
public class UserExperienceActivity extends MyBaseActivity {

    /**
     * Keeps the tracker and the stored flag in step: checked enables reporting and stores true,
     * unchecked disables it and stores false.
     */
    private final CompoundButton.OnCheckedChangeListener mListener = (buttonView, isChecked) -> {
        if (isChecked){
            AnalyticsTracker.getInstance().enableReport();
            SharedPreferencesHelper.put("isOpenludp", true);
        } else {
            AnalyticsTracker.getInstance().disableReport();
            SharedPreferencesHelper.put("isOpenludp", false);
        }
    };


    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.txt_about_user_experience);
        titleLayout.addBackClickListener(view -> finish());
        // Saves the title layout into the base class's mRootView field.
        mRootView = titleLayout;
        titleLayout.setLeftTextVisible(false);
        // INVISIBLE hides the button but keeps its space in the title bar.
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    private void initViews() {
        initTitleLayout();
        SwitchButton toggleButton = $(R.id.switch_user_experience);
        boolean isOpenludp = SharedPreferencesHelper.get("isOpenludp", false);
        // The switch is changed only when the stored flag is true. The listener is attached after
        // this, so restoring the state never calls enableReport again.
        if (isOpenludp) {
            toggleButton.setChecked(true);
        }

        toggleButton.setOnCheckedChangeListener(mListener);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the back click set in initTitleLayout, so each exit
        // slides out to the right.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_experience);
        // Filled before initViews, so the base class's login field is set before any view is
        // wired.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
