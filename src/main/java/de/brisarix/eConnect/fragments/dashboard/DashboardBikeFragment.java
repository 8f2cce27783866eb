/*
 * Renders the dashboard for the currently selected bike and lets the user switch between bikes.
 * Bike data comes from a MyInfo map keyed by ICCID. The fragment observes it, and each update runs
 * myInfoChanged, which rebuilds the view pager and fills the lock, battery, range, assistance
 * level and last-update views. Bikes are ordered by name in getSortedContract, and pager
 * positions, the selection sheet and the position lookups all follow that order. Arrow buttons,
 * swipes and the sheet all go through updateICCIDLogic, which stores the chosen ICCID in shared
 * preferences and posts it to the actual-ICCID view model. After each render, myUserChanged
 * restores the last shown bike from preferences.
 */
package de.brisarix.eConnect.fragments.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import de.brisarix.eConnect.App;
import de.brisarix.eConnect.R;
import de.brisarix.eConnect.activities.LetsGoActivity;
import de.brisarix.eConnect.fragments.BikeImageViewFragment;
import de.brisarix.eConnect.fragments.dashboard.dialogs.SelectBikeSheet;
import de.brisarix.eConnect.fragments.tripdetail.TripDetailsSupportFragment;
import de.brisarix.eConnect.utils.BikeSelectionDialog;
import de.brisarix.eConnect.utils.DateHelper;
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo;
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DashboardBikeFragment extends Fragment implements BikeSelectionDialog.BikeSelectionDialogCallback {

    /**
     * Key in the "CONNECTED_BIKE_PREFS" preferences that holds the ICCID of the last shown bike;
     * it is written by updateICCIDLogic and myUserChanged.
     */
    public static final String PREF_LAST_SHOWN_BIKE = "PREF_LAST_SHOWN_BIKE";
    private static final String TAG = DashboardBikeFragment.class.getName();
    /**
     * Assigned in onActivityCreated; myUserChanged and updateICCIDLogic dereference it, so they
     * must not run before that point.
     */
    private SharedPreferences sharedPreferences = null;

    private TextView fragment_dashboard_distance_label = null;
    private ImageView fragment_dashboard_image = null;
    /**
     * Page count reported by the pager adapter. It starts at 1, so one page is shown before any
     * bike data has been counted, and myInfoChanged updates it when the number of bikes changes.
     */
    private int lastCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard_bike, container, false);

        this.fragment_dashboard_distance_label = rootView.findViewById(R.id.fragment_dashboard_distance_label);

        this.fragment_dashboard_image = rootView.findViewById(R.id.fragment_dashboard_image);

        return rootView;
    }

    @Override
    public void selectedBike(String iccid) {
        // The sheet reports an ICCID; it is converted to its name-sorted index so the switch
        // follows the same path as a pager move.
        updateICCIDLogic(getPositionOfCurrentKey(iccid));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Make the bike area square, using the full display width
        DisplayManager dm = (DisplayManager) getActivity().getSystemService(Context.DISPLAY_SERVICE);
        // The first display returned is taken as the one the dashboard is shown on.
        Display primaryDisplay = dm.getDisplays()[0];

        DisplayMetrics displayMetrics = new DisplayMetrics();
        primaryDisplay.getRealMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        RelativeLayout bikeLayout = getActivity().findViewById(R.id.activity_dashboard_bike_fragment);
        ViewGroup.LayoutParams params = bikeLayout.getLayoutParams();

        // Height and width are both set to the full display width, which makes the area square;
        // the params object is changed in place.
        params.height = width;
        params.width = width;

        this.sharedPreferences = getActivity().getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE);

        // The fragment is the lifecycle owner, so each new MyInfo value re-renders the dashboard
        // while the fragment is active.
        App.get().getMyInfoViewModel().getCurrentMyInfo().observe(this, this::myInfoChanged);

        // Without a user, the method returns before the first render and before the name button
        // gets its click listener.
        if (App.get().getMyUser() == null) {
            return;
        }

        myInfoChanged(App.get().getMyInfo());

        // Setup the dialog
        Button fragment_dashboard_bike_name_btn = getActivity().findViewById(R.id.fragment_dashboard_bike_name_btn);
        fragment_dashboard_bike_name_btn.setOnClickListener(view -> {
            // The list follows getSortedContract, so the sheet shows bikes in the same name order
            // as the pager, and the pick comes back through selectedBike.
            List<BikeSelectionDialog.BikeSelectionStructure> listBikeStructure = new ArrayList();
            List<DashboardBikeFragment.ContractList> contractList = getSortedContract();

            if (contractList != null) {
                for (DashboardBikeFragment.ContractList contract : contractList) {
                    listBikeStructure.add(new BikeSelectionDialog.BikeSelectionStructure(contract.iccid, contract.name));
                }
            }

            // The sheet is added through the child fragment manager with no container and an empty
            // tag.
            SelectBikeSheet newFragment = new SelectBikeSheet(this, listBikeStructure);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.add(newFragment, "");
            fragmentTransaction.commit();
        });
    }

    /**
     * Restores or seeds the current bike. If the stored ICCID is still a key of the map, it is
     * posted again. If it is stored but missing from the map, nothing is posted and the stored
     * value stays. If nothing is stored, the first key is saved and posted.
     */
    private void myUserChanged() {
        String lastIccid = null;
        if (App.get().getMyInfo() != null) {
            Map<String, My_Info> map = App.get().getMyInfo().getMy_Info();
            if (map != null) {
                lastIccid = sharedPreferences.getString(PREF_LAST_SHOWN_BIKE, null);

                if (lastIccid != null) {
                    // check if iccid is available
                    for (String key : map.keySet()) {
                        if (key.equals(lastIccid)) {
                            App.get().getActualICCIDViewModel().getActualIccid().postValue(lastIccid);
                            return;
                        }
                    }
                } else if (map.keySet().size() > 0) {
                    // This is the first key in the map's iteration order, not the first bike in
                    // name order, so it need not be pager position 0.
                    String newestIccid = map.keySet().iterator().next();

                    // iccid hasn't been set in sharedPreferences
                    sharedPreferences.edit().putString(PREF_LAST_SHOWN_BIKE, newestIccid).apply();
                    App.get().getActualICCIDViewModel().getActualIccid().postValue(newestIccid);
                }
            }
        }
    }

    /**
     * Re-renders every dashboard view for the current ICCID. Views are looked up from the activity
     * on each call, and all click and page listeners are replaced each time.
     */
    private void myInfoChanged(MyInfo myInfo) {

        ImageView fragment_dashboard_lock_image;
        Button fragment_dashboard_bike_before_btn;
        Button fragment_dashboard_bike_next_btn;
        Button fragment_dashboard_bike_name_btn;
        Button fragment_dashboard_bike_lets_go;
        TextView fragment_dashboard_last_actualisation_txt;
        TextView fragment_dashboard_lock_txt;
        TextView fragment_dashboard_battery_percent_val;
        TextView fragment_dashboard_distance_value;


        fragment_dashboard_lock_image = getActivity().findViewById(R.id.fragment_dashboard_lock_image);
        fragment_dashboard_bike_before_btn = getActivity().findViewById(R.id.fragment_dashboard_bike_before_btn);
        fragment_dashboard_bike_next_btn = getActivity().findViewById(R.id.fragment_dashboard_bike_next_btn);
        fragment_dashboard_bike_name_btn = getActivity().findViewById(R.id.fragment_dashboard_bike_name_btn);
        fragment_dashboard_bike_lets_go = getActivity().findViewById(R.id.fragment_dashboard_bike_lets_go);
        fragment_dashboard_last_actualisation_txt = getActivity().findViewById(R.id.fragment_dashboard_last_actualisation_txt);
        fragment_dashboard_lock_txt = getActivity().findViewById(R.id.fragment_dashboard_lock_txt);
        fragment_dashboard_battery_percent_val = getActivity().findViewById(R.id.fragment_dashboard_battery_percent_val);
        ViewPager fragment_dashboard_bike_view_pager = getActivity().findViewById(R.id.fragment_dashboard_bike_view_pager);
        fragment_dashboard_distance_value = getActivity().findViewById(R.id.fragment_dashboard_distance_value);

        FrameLayout fragment_dashboard_bike_bottom_line_elem_1 = getActivity().findViewById(R.id.fragment_dashboard_bike_bottom_line_elem_1);
        FrameLayout fragment_dashboard_bike_bottom_line_elem_2 = getActivity().findViewById(R.id.fragment_dashboard_bike_bottom_line_elem_2);

        // This only runs when the pager already has an adapter, so on the first call lastCount
        // keeps its value until a later update.
        if (App.get().getMyInfo() != null)
            if (lastCount != App.get().getMyInfo().getMy_Info().size())
                if (fragment_dashboard_bike_view_pager.getAdapter() != null) {
                    lastCount = App.get().getMyInfo().getMy_Info().size();
                    fragment_dashboard_bike_view_pager.getAdapter().notifyDataSetChanged();
                }

        // A fresh adapter is set on every call; every page is a new BikeImageViewFragment whatever
        // the position, and the page count is lastCount.
        fragment_dashboard_bike_view_pager.setAdapter(new FragmentStatePagerAdapter(
                getChildFragmentManager()) {
            @Override
            public Fragment getItem(int pos) {
                return new BikeImageViewFragment().setActivity(getActivity());
            }

            @Override
            public int getCount() {
                return lastCount;
            }
        });

        if (myInfo != null && myInfo.getMy_Info() != null) {
            // Status views are filled only when the current ICCID is a key of the map; otherwise
            // only the arrow visibility below is updated.
            if (myInfo.getMy_Info().get(App.get().getCurrentICCID()) != null) {
                if (myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getValid() == 1) {
                    fragment_dashboard_bike_bottom_line_elem_1.setVisibility(View.VISIBLE);
                    fragment_dashboard_bike_bottom_line_elem_2.setVisibility(View.VISIBLE);
                } else {
                    fragment_dashboard_bike_bottom_line_elem_1.setVisibility(View.GONE);
                    fragment_dashboard_bike_bottom_line_elem_2.setVisibility(View.GONE);
                }

                // Text mapping: 0 is inactive, 1 is active, anything else is automatic. The icon
                // is active for 1 and 2. Example: status 2 shows "automatic" with the active icon,
                // while status 3 shows "automatic" with the inactive icon.
                int status = myInfo.getMy_Info().get(App.get().getCurrentICCID()).getBIKE().getBikeManualLocked();
                switch (status) {
                    case (0):
                        fragment_dashboard_lock_txt.setText(getString(R.string.inactive));
                        break;
                    case (1):
                        fragment_dashboard_lock_txt.setText(getString(R.string.active));
                        break;
                    default:
                        fragment_dashboard_lock_txt.setText(getString(R.string.automatic));
                }

                switch (status) {
                    case (1):
                    case (2):
                        fragment_dashboard_lock_image.setImageResource(R.drawable.icon_dashboard_bikelock_active);
                        break;
                    default:
                        fragment_dashboard_lock_image.setImageResource(R.drawable.icon_dashboard_bikelock_inactive);
                }

                try {
                    // The timestamp formatter is set to UTC before the parses below, so OBU and
                    // GPS times are read as UTC.
                    DateHelper.Companion.getSimpleDateFormatTimeStamp().setTimeZone(TimeZone.getTimeZone("UTC"));

                    // An empty OBU time makes the label INVISIBLE, so it keeps its space in the
                    // layout, but the GPS check below may change its visibility again.
                    if (!myInfo.getMy_Info().get(App.get().getCurrentICCID()).getOBU().getLast_Time().isEmpty()) {
                        fragment_dashboard_last_actualisation_txt.setVisibility(View.VISIBLE);
                        fragment_dashboard_last_actualisation_txt.setText(getString(R.string.last_actualisation) + " " + DateHelper.Companion.getDateTime().format(DateHelper.Companion.getSimpleDateFormatTimeStamp().parse(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getOBU().getLast_Time())));
                    } else {
                        fragment_dashboard_last_actualisation_txt.setText(getString(R.string.last_actualisation));
                        fragment_dashboard_last_actualisation_txt.setVisibility(View.INVISIBLE);
                    }

                    Button fragment_dashboard_bike_name = getActivity().findViewById(R.id.fragment_dashboard_bike_name_btn);
                    fragment_dashboard_bike_name.setText(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getBIKE().getStatic().getName());

                    // "Let's go" is shown when there is no GPS time, or when that time is earlier
                    // than the user's registration time. Example: a GPS time a day before
                    // registration shows the button and hides the last-update text. Any later GPS
                    // time does the opposite, and the label then becomes visible even if the OBU
                    // branch above made it invisible.
                    if (("".equals(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getGPS().getLast_Time())) ||
                            ((DateHelper.Companion.getSimpleDateFormatTimeStamp().parse(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getGPS().getLast_Time())
                                    .compareTo(DateHelper.Companion.getYearMonthDayTime().parse(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getBIKE().getStatic().getUser_reg_time()))) < 0)) {
                        fragment_dashboard_bike_lets_go.setVisibility(View.VISIBLE);
                        fragment_dashboard_last_actualisation_txt.setVisibility(View.GONE);
                    } else {
                        fragment_dashboard_last_actualisation_txt.setVisibility(View.VISIBLE);
                        fragment_dashboard_bike_lets_go.setVisibility(View.GONE);
                        fragment_dashboard_bike_name.setVisibility(View.VISIBLE);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The "#" pattern prints no decimals, so a level of 57.6 is shown as "58%".
                DecimalFormat df = new DecimalFormat("#");
                fragment_dashboard_battery_percent_val.setText(df.format(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getLast_Battery_Level()) + "%");

                fragment_dashboard_bike_view_pager.getAdapter().notifyDataSetChanged();

                // Before and next move the pager by one and switch the bike. At the first page the
                // index becomes -1, getICCIDFromPosition returns null and no change is made.
                fragment_dashboard_bike_before_btn.setOnClickListener(view -> {
                    int currentIndex = fragment_dashboard_bike_view_pager.getCurrentItem() - 1;
                    fragment_dashboard_bike_view_pager.setCurrentItem(currentIndex);
                    updateICCIDLogic(currentIndex);
                });

                fragment_dashboard_bike_next_btn.setOnClickListener(view -> {
                    int currentIndex = fragment_dashboard_bike_view_pager.getCurrentItem() + 1;
                    fragment_dashboard_bike_view_pager.setCurrentItem(currentIndex);
                    updateICCIDLogic(currentIndex);
                });

                // The listener of the last update is dropped, so a page change is handled once.
                fragment_dashboard_bike_view_pager.clearOnPageChangeListeners();
                fragment_dashboard_bike_view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        updateICCIDLogic(position);

                        // The before button stops reacting on the first page, and the next button
                        // on the last page, which is map size minus one.
                        if (position == 0) {
                            fragment_dashboard_bike_before_btn.setClickable(false);
                        } else {
                            fragment_dashboard_bike_before_btn.setClickable(true);
                        }

                        if (position == App.get().getMyInfo().getMy_Info().size() - 1) {
                            fragment_dashboard_bike_next_btn.setClickable(false);
                        } else {
                            fragment_dashboard_bike_next_btn.setClickable(true);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                // Puts the pager back on the current bike. If the ICCID is not in the list, the
                // position returned equals the list size.
                fragment_dashboard_bike_view_pager.setCurrentItem(getPositionOfCurrentKey());

                // The range in km is shown only when CAN data exists and the power step is not 0;
                // otherwise a dash is shown.
                if ((myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN() != null) && (myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getLast_Power_Step() != 0)) {
                    fragment_dashboard_distance_value.setText(myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getLast_Battery_Range_km() + " km");
                } else {
                    fragment_dashboard_distance_value.setText("-");
                }

                if (myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN() != null &&
                        myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getStatic() != null) {

                    // The power step is used as an index into the assistance levels for this CAN
                    // type, and only when it is within the array. Example: step 2 with five
                    // entries uses entry 2 for the label text, the label color and the image tint.
                    TripDetailsSupportFragment.AssistanceLevelPair[] assistanceLevelData = TripDetailsSupportFragment.Companion.getAssistanceLevelData(getActivity(), myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getStatic().getType());
                    if (assistanceLevelData.length > myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getLast_Power_Step()) {
                        TripDetailsSupportFragment.AssistanceLevelPair assistanceLevel = assistanceLevelData[myInfo.getMy_Info().get(App.get().getCurrentICCID()).getCAN().getLast_Power_Step()];
                        this.fragment_dashboard_distance_label.setText(assistanceLevel.getName());
                        this.fragment_dashboard_distance_label.setTextColor(Color.parseColor(assistanceLevel.getColor()));
                        this.fragment_dashboard_image.setColorFilter(Color.parseColor(assistanceLevel.getColor()));
                    }
                }
            }

            // With zero or one bike both arrows are hidden, and INVISIBLE keeps their layout
            // space.
            if (myInfo.getMy_Info().size() <= 1) {
                fragment_dashboard_bike_before_btn.setVisibility(View.INVISIBLE);
                fragment_dashboard_bike_next_btn.setVisibility(View.INVISIBLE);
            } else {
                fragment_dashboard_bike_before_btn.setVisibility(View.VISIBLE);
                fragment_dashboard_bike_next_btn.setVisibility(View.VISIBLE);
            }
        } else {
            // Without MyInfo or its map, the pager is refreshed and the name button reads as an
            // add-new-bike prompt.
            fragment_dashboard_bike_view_pager.getAdapter().notifyDataSetChanged();

            setViewToAddNewBike();
        }

        // Runs after every render, so the stored last-shown bike is restored or seeded whenever
        // data changes.
        myUserChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start and reattaches the listener that opens LetsGoActivity.
        getActivity().findViewById(R.id.fragment_dashboard_bike_lets_go)
                .setOnClickListener(view ->
                        startActivity(new Intent(
                                getActivity(),
                                LetsGoActivity.class)));
    }

    private void setViewToAddNewBike() {
        Button fragment_dashboard_bike_name_btn = getActivity().findViewById(R.id.fragment_dashboard_bike_name_btn);
        fragment_dashboard_bike_name_btn.setText(R.string.add_new_bike);
    }

    private int getPositionOfCurrentKey() {
        return getPositionOfCurrentKey(App.get().getCurrentICCID());
    }

    /**
     * Returns the index of the ICCID in name order. If it is absent, the result is the list size,
     * or 0 when there is no data. Example: with three bikes and an unknown ICCID, the result is 3.
     */
    private int getPositionOfCurrentKey(String iccid) {
        List<DashboardBikeFragment.ContractList> contractList = getSortedContract();
        int position = 0;

        if (contractList != null) {
            for (DashboardBikeFragment.ContractList contract : contractList) {
                if (contract.iccid.equals(iccid)) {
                    return position;

                }
                position++;
            }
        }

        return position;
    }

    /**
     * An out-of-range position or the ICCID already current changes nothing. Otherwise the new
     * ICCID is stored, the man-routes value is cleared to null and the ICCID is posted.
     */
    private void updateICCIDLogic(int position) {
        Log.d(TAG, "updateICCIDLogic to position: " + position);
        String iccid = getICCIDFromPosition(position);

        if ((iccid != null) && !iccid.equals(App.get().getCurrentICCID())) {
            sharedPreferences.edit().putString(PREF_LAST_SHOWN_BIKE, iccid).apply();
            App.get().getManRoutesViewModel().getCurrentManRoutes().postValue(null);
            App.get().getActualICCIDViewModel().getActualIccid().postValue(iccid);
        }
    }

    /**
     * Builds a new list on each call from the map keys and each bike's name, or returns null
     * without MyInfo. It is sorted by String.compareTo, which is case-sensitive, so "A", "b", "C"
     * sort as "A", "C", "b". Collections.sort is stable, so equal names keep the map's iteration
     * order.
     */
    private List<DashboardBikeFragment.ContractList> getSortedContract() {
        MyInfo myInfo = App.get().getMyInfo();

        if (myInfo == null) {
            return null;
        }

        Map<String, My_Info> map = App.get().getMyInfo().getMy_Info();

        List<DashboardBikeFragment.ContractList> contractList = new ArrayList<>();

        for (String key : map.keySet()) {
            contractList.add(new DashboardBikeFragment.ContractList(key, myInfo.getMy_Info().get(key).getBIKE().getStatic().getName()));
        }

        Collections.sort(contractList, (contractList1, contractList2) -> contractList1.name.compareTo(contractList2.name));

        return contractList;
    }

    private String getICCIDFromPosition(int position) {
        List<DashboardBikeFragment.ContractList> contractList = getSortedContract();

        if (contractList != null) {
            // Negative or too-large positions, such as -1 from the before button, give null
            // instead of an exception.
            if (contractList.size() > position && position >= 0) {
                return contractList.get(position).iccid;
            }
        }

        return null;
    }

    /**
     * One ICCID with its bike name, used as an entry of the name-sorted bike list.
     */
    private class ContractList {
        public String iccid;
        public String name;

        ContractList(String iccid, String name) {
            this.iccid = iccid;
            this.name = name;
        }
    }
}
