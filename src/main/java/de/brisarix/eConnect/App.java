/*
 * Builds the app's shared services once per process and then holds state that many screens read
 * and write. onCreate sets up the maps renderer, registers a process lifecycle observer, ensures a
 * keystore key pair, installs a default font through ViewPump, opens two Room databases with
 * schema migrations, and creates a cloud API client without credentials, logging the user out if
 * that fails. Other code reaches the single instance through the static get(), which stays null
 * until onCreate has assigned it. The getters and setters cache server models and view models, and
 * setMyInfo also starts a background cleanup of local data tied to other users.
 */
package de.brisarix.eConnect;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.brisarix.eConnect.rest.RestRequestHelper;
import de.brisarix.eConnect.utils.BikeImageHelper;
import de.brisarix.eConnect.utils.KillswitchHelper;
import de.brisarix.eConnect.utils.LogoutHelper;
import de.brisarix.eConnect.utils.messages.MessagesHelper;
import de.brisarix.eConnect.utils.messages.db.ConstantMessages;
import de.brisarix.eConnect.utils.messages.db.MessageAppDatabase;
import de.brisarix.eConnect.utils.ridetracking.RunningRouteHandler;
import de.brisarix.eConnect.utils.ridetracking.db.AppDatabase;
import de.brisarix.eConnect.utils.ridetracking.db.ConstantRunningRoute;
import de.brisarix.eConnect.viewmodels.ActualICCIDViewModel;
import de.brisarix.eConnect.viewmodels.BaseActivityViewModel;
import de.brisarix.eConnect.viewmodels.LastRouteViewModel;
import de.brisarix.eConnect.viewmodels.ManRoutesViewModel;
import de.brisarix.eConnect.viewmodels.MyInfoViewModel;
import de.brisarix.eConnect.viewmodels.MyUserViewModel;
import de.quavobex.android.connectedbike.bikedatacloud.Auth;
import de.quavobex.android.connectedbike.bikedatacloud.BikeDataCloudApi;
import de.quavobex.android.connectedbike.bikedatacloud.models.AppAdjust;
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser;
import de.quavobex.android.connectedbike.bikedatacloud.models.Routes;
import de.quavobex.android.connectedbike.bikedatacloud.utils.KeystoreCryptoUtil;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.security.KeyStoreException;
import java.util.Date;

public class App extends Application implements OnMapsSdkInitializedCallback {
    /**
     * Assigned partway through onCreate, after the keystore and font setup, so a call to get()
     * made before that point returns null.
     */
    private static App app;
    /**
     * Static handles shared by every caller; each is assigned once per process in onCreate and
     * returned by the instance getters getAppDatabase and getMessageAppDatabase.
     */
    private static AppDatabase database;
    private static MessageAppDatabase databaseMessages;
    private boolean noInternetConntection;
    private String currentICCID;
    private ManRoute mManRoutes;
    private MyUser mMyUser;
    private MyInfo mMyInfo;
    private AppAdjust mAppAdjust;
    private BikeDataCloudApi bikeDataCloudApi;
    private MyInfoViewModel mMyInfoViewModel = null;
    private MyUserViewModel mMyUserViewModel = null;
    private ActualICCIDViewModel mActualICCIDViewModel = null;
    private LastRouteViewModel mLastRouteViewModel = null;
    private BaseActivityViewModel mBaseActivityViewModel = null;
    private Routes routes;
    private ManRoutesViewModel mManRoutesViewModel = null;
    /**
     * Starts true so the app counts as visible before the first lifecycle event arrives; only
     * LifeCycleListener changes it afterwards.
     */
    private boolean isVisible = true;
    private LifeCycleListener lifecycleListener;
    private KillswitchHelper mKillswitchHelper;
    /**
     * Time the last cleanup pass in setMyInfo started; null means no pass has run yet in this
     * process.
     */
    private Date lastOfflineCacheCheck;

    public App() {
        // Created in the constructor so the observer already exists when onCreate registers it
        // with ProcessLifecycleOwner.
        lifecycleListener = new LifeCycleListener();
    }

    /**
     * Inner class, so its callbacks write the enclosing App's isVisible; events come from the
     * whole process, not from a single activity.
     */
    class LifeCycleListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            isVisible = true;

            //When the app moves to the foreground, MyInfo is requested again.
            RestRequestHelper.Companion.requestMyInfo(null, null, null);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            isVisible = false;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Passing this as the callback routes the result to onMapsSdkInitialized, which ignores
        // it.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);

        updateKeystoreEntry();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/HelveticaNeueLTStd-Roman_1.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // From here on, App.get() returns this instance.
        app = this;

        // Room needs a registered migration for each version step it must cross when it opens an
        // older file; only the step from 1 to 2 is given here.
        database = Room.databaseBuilder(this,
                AppDatabase.class, ConstantRunningRoute.BRISARIX_MASTER_DB)
                .addMigrations(new Migration(1, 2) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        // NOT NULL columns must carry a DEFAULT for rows that already exist, so
                        // old routes get bikeLockStatus 1 and empty start coordinates.
                        database.execSQL("ALTER TABLE EntityRunningRoute ADD COLUMN Column_bikeLockStatus INTEGER NOT NULL DEFAULT 1");
                        database.execSQL("ALTER TABLE EntityRunningRoute ADD COLUMN Column_startLat TEXT NOT NULL DEFAULT ''");
                        database.execSQL("ALTER TABLE EntityRunningRoute ADD COLUMN Column_startLon TEXT NOT NULL DEFAULT ''");
                    }
                })
                .build();

        databaseMessages = Room.databaseBuilder(this,
                MessageAppDatabase.class, ConstantMessages.BRISARIX_MESSAGES_DB)
                .addMigrations(new Migration(2, 3) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        // No NOT NULL here, so existing messages get NULL in the new column.
                        database.execSQL("ALTER TABLE EntityMessages ADD COLUMN Column_messageOnlineNumber INTEGER");
                    }
                })
                .build();

        mKillswitchHelper = new KillswitchHelper();

        // Any failure while building the client logs the user out; exceptions other than
        // KeyStoreException are also sent to Crashlytics.
        try {
            resetBikeDataCloudApi();
        } catch (KeyStoreException e) {
            LogoutHelper.Companion.logout(null);
        } catch (Exception e) {
            LogoutHelper.Companion.logout(null);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static App get() {
        return app;
    }

    public KillswitchHelper getKillswitch() {
        return mKillswitchHelper;
    }

    public BikeDataCloudApi getBikeDataCloudApi() {
        return bikeDataCloudApi;
    }

    public void authorizeBikeDataCloudApi(String username, String password) {
        // Replaces the current client with one that carries the given credentials; code holding
        // the old instance keeps using it.
        bikeDataCloudApi = new BikeDataCloudApi("YOUR_APP_ID", new Auth(username, password), this);
    }

    public void resetBikeDataCloudApi() throws KeyStoreException {
        // Client with no Auth, used at startup.
        bikeDataCloudApi = new BikeDataCloudApi("YOUR_APP_ID", null, this);
    }

    /**
     * Errors are only recorded to Crashlytics, so startup continues even if the key pair cannot be
     * created.
     */
    private void updateKeystoreEntry() {
        KeystoreCryptoUtil keystoreCryptoUtil = new KeystoreCryptoUtil(this);
        try {
            keystoreCryptoUtil.createKeyPair(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setManRoutes(ManRoute manRoutes) {
        mManRoutes = manRoutes;
    }

    public ManRoute getManRoutes() {
        return mManRoutes;
    }

    public void setAppAdjust(AppAdjust appAdjust) {
        this.mAppAdjust = appAdjust;
    }

    public AppAdjust getAppAdjust() {
        return mAppAdjust;
    }

    public void setMyUser(MyUser myUser) {
        this.mMyUser = myUser;
    }

    public MyUser getMyUser() {
        return mMyUser;
    }

    /**
     * Always stores the value, null included, but starts the cleanup only for a non-null MyInfo.
     */
    public void setMyInfo(final MyInfo myInfo) {
        this.mMyInfo = myInfo;

        // Cleanup of data not owned by the current user, at most once per minute
        if (myInfo != null && (lastOfflineCacheCheck == null || new Date().getTime() - lastOfflineCacheCheck.getTime() > 60000)) {
            // The timestamp is set before the task is queued, so repeated calls in the same minute
            // do not queue more passes.
            lastOfflineCacheCheck = new Date();

            // Runs off the main thread; the task captures this myInfo, so a later setMyInfo call
            // does not change which user this pass keeps data for. Images, then routes, then
            // messages are pruned in turn.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BikeImageHelper.Companion.deleteUnused(App.get(), myInfo);
                    RunningRouteHandler.Companion.deleteNotOwnedRoutes(myInfo);
                    MessagesHelper.Companion.deleteAllNotOwnedMessages(myInfo);
                }
            });
        }
    }

    public MyInfo getMyInfo() {
        return mMyInfo;
    }

    public void setRoutes(Routes routes) {
        this.routes = routes;
    }

    public Routes getRoutes() {
        return routes;
    }

    public void setNoInternetConnection(boolean noInternet) {
        this.noInternetConntection = noInternet;
    }

    public boolean getNoInternetConnection() {
        return this.noInternetConntection;
    }

    public void setCurrentICCID(String iccid) {
        // A null argument is ignored and the earlier ICCID stays, so this setter cannot clear the
        // value.
        if (iccid != null) {
            this.currentICCID = iccid;
        }
    }

    public String getCurrentICCID() {
        return this.currentICCID;
    }

    /**
     * Required by OnMapsSdkInitializedCallback; the chosen renderer is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }

    public MyInfoViewModel getMyInfoViewModel() {
        return mMyInfoViewModel;
    }

    public MyUserViewModel getMyUserViewModel() {
        return mMyUserViewModel;
    }

    public ActualICCIDViewModel getActualICCIDViewModel() {
        return mActualICCIDViewModel;
    }

    public ManRoutesViewModel getManRoutesViewModel() {
        return mManRoutesViewModel;
    }

    public void setManRoutesViewModel(ManRoutesViewModel model) {
        mManRoutesViewModel = model;
    }

    public BaseActivityViewModel getBaseActivityViewModel() {
        return mBaseActivityViewModel;
    }

    public void setBaseActivityViewModel(BaseActivityViewModel model) {
        mBaseActivityViewModel = model;
    }

    public void setMyInfoViewModel(final MyInfoViewModel myInfoViewModel) {
        this.mMyInfoViewModel = myInfoViewModel;
    }

    public void setMyUserViewModel(final MyUserViewModel myUserViewModel) {
        this.mMyUserViewModel = myUserViewModel;
    }

    public void setActualICCIDViewModel(final ActualICCIDViewModel actualICCIDViewModel) {
        this.mActualICCIDViewModel = actualICCIDViewModel;
    }

    public void setLastRouteViewModel(final LastRouteViewModel lastRouteViewModel) {
        this.mLastRouteViewModel = lastRouteViewModel;
    }

    public LastRouteViewModel getLastRouteViewModel() {
        return mLastRouteViewModel;
    }

    public AppDatabase getAppDatabase() {
        return database;
    }

    public MessageAppDatabase getMessageAppDatabase() {
        return databaseMessages;
    }

    /**
     * Reflects the last ON_START or ON_STOP event delivered to LifeCycleListener, or true if none
     * has arrived.
     */
    public boolean getIsVisible() {
        return this.isVisible;
    }
}
