/*
 * Application subclass that sets up process-wide state once in onCreate: push notifications, the
 * image loader and its shared display options, the auto-download image preference, and the saved
 * login. Login and board data sit in static fields, so static helpers such as isLogin can read
 * them without a context. The login is kept as one serialized object in a private file, written on
 * every setLoginInfo and read back at the next start. The auto-download flag is mirrored in three
 * places, the instance field, a static flag on DisplayImageOptions and shared preferences, and
 * setAutoDownloadImage updates all three together.
 */
package com.obdatia.cdfaner;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.vo.square.Board;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CDFanerApplication extends Application {

    private static final String TAG = "CDFanerApplication";
    public static final boolean DEBUG = false;
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Held only in memory and null until setBoardList is called; it is not written to disk.
     */
    private static ArrayList<Board> boardList;
    /**
     * Non-null means logged in; restored in onCreate and written through saveLoginInfo.
     */
    private static CDFanerVO<LoginVariables> loginInfo;

    /**
     * Sizes are in bytes: 30 MiB here, which is 31,457,280, and 200 MiB for the disc cache below.
     */
    private static final int MEMORY_CACHE_SIZE = 1024 * 1024 * 30;
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 200;
    private static DisplayImageOptions options;

    private static final String LOGIN_USER = "login_user";
    public static final String AUTO_DOWNLOAD_IMG = "auto_download_img";

    /**
     * Default used until onCreate reads the stored preference.
     */
    private boolean autoDownloadImage = true;

    public static ArrayList<Board> getBoardList() {
        return boardList;
    }

    public static void setBoardList(ArrayList<Board> boardList) {
        CDFanerApplication.boardList = boardList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Push setup also catches Error, so a failure here is logged and the rest of onCreate
        // still runs.
        try {
            JPushInterface.init(CDFanerApplication.this);

            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(CDFanerApplication.this);
            builder.notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS; // 设置为震动、呼吸灯闪烁
            builder.statusBarDrawable = R.drawable.ic_launcher;
            // The builder is registered under id 1, the id by which the push library selects this
            // notification style.
            JPushInterface.setPushNotificationBuilder(1, builder);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Error e) {
            Log.e(TAG, e.getMessage(), e);
        }

        initImageLoader(CDFanerApplication.this);

        // The same string names both the preferences file and the key; a missing value reads as
        // true.
        SharedPreferences sharedPreferences = this.getSharedPreferences(AUTO_DOWNLOAD_IMG, Context.MODE_PRIVATE);
        autoDownloadImage = sharedPreferences.getBoolean(AUTO_DOWNLOAD_IMG, true);
        // Built once and handed out by getImageOptions, which returns null before onCreate reaches
        // this point; every placeholder case shows bg_imageloader.
        options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).resetViewBeforeLoading()
                .showImageForEmptyUri(R.drawable.bg_imageloader).imageForEmptyUriScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bg_imageloader)
                .stubImageScaleType(ImageScaleType.EXACTLY).showImageOnFail(R.drawable.bg_imageloader).imageOnFailScaleType(ImageScaleType.EXACTLY).canDownLoad(false).build();
        // These are static flags on the library class, so they apply to every image load; the
        // Wi-Fi state is sampled only once, at startup.
        DisplayImageOptions.isWifi = Utils.checkWifi(this);
        DisplayImageOptions.autoDownloadImage = autoDownloadImage;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // On first run the file does not exist; the exception is logged and loginInfo stays
            // null.
            fis = openFileInput(LOGIN_USER);
            ois = new ObjectInputStream(fis);
            // After a logout the file holds a plain Object, so this cast throws, the exception is
            // logged, and loginInfo stays null, meaning not logged in.
            loginInfo = (CDFanerVO<LoginVariables>) ois.readObject();
            if (DEBUG) {
                Log.i(TAG, loginInfo == null ? "loginInfo is null" : (loginInfo.toString()));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Each stream is closed on its own and close errors are ignored, so one failing close
            // does not skip the other.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public CDFanerVO<LoginVariables> getLoginInfo() {
        return loginInfo;
    }

    /**
     * 设置当前登录用户信息,有信息登录，无信息退出登录
     * 
     * @param aLoginInfo
     */
    public void setLoginInfo(CDFanerVO<LoginVariables> aLoginInfo) {

        // 保存当前登录用户信息
        loginInfo = aLoginInfo;
        // Persists at once, so the login state survives a restart; a null argument means log out.
        saveLoginInfo();
    }

    public void logout() {
        // 移除用户登录cookie
        HttpRequest.removeCookie();

        setLoginInfo(null);
    }

    private void saveLoginInfo() {

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = openFileOutput(LOGIN_USER, MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // For null a plain Object is written, which the cast in onCreate rejects, leaving the
            // next start logged out.
            oos.writeObject(loginInfo == null ? new Object() : loginInfo);
        } catch (Exception e) {
            // A write failure is only printed; the in-memory loginInfo is already set regardless.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 状态是否登录？
     * 
     * @return
     */
    public static boolean isLogin() {
        return loginInfo != null;
    }

    public static DisplayImageOptions getImageOptions() {
        return options;
    }

    public static void initImageLoader(Context context) {
        // Loader threads run at priority 3, two below normal; LIFO order serves the most recent
        // requests first; disc cache files are named by MD5 hash.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).discCacheSize(MAX_CACHE_SIZE).memoryCacheSize(MEMORY_CACHE_SIZE)
                .enableLogging().build();
        // The ImageLoader singleton must be initialized before any image is displayed, which is
        // why onCreate calls this early.
        ImageLoader.getInstance().init(config);
    }

    public boolean isAutoDownloadImage() {
        return autoDownloadImage;
    }

    public void setAutoDownloadImage(boolean autoDownloadImage) {
        this.autoDownloadImage = autoDownloadImage;
        // The static library flag is updated along with the field, so new loads honor the choice
        // without a restart.
        DisplayImageOptions.autoDownloadImage = autoDownloadImage;
        SharedPreferences sharedPreferences = getSharedPreferences(AUTO_DOWNLOAD_IMG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AUTO_DOWNLOAD_IMG, autoDownloadImage);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

}
