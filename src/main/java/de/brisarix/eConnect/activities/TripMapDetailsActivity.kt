/*
 * Shows one recorded route on a map, with a line chart under it and a pager of five metric pages.
 * The route details are looked up in App by the route number passed in the intent. The route
 * points only become available once the map view has finished initialising. Map taps, chart
 * selections and seek bar moves all end in setMeasurementPos. That method moves the bike marker,
 * shifts a position indicator across the chart and posts the index to the shared ViewModel.
 * Selecting a page switches the map layer and redraws that metric, and lifecycle events are
 * forwarded to the map view.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.TripMapDetailsTypeFragment
import de.brisarix.eConnect.utils.BrisarixMapView
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class TripMapDetailsActivity : BaseActivity() {
    companion object {
        private val TAG = TripMapDetailsActivity::class.java.name
    }

    /**
     * Point list returned by addDriveDataRouteLayers once the map is ready; it stays null before
     * that, so the tap handler and the marker update in setMeasurementPos do nothing until then.
     */
    var route: ArrayList<LatLng>? = null

    var routeDetails: RouteDetails? = null

    /**
     * Every position change from the map, chart or seek bar is posted here as a route index.
     */
    lateinit var seekbarViewModel: SeekBarPositionViewModel

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtained before any listener is registered, so setMeasurementPos never sees the lateinit
        // field unset.
        this.seekbarViewModel = ViewModelProviders.of(this).get(SeekBarPositionViewModel::class.java)
        setContentView(R.layout.activity_trip_map_details)

        // Null when the extra is missing or no route matches that key; the map then gets no layers
        // and the seek bar keeps its layout maximum.
        this.routeDetails = App.get().manRoutes?.man_routes?.get(intent.getStringExtra(TripDetailsActivity.ROUTE_NUMBER_PARAM))

        // The map view's lifecycle is driven by hand, starting here and continued in the overrides
        // below.
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onCreate(savedInstanceState)
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
            .setMapFinishedInitListener(object : BrisarixMapView.OnMapFinishedInitListener {
                override fun onFinished() {
                    // Runs once the map is ready: layers are built from the detail records, and
                    // the speed layer is shown to match pager page 0.
                    this@TripMapDetailsActivity.routeDetails?.route_Detail_Info?.let {
                        this@TripMapDetailsActivity.route = findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                            .addDriveDataRouteLayers(it)
                        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                            .showLayer(BrisarixMapView.MapLayerType.speedRoute)

                        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).zoomShowAll()
                    }

                    this@TripMapDetailsActivity.route?.let { route ->
                        findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).max = route.size
                        // The marker starts at the first point; an empty route leaves it unset.
                        route.firstOrNull()?.let {
                            findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).setBikeMarker(it)
                        }
                    }
                }
            }).setMapClickedListener(object : BrisarixMapView.OnMapClickedListener {
                override fun onClicked(position: LatLng, pointOnScreen: Point) {
                    this@TripMapDetailsActivity.route?.let { route ->
                        if (!route.isEmpty()) {
                            // Find the route point closest to the clicked position
                            var nearestLatLng = route.get(0)
                            var nearestLatLngDistance =
                                SphericalUtil.computeDistanceBetween(position, nearestLatLng)

                            this@TripMapDetailsActivity.route?.forEach {
                                val currentDistance =
                                    SphericalUtil.computeDistanceBetween(position, it)
                                if (currentDistance < nearestLatLngDistance) {
                                    nearestLatLng = it
                                    nearestLatLngDistance = currentDistance
                                }
                            }

                            // indexOf returns the first matching index, so a point that repeats in
                            // the route maps to its first occurrence.
                            val currentProgress = this@TripMapDetailsActivity.route?.indexOf(nearestLatLng)!!
                            setMeasurementPos(currentProgress)
                            // Setting progress also fires onProgressChanged when the value
                            // changes, so the position is applied a second time with the clamped
                            // index.
                            findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).progress =
                                currentProgress
                        }
                    }
                }

            }).init()
        // Must run after setContentView so the map view's layout params exist.
        setLayoutSize()

        this.routeDetails?.route_Detail_Info?.let {
            // Provisional maximum taken from the detail record count until the map callback sets
            // route.size.
            findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).max = this.routeDetails!!.route_Detail_Info!!.size
        }

        findViewById<LineChart>(R.id.activity_trip_map_details_line_chart).xAxis.isEnabled = false
        findViewById<LineChart>(R.id.activity_trip_map_details_line_chart).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
            }

            override fun onValueSelected(e: Entry?, h: Highlight?) {
                // Each data set overwrites the result, so the index from the last data set
                // decides; -1 there means nothing moves.
                var currentPos = -1
                val lineData = findViewById<LineChart>(R.id.activity_trip_map_details_line_chart).data
                for (iLineDataSet: ILineDataSet in lineData.dataSets) {
                    val entryIndex = iLineDataSet.getEntryIndex(e!!)
                    currentPos = entryIndex
                }
                if (currentPos != -1) {
                    setMeasurementPos(currentPos)
                    findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).progress = currentPos
                }
            }
        })

        findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressPos: Int, fromUser: Boolean) {
                // Clamps to a valid last index, e.g. max 100 and progress 100 gives 99.
                val currentProgress =
                    if (progressPos >= findViewById<SeekBar>(R.id.activity_trip_map_details_map_seek_bar).max) findViewById<SeekBar>(
                        R.id.activity_trip_map_details_map_seek_bar
                    ).max - 1 else progressPos
                setMeasurementPos(currentProgress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<ViewPager>(R.id.activity_map_trip_details_view_pager).adapter =
            object : FragmentStatePagerAdapter(supportFragmentManager) {
                override fun getCount(): Int {
                    // Five pages, matching the five layers in onPageSelected and the five labels
                    // in drawFragmentWithPosition.
                    return 5
                }

                override fun getItem(position: Int): Fragment {
                    return TripMapDetailsTypeFragment().setActivity(this@TripMapDetailsActivity)
                        .setViewPagerPosition(position)

                }
            }
        findViewById<ViewPager>(R.id.activity_map_trip_details_view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                Log.d(TripMapDetailsActivity.TAG, "onPageSelected position: $position")
                // Page index selects the map layer; any index of 4 or more shows the flow layer.
                when (position) {
                    0 -> findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                        .showLayer(BrisarixMapView.MapLayerType.speedRoute)
                    1 -> findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                        .showLayer(BrisarixMapView.MapLayerType.cadenceRoute)
                    2 -> findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                        .showLayer(BrisarixMapView.MapLayerType.roughnessRoute)
                    3 -> findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                        .showLayer(BrisarixMapView.MapLayerType.assistanceLevelRoute)
                    else -> findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview)
                        .showLayer(BrisarixMapView.MapLayerType.flowRoute)
                }


                drawFragmentWithPosition(this@TripMapDetailsActivity.findViewById<ViewPager>(R.id.activity_map_trip_details_view_pager).currentItem)
            }

        })
        // Initial draw for page 0, which pairs with the speed layer shown when the map is ready.
        drawFragmentWithPosition(0)
    }

    /**
     * Out-of-range indices skip the marker, but the indicator and the ViewModel are still updated.
     */
    private fun setMeasurementPos(currentProgress: Int) {
        route?.getOrNull(currentProgress)?.let {
            findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).setBikeMarker(it)
        }

        val measurementPosLayout =
            findViewById<View>(R.id.acitvity_trip_map_details_measurement_pos)

        // Move the position marker across the chart's content area in proportion to the progress
        val params = measurementPosLayout.layoutParams as FrameLayout.LayoutParams
        val sectionWidth =
            (findViewById<LineChart>(R.id.activity_trip_map_details_line_chart).viewPortHandler.contentRight() - findViewById<LineChart>(
                R.id.activity_trip_map_details_line_chart
            ).viewPortHandler.contentLeft())
        // Example: content from 20 to 320 px (width 300) with max 101 and progress 50 gives 20 +
        // 300 * 50/100 = 170 px.
        val currentPosLeftMargin =
            findViewById<LineChart>(R.id.activity_trip_map_details_line_chart).viewPortHandler.contentLeft() + (sectionWidth * (currentProgress.toFloat() / (findViewById<SeekBar>(
                R.id.activity_trip_map_details_map_seek_bar
            ).max - 1)))
        params.leftMargin = currentPosLeftMargin.toInt()

        // postValue delivers asynchronously on the main thread, so observers see the latest value,
        // not necessarily every one.
        this.seekbarViewModel.getBarPosition().postValue(currentProgress)
    }

    /**
     * Holds the bar position LiveData; ViewModelProviders keeps this instance across configuration
     * changes.
     */
    class SeekBarPositionViewModel : ViewModel() {
        private var barPosition: MutableLiveData<Int>? = null

        /**
         * Creates the LiveData lazily and returns the same instance on every later call.
         */
        fun getBarPosition(): MutableLiveData<Int> {
            if (barPosition == null) {
                barPosition = MutableLiveData()
            }
            return barPosition!!
        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).onLowMemory()
    }

    /**
     * Uses the same position-to-metric mapping as onPageSelected to pick the label.
     */
    private fun drawFragmentWithPosition(position: Int) {
        var text: String
        when (position) {
            0 -> {
                text = getString(R.string.speed)
            }
            1 -> {
                text = getString(R.string.cadence)
            }
            2 -> {
                text = getString(R.string.roughness)

            }
            3 -> {
                text = getString(R.string.support)
            }
            else -> {
                text = getString(R.string.flow)
            }
        }

        // A new fragment instance, not the pager's page, is configured through the chained setters
        // and asked to draw.
        TripMapDetailsTypeFragment()
            .setActivity(this@TripMapDetailsActivity)
            .setViewPagerPosition(position)
            .setLabel(text)
            .drawCurrentLineData()
    }

    // Makes the map view square, using the display width as its height
    private fun setLayoutSize() {
        // Reads the display through TripDetailsActivity.activity; when that is null, the map keeps
        // its layout height.
        val displayManager = TripDetailsActivity.activity?.getSystemService(Context.DISPLAY_SERVICE)
                as? DisplayManager

        if (displayManager != null) {
            // Uses the first display's real width as the height, so the map becomes a full-width
            // square.
            val display = displayManager.displays.first()
            val dm = DisplayMetrics()
            display.getRealMetrics(dm)
            val height = dm.widthPixels
            findViewById<BrisarixMapView>(R.id.activity_map_trip_details_mapview).layoutParams.height = height
        }
    }
}
