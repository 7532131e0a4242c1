/*
 * Starts app-wide helpers when the process starts and keeps a process-wide handle to the bound
 * OneSpaceService. onCreate stores the application context and this instance in static fields,
 * then binds the service, sets up languages, and initializes the storage, foreground, network and
 * HTTP helpers. The ServiceConnection fills the static service field once the bind completes
 * asynchronously. Other code reaches the service through getService, which returns null until that
 * connection arrives and restarts the whole app if a connection that once existed was lost.
 */
package com.lenovo.ssww.smartstorage;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;

import com.lenovo.ssww.smartstorage.db.EncryptedDataHolder;
import com.lenovo.ssww.smartstorage.model.networklistenner.NetworkListener;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.receiver.ForegroundObserver;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.ActivityCollector;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.multilanguage.MultiLanguages;
import com.lenovo.ssww.smartstorage.widget.multilanguage.OnLanguageListener;

import java.util.Locale;

public class MyApplication extends Application {
    private final static String TAG = "MyApplication";

    private static MyApplication INSTANCE;

    /**
     * Kept as a field so that the same object can later be handed to unbindService, which only
     * releases a connection it was bound with.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((OneSpaceService.ServiceBinder) iBinder).getService();
            mIsServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mService is deliberately left set, so getService can tell a lost connection (flag
            // false, service set) from one that never arrived (service null).
            mIsServiceBound = false;
        }
    };

    private static boolean mIsServiceBound;

    private static OneSpaceService mService;

    //上下文
    private static  Context context;


    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context has to be installed here, before onCreate runs, so that resources
        // loaded through the application use the locale MultiLanguages chose.
        super.attachBaseContext(MultiLanguages.attach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because static helpers such as HttpErrorNo read getAppContext when their
        // class loads, and reStartApp depends on it.
        context =getApplicationContext();
        INSTANCE = this;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // A builder with no detect calls yields a VM policy that checks nothing, replacing
        // whatever VM policy was in force.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        bindService();
        initMultiLanguage();
        EncryptedDataHolder.init(this);
        ForegroundObserver.init(this);

        NetworkListener.getInstance().init(this);

        EliNetHelper.getInstance().enableLog(Utils.isDebug());

    }

    /**
     * The flag guard makes repeated calls harmless; Android throws IllegalArgumentException when
     * asked to unbind a connection that is not registered.
     */
    public void unbindService() {
        if (mIsServiceBound) {
            unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unbindService();
    }

    private void bindService() {
        Intent service = new Intent(this, OneSpaceService.class);
        bindService(service, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * 初始化多語言
     */
    private void initMultiLanguage() {
        MultiLanguages.init(this);
        MultiLanguages.setOnLanguageListener(new OnLanguageListener() {
            @Override
            public void onAppLocaleChange(Locale oldLocale, Locale newLocale) {
            }

            @Override
            public void onSystemLocaleChange(Locale oldLocale, Locale newLocale) {
            }
        });
    }

    public static MyApplication getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the service only when it is bound and set. Before the first connection it returns
     * null; after a lost connection it restarts the app.
     */
    public static OneSpaceService getService() {
        if (mIsServiceBound && mService != null) {
            return mService;
        } else {
            // Reached when the flag is false but a service was stored, meaning
            // onServiceDisconnected ran after a real connection; the app is restarted rather than
            // rebound.
            if (mService != null) {
                reStartApp();
            }
            return null;
        }
    }

    /**
     * 应用重启
     */
    public static void reStartApp(){
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (null != intent) {
            // CLEAR_TOP closes activities above the launch activity if it is already in the task,
            // instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
        // Activities are finished and the process killed only after the launch request is sent, so
        // the new process starts from the launch activity with fresh static state.
        ActivityCollector.finishAll();
        //从进程管理器中杀掉当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    public static void exit() {
        ActivityCollector.finishAll();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static Context getAppContext() {
        return context;
    }
}
