/*
 * Runs the main dashboard screen. On creation it puts activity-scoped view models into the App
 * singleton, observes the user and the selected ICCID, registers a connectivity receiver, and sets
 * up the drawer and buttons. It then starts timers that re-request info every 15 s and the user
 * every 3 min while getVisibleToUser returns true. REST results come back through the
 * RestRequestHelperListener callbacks. requestMyUserDone posts the cached user to its view model,
 * whose observer runs updateUser. requestMyInfoDone updates the third row and may pick a new ICCID
 * through updateView, whose observer then calls requesting again; the current ICCID, MyInfo and
 * MyUser all live in App.get().
 */
package de.brisarix.eConnect.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import de.brisarix.eConnect.App;
import de.brisarix.eConnect.R;
import de.brisarix.eConnect.activities.messsages.EmergencyCallActivity;
import de.brisarix.eConnect.rest.RestRequestHelper;
import de.brisarix.eConnect.rest.RestRequestHelperListener;
import de.brisarix.eConnect.utils.LogoutHelper;
import de.brisarix.eConnect.utils.broadcastreceiver.NetworkChangeReceiver;
import de.brisarix.eConnect.utils.messages.BrisarixFirebaseMessagingService;
import de.brisarix.eConnect.utils.messages.MessagesHelper;
import de.brisarix.eConnect.utils.messages.db.EntityMessages;
import de.brisarix.eConnect.viewmodels.ActualICCIDViewModel;
import de.brisarix.eConnect.viewmodels.LastRouteViewModel;
import de.brisarix.eConnect.viewmodels.ManRoutesViewModel;
import de.brisarix.eConnect.viewmodels.MyInfoViewModel;
import de.brisarix.eConnect.viewmodels.MyUserViewModel;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser;
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events;
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.General;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Legal;
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardActivity extends BaseActivity implements RestRequestHelperListener {

    public static final int DASHBOARD_ACTIVITY_BACK = 1002;
    public static final String DASHBOARD_ACTIVITY_BACK_PRESSED_VALUE = "DASHBOARD_ACTIVITY_BACK_PRESSED_VALUE";

    /**
     * Intent extras read in onCreate: when the start flag is true, the message number is forwarded
     * to the messages screen, defaulting to -1 when it is absent.
     */
    public static final String DASHBOARD_START_MESSAGES= "DASHBOARD_START_MESSAGES";
    public static final String DASHBOARD_MESSAGE_NUMBER = "DASHBOARD_MESSAGE_NUMBER";
    public static final String DASHBOARD_MESSAGE_TYPE = "DASHBOARD_MESSAGE_TYPE";

    private static final String TAG = DashboardActivity.class.getName();
    private DrawerLayout mDrawerLayout;
    private Timer myInfoExtraRequestingTimer = new Timer();
    /**
     * True only between onResume and onPause; read by updateView and by the emergency timer thread
     * to decide whether to open another screen.
     */
    private boolean dashboardViewIsActive = false;
    /**
     * The short timer re-requests info and the long one the user; the emergency timer is replaced
     * on every user update, and onDestroy cancels all of them.
     */
    private Timer mUpdateTimerShort;
    private Timer mUpdateTimerLong;
    private Timer mEmergencyTimer;
    /**
     * Registered in onCreate and unregistered in onDestroy, so one receiver instance belongs to
     * each dashboard.
     */
    private final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view models are scoped to this activity but stored in App so other code can reach
        // them; the user view model is created only when App holds none, so an existing one keeps
        // its current value.
        App.get().setMyInfoViewModel(ViewModelProviders.of(this).get(MyInfoViewModel.class));
        App.get().setActualICCIDViewModel(ViewModelProviders.of(this).get(ActualICCIDViewModel.class));
        App.get().setLastRouteViewModel(ViewModelProviders.of(this).get(LastRouteViewModel.class));
        App.get().setManRoutesViewModel(ViewModelProviders.of(this).get(ManRoutesViewModel.class));
        if (App.get().getMyUserViewModel() == null) {
            App.get().setMyUserViewModel(ViewModelProviders.of(this).get(MyUserViewModel.class));
         }

        // Every new user value, including those posted by requestMyUserDone, reruns updateUser.
        App.get().getMyUserViewModel().getCurrentMyUser().observe(this, user -> updateUser(user));

        App.get().getActualICCIDViewModel().getActualIccid().observe(DashboardActivity.this, actualIccid -> {
            // initial is true before any ICCID is chosen. A first ICCID is requested at once; a
            // later change is requested only when getVisibleToUser returns true. An equal value
            // does nothing, so reposting the same ICCID does not start another request.
            boolean initial = App.get().getCurrentICCID() == null;
            if (initial || !App.get().getCurrentICCID().equals(actualIccid)) {
                App.get().setCurrentICCID(actualIccid);

                if (initial) {
                    this.requesting();
                }
                else {
                    if (getVisibleToUser())
                        this.requesting();
                }
            }
        });


        // Must come before the findViewById calls below, which would otherwise find no views.
        setContentView(R.layout.activity_dashboard);
        /*
         * Register broadcast receiver to check network connectivity state
         */
        registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Sends the device language when no user is cached or the stored one differs, e.g. device
        // "de" against a stored "en". The short-circuit keeps getMy_User() from being read on a
        // null user. The sent user has only General filled, with just its language set.
        if(App.get().getMyUser() == null || !Locale.getDefault().getLanguage().equals(App.get().getMyUser().getMy_User().getGeneral().getUser_Language())) {
            MyUser languageUser = new MyUser(new My_User(null, null, null, new General(), null, null, null));
            languageUser.getMy_User().getGeneral().setUser_Language(Locale.getDefault().getLanguage());
            RestRequestHelper.Companion.putMyUser(languageUser, null);
        }
        // Asks for info without an ICCID; the result arrives in requestMyInfoDone.
        RestRequestHelper.Companion.requestMyInfo(this,null,null);
        
              mDrawerLayout = findViewById(R.id.activity_dashboard_drawer_layout);

        NavigationView navigationView = findViewById(R.id.activity_dashboard_nav_view);
        // Selecting an item only marks it checked and closes the drawer; no screen is opened from
        // here.
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    menuItem.setChecked(true);
                    mDrawerLayout.closeDrawers();
                    return true;
                });


        ImageView myBrisarixBtn = findViewById(R.id.activity_dashboard_my_brisarix_btn);
        // Clicks do nothing until an ICCID is known.
        myBrisarixBtn.setOnClickListener(v -> {
                if (App.get().getCurrentICCID() != null) {
                    Intent myBikeActivity = new Intent(DashboardActivity.this, MyBrisarixActivity.class);
                    startActivityForResult(myBikeActivity, 0);
                }
        });

        RelativeLayout activity_dashboard_layout = findViewById(R.id.activity_dashboard_layout);
        ImageView openMenuBtn = findViewById(R.id.activity_dashboard_open_menu);
        openMenuBtn.setOnClickListener(v -> {
            mDrawerLayout.openDrawer(Gravity.START);
            mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    // Shifts the main layout by the opened part of the drawer's width, e.g. a 300
                    // px drawer at slideOffset 0.5 moves it 150 px.
                    float moveFactor = (drawerView.getWidth() * slideOffset);
                    activity_dashboard_layout.setTranslationX(moveFactor);
                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        });

        Button logoutBtn = findViewById(R.id.activity_dashboard_logout_btn);
        logoutBtn.setOnClickListener(v -> {
            // The progress view is shown and the drawer closed before the logout starts.
            findViewById(R.id.activity_dashboard_progress).setVisibility(View.VISIBLE);
            mDrawerLayout.closeDrawers();
            LogoutHelper.Companion.logout(DashboardActivity.this);
        });

        Button myAccountBtn = findViewById(R.id.activity_dashboard_my_account_btn);
        myAccountBtn.setOnClickListener(v -> {
            Intent myProfileActivity = new Intent(DashboardActivity.this, MyProfileActivity.class);
            startActivity(myProfileActivity);
        });

        Button messagesBtn = findViewById(R.id.activity_dashboard_messages_btn);
        messagesBtn.setOnClickListener(v -> {
            Intent messagesActivity = new Intent(DashboardActivity.this, MessagesActivity.class);
            startActivity(messagesActivity);
        });

        Button settingsBtn = findViewById(R.id.activity_dashboard_settings_btn);
        settingsBtn.setOnClickListener(v -> {
            Intent settingsActivity = new Intent(DashboardActivity.this, SettingsOverviewActivity.class);
            startActivity(settingsActivity);
        });

        Button statisticsBtn = findViewById(R.id.activity_dashboard_statistics_btn);
        statisticsBtn.setOnClickListener(v -> {
            Intent statisticsIntent = new Intent(DashboardActivity.this, StatisticsActivity.class);
            startActivity(statisticsIntent);
        });

        if(getIntent().getBooleanExtra(DASHBOARD_START_MESSAGES,false)) {
            Intent i = new Intent(DashboardActivity.this, MessagesActivity.class);
            i.putExtra(DASHBOARD_MESSAGE_NUMBER, getIntent().getIntExtra(DASHBOARD_MESSAGE_NUMBER,-1));
                startActivity(i);
            }

        // First run after 15 s, then every 15 s. TimerTask runs on the timer's own thread, so the
        // visibility check happens there and the request is posted to the UI thread.
        mUpdateTimerShort = new Timer();
        mUpdateTimerShort.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getVisibleToUser())
                    runOnUiThread(() -> requesting());
            }
        },15 * 1000, 15 * 1000);

        // 3 * 60 * 1000 = 180 000 ms, so the first run is after 3 minutes; the result reaches
        // requestMyUserDone and from there the user observer.
        mUpdateTimerLong = new Timer();
        mUpdateTimerLong.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getVisibleToUser()) {
                    runOnUiThread(() -> RestRequestHelper.Companion.requestMyUser(DashboardActivity.this));
                }
            }
        }, 3 * 60 * 1000 , 3 * 60 * 1000);
    }

    /**
     * Runs for each new user value. A background task refreshes the SOS message, shows the badges
     * when any message is still active, and restarts the emergency check. On the calling thread it
     * opens the terms and privacy screens when their flags are 0, requests the Bluetooth connect
     * permission if it is missing, and hands the push token to the messaging service.
     */
    private void updateUser(MyUser user) {
        // Both badge views are looked up here, before the background task that captures them.
        ImageView burgerTxt = findViewById(R.id.activity_dashboard_message_number_burger_txt);
        ImageView menuTxt = findViewById(R.id.activity_dashboard_message_number_menu_txt);

        AsyncTask.execute(() -> {

            MessagesHelper.Companion.refreshSosMessage(DashboardActivity.this);

            List<EntityMessages> messages = MessagesHelper.Companion.getAllMessages();
            boolean hasActive = false;
            // A message counts as active when its quit date is null or empty, and the loop stops
            // at the first such one; quit dates "x" then "" give true at the second.
            for (EntityMessages m : messages) {
                if (m.getQuitDate() == null || m.getQuitDate().equals("")) {
                    hasActive = true;
                    break;
                }
            }

            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned hasActive.
            boolean finalHasActive = hasActive;
            // View changes must run on the UI thread, not on the AsyncTask thread.
            runOnUiThread(() -> {
                if (finalHasActive) {
                    burgerTxt.setVisibility(View.VISIBLE);
                    menuTxt.setVisibility(View.VISIBLE);
                }
                else {
                    burgerTxt.setVisibility(View.GONE);
                    menuTxt.setVisibility(View.GONE);
                }
            });

            // After 1 s and then every second, checks for an unquit emergency event. The call
            // screen opens only while the dashboard is resumed. Each user update replaces the
            // check of the one before.
            if (mEmergencyTimer != null) mEmergencyTimer.cancel();
            mEmergencyTimer = new Timer();
            mEmergencyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Events event = MessagesHelper.Companion.getEmergencyMessages();
                    // A null Quit_Date marks the emergency as not yet quit; its creation date and
                    // text go to the call screen under the keys that screen defines.
                    if (event != null && event.getQuit_Date() == null && dashboardViewIsActive) {
                        Intent emergencyCall = new Intent(DashboardActivity.this, EmergencyCallActivity.class);
                        emergencyCall.putExtra(EmergencyCallActivity.Companion.getCREATION_DATE(), event.getCreate_Date());
                        emergencyCall.putExtra(EmergencyCallActivity.Companion.getMESSAGE_TEXT(), event.getText());
                        startActivity(emergencyCall);
                    }
                }
            }, 1000, 1000);

        });


        // Both the user and its inner record are checked for null before the legal flags are read;
        // when both flags are 0, both screens are started, privacy last.
        if (user != null && user.getMy_User() != null) {
            Legal legal = user.getMy_User().getLegal();
            if (legal != null) {
                if (legal.getDisclaimer() == 0) {
                    Intent termsActivity = new Intent(DashboardActivity.this, TermsAndConditionsActivity.class);
                    startActivity(termsActivity);
                }
    
                if (legal.getPrivacy_Policy() == 0) {
                    Intent privacyActivity = new Intent(DashboardActivity.this, PrivacyActivity.class);
                    startActivity(privacyActivity);
                }

            }
        }
        
        // Asked with request code 1 whenever the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Request permission from the user
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        // The push token is fetched whether or not that permission is granted.
        FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On success the token is passed to refreshTokenIfNecessary; on
                            // failure it is only logged.
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                Log.d("FCM", "FCM token received");
                                BrisarixFirebaseMessagingService.Companion.refreshTokenIfNecessary(token);
    
                            } else {
                                Log.e("FCM", "Unable to get FCM token");
                            }
                        }
                    });
        
    }

    /**
     * With no devices (null info, null map or empty map) and the dashboard resumed, it opens
     * AddNewBikeActivity and returns. Otherwise, when the map has entries but lacks the current
     * ICCID, or no ICCID is set, it takes the map's first key, stores it in App and posts it to
     * the ICCID view model. That view model's observer then requests info for it. With keys {A, B}
     * and current C, the first key in the map's iteration order is chosen.
     */
    private void updateView(final MyInfo myInfo) {
        if (dashboardViewIsActive && (myInfo == null || myInfo.getMy_Info() == null || myInfo.getMy_Info().size() == 0)) {
            Intent startIntent = new Intent(DashboardActivity.this, AddNewBikeActivity.class);
            startActivity(startIntent);
            return;
        }

        if ((myInfo != null && myInfo.getMy_Info() != null && myInfo.getMy_Info().size() > 0)
                && !myInfo.getMy_Info().containsKey(App.get().getCurrentICCID())
                || (App.get().getCurrentICCID() == null && myInfo != null && myInfo.getMy_Info() != null && myInfo.getMy_Info().size() > 0)) {
            App.get().setCurrentICCID(myInfo.getMy_Info().keySet().iterator().next());
            App.get().getActualICCIDViewModel().getActualIccid().postValue(App.get().getCurrentICCID());
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Set after super so the flag is true only while the screen is resumed.
        this.dashboardViewIsActive = true;
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Cleared on pause so neither the emergency check nor updateView opens a screen over
        // another activity.
        this.dashboardViewIsActive = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The timers and the receiver would otherwise outlive this dashboard.
        mUpdateTimerShort.cancel();
        mUpdateTimerLong.cancel();
        if (mEmergencyTimer != null) mEmergencyTimer.cancel();
        myInfoExtraRequestingTimer.cancel();
        unregisterReceiver(mNetworkChangeReceiver);
        App.get().getBikeDataCloudApi().shutdown();
    }

    /**
     * Requests info for the current ICCID; without one it calls updateView(null), which opens the
     * add-bike screen when the dashboard is resumed.
     */
    public void requesting() {
        if(App.get().getCurrentICCID()!=null)
            RestRequestHelper.Companion.requestMyInfo(this,App.get().getCurrentICCID(), null);
        else
            updateView(null);
    }

    @Override
    public void requestMyUserDone() {
        // Posts the user cached in App rather than a parameter; postValue hands it to the main
        // thread, where the observer runs updateUser.
        App.get().getMyUserViewModel().getCurrentMyUser().postValue(App.get().getMyUser());
    }

    /**
     * A failed user request changes nothing; the long timer asks again on its next run.
     */
    @Override
    public void requestMyUserFail() {

    }

    /**
     * Events, routes, keys and push-token callbacks have no effect on this screen.
     */
    @Override
    public void requestMyEventsDone(MyEvents myEvents) {

    }

    @Override
    public void requestMyEventsFail() {

    }

    @Override
    public void requestMyEventsPutDone() {

    }

    @Override
    public void requestMyEventsPutFail() {

    }

    @Override
    public void requestMyInfoDone(MyInfo myInfo) {
        // The third row is shown only when the info has an entry for the current ICCID whose CAN
        // part is present with valid equal to 1. Any other case hides it, and a null argument
        // leaves it as it was.
        LinearLayout row3Fragment = findViewById(R.id.activity_dashboard_row_3_fragment);
        if(myInfo!=null) {
            if(App.get().getCurrentICCID()!=null && myInfo.getMy_Info() != null && myInfo.getMy_Info().containsKey(App.get().getCurrentICCID()))
            {
                My_Info mi = myInfo.getMy_Info().get(App.get().getCurrentICCID());
                if(mi != null && mi.getCAN()!=null && mi.getCAN().getValid() == 1)
                    row3Fragment.setVisibility(View.VISIBLE);
                else
                    row3Fragment.setVisibility(View.GONE);
            }
            else
                row3Fragment.setVisibility(View.GONE);
        }

        // updateView and the view model read the info cached in App, not the argument passed in.
        updateView(App.get().getMyInfo());

        if (App.get().getMyInfoViewModel()!=null) {
            App.get().getMyInfoViewModel().getCurrentMyInfo().postValue(App.get().getMyInfo());
        }
    }

    /**
     * A failed info request changes nothing; the short timer asks again after 15 s if
     * getVisibleToUser returns true.
     */
    @Override
    public void requestMyInfoFailed() {

    }

    @Override
    public void requestMyFreeRoutesDone(MyFreeRoutes myFreeRoutes) {

    }

    @Override
    public void requestMyFreeRoutesFail() {

    }

    @Override
    public void requestRoutesDone() {

    }

    @Override
    public void requestRoutesFailed() {

    }

    @Override
    public void requestPutKeyDone() {

    }

    @Override
    public void requestPutKeyFail() {

    }

    @Override
    public void requestManRoutesDone() {

    }

    @Override
    public void requestManRoutesFailed() {

    }

    @Override
    public void requestPusTokenDone() {

    }
}
