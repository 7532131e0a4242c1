/*
 * Removes a user in two stages: first on the device through UserManageOneDeviceApi, then, if that
 * succeeds, from the server through deleteServerUser. A device failure goes straight to the
 * OnDeleteUserListener and the server stage is skipped. The sn, delUid and delUuidList given to
 * the constructor are fixed for the instance and feed both stages. Device calls use LoginManage's
 * getLoginEliSt value, and server calls use the inherited eliVt Bearer header.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.UserManageOneDeviceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerDeleteUserApi extends OneServerBaseApi{
    private static final String TAG = "OneServerDeleteUserApi";
    private final String sn;
    private final String delUid;
    /**
     * Passed only to the device stage; the server request sends just sn and del_uid.
     */
    private final ArrayList<String> delUuidList;


    public OneServerDeleteUserApi(String sn, String delUid, ArrayList<String> delUuidList) {
        this.sn = sn;
        this.delUid = delUid;
        this.delUuidList = delUuidList;
    }
    /**
     * 删除用户：先从设备删除，再从服务器删除
     * */
    public void deleteUser(){
        // The device listener's onStart is empty, so OnDeleteUserListener.onStart is never called
        // by this class.
        new UserManageOneDeviceApi(LoginManage.getInstance().getLoginEliSt(),
                new UserManageOneDeviceApi.OnUserManageListener() {
                    @Override
                    public void onStart(String url) {

                    }

                    @Override
                    public void onSuccess(String url, String data) {
                        deleteServerUser();
                    }

                    @Override
                    public void onFailure(String url, int error, String msg) {
                        if (deleteUserListener != null){
                            deleteUserListener.onFailure(url, error, msg);
                        }
                    }
                }).delete(delUid, delUuidList);
    }

    /**
     * With isDeleteClient true, device success is reported as the final success and the server
     * stage is skipped. With false it behaves like deleteUser(). The flag is also passed to the
     * device delete call.
     */
    public void deleteUser(boolean isDeleteClient){
        new UserManageOneDeviceApi(LoginManage.getInstance().getLoginEliSt(),
                new UserManageOneDeviceApi.OnUserManageListener() {
                    @Override
                    public void onStart(String url) {

                    }

                    @Override
                    public void onSuccess(String url, String data) {
                        if (!isDeleteClient){
                            deleteServerUser();
                        }else{
                            if (deleteUserListener != null){
                                // The url reported here is the device request's url, not a server
                                // endpoint.
                                deleteUserListener.onSuccess(url);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String url, int error, String msg) {
                        if (deleteUserListener != null){
                            deleteUserListener.onFailure(url, error, msg);
                        }
                    }
                }).delete(delUid, delUuidList, isDeleteClient);
    }

    private void deleteServerUser(){
        // A local url rather than the inherited field, so the callbacks below always report the
        // server endpoint.
        String url = OneServerApi.ONE_SERVER_REMOVE_USER;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sn", sn);
        requestParams.put("del_uid", delUid);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.post(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener the reply is dropped. A missing error object throws and is
                // reported as a failure.
                if (deleteUserListener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result){
                            // The return stops the error branch from also reporting after success.
                            deleteUserListener.onSuccess(url);
                            return;
                        }
                        // Here result is false; the msg and code under error become the failure
                        // passed on.
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        deleteUserListener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        deleteUserListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (deleteUserListener != null){
                    // Transport failures keep HttpRequest's own error number and message.
                    deleteUserListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Read at each callback, so setting it after deleteUser starts still takes effect for replies
     * not yet delivered; null mutes every outcome.
     */
    private OnDeleteUserListener deleteUserListener;

    public void setDeleteUserListener(OnDeleteUserListener deleteUserListener) {
        this.deleteUserListener = deleteUserListener;
    }

    public interface OnDeleteUserListener{
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int error, String msg);
    }
}
