/*
 * Shows the logged-in server user's nickname under a title bar and opens DelActivity when the id
 * row is tapped. The screen closes at once when no server user info is available.
 */
package com.lenovo.ssww.smartstorage.ui.mine.del;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;

public class LenovoIDActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenovo_id);
        OneServerUserInfo one = LoginManage.getInstance().getOneServerUserInfo();
        if (one == null){
            finish();
            return;
        }

        TitleBackLayout layout_title = $(R.id.layout_title);
        layout_title.setTitle(R.string.txt_lenovo_id);
        layout_title.setOnClickBack(this);
        layout_title.setTitleLineVisible(false);

        TextView tv_id = $(R.id.tv_id);
        tv_id.setText(one.getNickname());

        RelativeLayout layout_id = $(R.id.layout_id);
        layout_id.setOnClickListener(view -> {
            // Each tap starts a new DelActivity, which checks the login state again in its own
            // onCreate.
            startActivity(new Intent(this, DelActivity.class));
        });

    }
}
