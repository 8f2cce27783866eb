/*
 * Wraps a Google Maps MapView in a layout that shows bike and user markers with coloured labels,
 * draws polygons and renders a trip's recorded points as switchable route layers. The host
 * forwards lifecycle events, sets gestures, zoom and listeners through the chainable setters, and
 * then calls init. Most drawing, marker and camera methods do nothing until the async map callback
 * has set finishedMapInit. Route data goes from a timestamp-keyed map through
 * getSortedRouteDetailsMap and getSortedRouteDetailPoints into parallel point and value lists.
 * Those lists are cut into coloured polyline pieces and stored per MapLayerType in styles.
 * showLayer then hides every stored piece and reveals one layer, and zoomShowAll fits the camera
 * to a layer's bounds or to the markers.
 */
package de.brisarix.eConnect.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.data.Style
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.tripdetail.TripDetailsSupportFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info
import de.quavobex.android.connectedbike.bikedatacloud.utils.ApiTools
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

class BrisarixMapView : RelativeLayout {
    lateinit var mMapView: MapView
    private lateinit var bikePositionIcon: BitmapDescriptor
    /**
     * Stays null until the first setBikeMarker after init, and becomes null again after clear.
     * setBikeMarker moves the existing marker instead of adding another one, and the info window
     * adapter compares markers against this field to pick a label.
     */
    internal var bikePositionMapMarker: Marker? = null
    internal var userPositionMapMarker: Marker? = null
    internal var bikeName: String? = null
    /**
     * Read only inside the getMapAsync callback, so scrollingEnabled must be called before init
     * for it to affect scroll and zoom gestures.
     */
    private var scrollingEnabled: Boolean = true
    /**
     * Zoom level used by zoomToPosition. It is 12 unless setZoomAfterInit changes it.
     */
    private var mZoomAfterInit: Float = 12f
    private var mGoogleMap: GoogleMap? = null
    private var mMapClickedListener: OnMapClickedListener? = null
    private var mMapLongClickedListener: OnMapClickedListener? = null
    private var mMapFinishedListener: OnMapFinishedInitListener? = null
    /**
     * Set to true once in the map callback and never set back to false. It stops the click
     * handlers from being registered twice and gates the drawing, marker and camera methods. Being
     * volatile, a write on one thread is seen by reads on another.
     */
    @Volatile
    private var finishedMapInit: Boolean = false

    /**
     * Name pairs stored with each layer's entry in styles. Every layer type has its own source and
     * layer name.
     */
    private val BLANKROUTE_LAYER = "blank-route-layer"
    private val SPEEDROUTE_LAYER = "speed-route-layer"
    private val CADENCEROUTE_LAYER = "cadence-route-layer"
    private val ASSISTANCELEVELROUTE_LAYER = "support-route-layer"
    private val ROUGHNESSROUTE_LAYER = "roughness-route-layer"
    private val FLOWROUTE_LAYER = "flow-route-layer"

    private val BLANKROUTE_SOURCE = "blank-route-source"
    private val SPEEDROUTE_SOURCE = "speed-route-source"
    private val CADENCEROUTE_SOURCE = "cadence-route-source"
    private val ASSISTANCELEVELROUTE_SOURCE = "support-route-source"
    private val ROUGHNESSROUTE_SOURCE = "roughness-route-source"
    private val FLOWROUTE_SOURCE = "flow-route-source"
    var mStyle : Style? = null

    /**
     * Built route layers keyed by type. Each entry owns the polylines it put on the map, so
     * rebuilding a layer first removes its entry and calls remove on those lines. clear only
     * empties this map after GoogleMap.clear has already wiped the lines.
     */
    private val styles = HashMap<MapLayerType, MapPolylineLayer>()

    /**
     * All four constructors do the same work: inflate the layout into this view, load the bike
     * icon and look up the inner MapView. This makes mMapView usable as soon as construction
     * returns, before onCreate or init.
     */
    constructor(context: Context) : super(context) {
        RelativeLayout.inflate(getContext(), R.layout.brisarix_map_view, this)

        bikePositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_tile_bike_position)

        mMapView = findViewById(R.id.fragment_google_map_map_view)
    }

    constructor(
            context: Context,
            attrs: AttributeSet
    ) : super(context, attrs) {
        RelativeLayout.inflate(getContext(), R.layout.brisarix_map_view, this)

        bikePositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_tile_bike_position)

        mMapView = findViewById(R.id.fragment_google_map_map_view)
    }

    constructor(
            context: Context,
            attrs: AttributeSet,
            defAttrStyle: Int
    ) : super(context, attrs, defAttrStyle) {
        RelativeLayout.inflate(getContext(), R.layout.brisarix_map_view, this)

        bikePositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_tile_bike_position)

        mMapView = findViewById(R.id.fragment_google_map_map_view)
    }

    constructor(context: Context, attrs: AttributeSet, defAttrStyle: Int, defRes: Int) : super(context, attrs, defAttrStyle, defRes) {
        RelativeLayout.inflate(getContext(), R.layout.brisarix_map_view, this)

        bikePositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_tile_bike_position)

        mMapView = findViewById(R.id.fragment_google_map_map_view)
    }

    // call onCreate to initialize the MapView.
    fun onCreate(savedInstanceState: Bundle?) {
        mMapView.onCreate(savedInstanceState)
    }

    // Call resume to run map view in most up to date state
    fun onResume() {
        mMapView.onResume()
    }

    /**
     * Like the other forwarders here, passes the host's lifecycle event straight to the inner
     * MapView, which the Maps SDK requires for a MapView used outside a map fragment.
     */
    fun onPause() {
        mMapView.onPause()
    }

    fun onSaveInstanceState(savedInstanceState: Bundle) {
        mMapView.onSaveInstanceState(savedInstanceState)
    }

    fun onStart() {
        mMapView.onStart()
    }

    fun onStop() {
        mMapView.onStop()
    }

    fun onLowMemory() {
        mMapView.onLowMemory()
    }

    fun onDestroy() {
        mMapView.onDestroy()
    }

    /**
     * Requests the GoogleMap asynchronously. The callback stores the map, applies gesture
     * settings, installs the click handlers and info window adapter, turns off the compass, marks
     * the view ready and then notifies mMapFinishedListener. The clear() call does nothing on the
     * first init because it checks finishedMapInit. Once the map is ready, later calls to init do
     * nothing at all.
     */
    fun init() {
        if (!finishedMapInit) {
            clear()
            mMapView.getMapAsync { googleMap ->
                mGoogleMap = googleMap

                // Both gesture kinds follow the single scrollingEnabled flag.
                mGoogleMap!!.uiSettings.setScrollGesturesEnabled(scrollingEnabled)
                mGoogleMap!!.uiSettings.setZoomGesturesEnabled(scrollingEnabled)

                // Rechecked inside the callback because two init calls made before the first
                // callback arrives each queue a callback. Only the first of them registers the
                // click handlers.
                if (!finishedMapInit) {
                    // The handlers read the listener fields at click time, so listeners set after
                    // init still take effect. The tapped LatLng is turned into screen pixels with
                    // the map projection, and both are passed on.
                    mGoogleMap!!.setOnMapLongClickListener { latLng ->
                        if (mMapLongClickedListener != null) {
                            val point = mGoogleMap!!.projection.toScreenLocation(latLng)
                            mMapLongClickedListener!!.onClicked(latLng, point)
                        }
                    }
                    mGoogleMap!!.setOnMapClickListener { latLng ->
                        if (mMapClickedListener != null) {
                            val point = mGoogleMap!!.projection.toScreenLocation(latLng)
                            mMapClickedListener!!.onClicked(latLng, point)
                        }
                    }
                }

                // Replaces the whole info window frame. The user marker gets a "my position"
                // label, and the bike marker gets bikeName on the accent colour. Any other marker
                // gets an empty TextView on a layout with no background colour set.
                mGoogleMap!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                    override fun getInfoWindow(marker: Marker): View {
                        val layout = RelativeLayout(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                        }

                        val textView = TextView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)

                            this.setPadding(this@BrisarixMapView.resources.getDimension(R.dimen.margin_medium).toInt(),
                                    this@BrisarixMapView.resources.getDimension(R.dimen.margin_minimum).toInt(),
                                    this@BrisarixMapView.resources.getDimension(R.dimen.margin_medium).toInt(),
                                    this@BrisarixMapView.resources.getDimension(R.dimen.margin_minimum).toInt())
                        }

                        // The when compares the non-null marker by equality against the nullable
                        // marker fields, so a field that is still null never matches.
                        when (marker) {
                            userPositionMapMarker -> {
                                textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                                layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
                                textView.text = context.getString(R.string.my_position)
                            }
                            bikePositionMapMarker -> {
                                textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
                                layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                                textView.text = bikeName
                            }
                        }

                        layout.addView(textView)

                        return layout
                    }

                    // This is never reached for display, because getInfoWindow always returns a
                    // view and the map only asks for contents when that returns null.
                    override fun getInfoContents(marker: Marker): View? {
                        return null
                    }
                })

                mGoogleMap!!.uiSettings.isCompassEnabled = false

                // Set before notifying the listener, so the listener can call the drawing methods
                // straight away; they all check this flag.
                finishedMapInit = true

                if (mMapFinishedListener != null) {
                    mMapFinishedListener!!.onFinished()
                }
            }
        }
    }

    fun scrollingEnabled(enabled: Boolean): BrisarixMapView {
        scrollingEnabled = enabled
        return this
    }

    fun setMapClickedListener(
            listener: OnMapClickedListener
    ): BrisarixMapView {
        mMapClickedListener = listener
        return this
    }

    fun setMapLongClickedListener(
            listener: OnMapClickedListener
    ): BrisarixMapView {
        mMapLongClickedListener = listener
        return this
    }

    fun setMapFinishedInitListener(
            listener: OnMapFinishedInitListener
    ): BrisarixMapView {
        mMapFinishedListener = listener
        return this
    }

    /**
     * Used for both taps and long presses. It receives the map coordinate and the matching pixel
     * position inside the map view.
     */
    interface OnMapClickedListener {
        fun onClicked(position: LatLng, pointOnScreen: Point)
    }

    interface OnMapFinishedInitListener {
        fun onFinished()
    }

    fun setZoomAfterInit(zoomAfterInit: Float): BrisarixMapView {
        this.mZoomAfterInit = zoomAfterInit
        return this
    }

    /**
     * Removes every marker, polyline and polygon from the map and forgets the markers and layer
     * entries. The next setBikeMarker or setUserMarker therefore adds a fresh marker. Before init
     * it does nothing.
     */
    fun clear() {
        if (finishedMapInit) {
            mGoogleMap!!.clear()
            bikePositionMapMarker = null
            userPositionMapMarker = null
            styles.clear()
        }
    }

    /**
     * The name is stored before the marker is placed. The adapter builds the info window from
     * bikeName when showInfoWindow opens it, so the new name is shown.
     */
    fun setBikeMarker(pos: LatLng, name: String) {
        if (finishedMapInit) {
            bikeName = name
            setBikeMarker(pos)
            bikePositionMapMarker!!.showInfoWindow()
        }
    }

    /**
     * Reuses the one bike marker. The first call adds it with the bike icon centred on the
     * position, and later calls only move it.
     */
    fun setBikeMarker(pos: LatLng) {
        if (finishedMapInit) {
            if (bikePositionMapMarker == null) {
                bikePositionMapMarker = mGoogleMap?.addMarker(MarkerOptions().icon(bikePositionIcon).position(pos).anchor(0.5f, 0.5f))
            } else {
                bikePositionMapMarker!!.position = pos
            }
        }
    }

    fun setUserMarker(pos: LatLng) {
        if (finishedMapInit) {
            if (userPositionMapMarker == null) {
                // Uses the default marker icon, centred on the position.
                userPositionMapMarker = mGoogleMap!!.addMarker(MarkerOptions().position(pos).anchor(0.5f, 0.5f))
            } else {
                userPositionMapMarker!!.position = pos
            }

            // Reopens the bike label after the user marker changes, keeping that label on screen.
            if (bikePositionMapMarker != null) {
                bikePositionMapMarker!!.showInfoWindow()
            }
        }
    }

    /**
     * Picks a camera target in priority order: the bounds of a stored route layer, then the user
     * marker alone at zoom 15, then both markers together, then the bike marker alone at zoom 15.
     * With no layer and no markers, the camera stays where it is.
     */
    fun zoomShowAll() {
        if (finishedMapInit) {
            // The four-argument newLatLngBounds takes an explicit area in pixels. Here that area
            // is 40% of the screen size, for example 432 by 768 on a 1080 by 1920 screen. The
            // padding is min(100, height/3, width/3), for example 100 for a view 600 wide and 900
            // tall.
            val padX = (resources.displayMetrics.widthPixels * 0.4).toInt()
            val padY = (resources.displayMetrics.heightPixels * 0.4).toInt()

            if(styles.size > 0 && mGoogleMap != null) {
                // HashMap has no defined order, so the first value may be any stored layer. The
                // layers from addDriveDataRouteLayers all carry the same bounds, so any of them
                // gives the same camera.
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(styles.values.toList()[0].bounds, padX,padY,min(100, min(height / 3, width / 3))))
                return
            } else if (bikePositionMapMarker == null) {
                if (userPositionMapMarker != null && mGoogleMap != null)
                    mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(userPositionMapMarker!!.position.latitude, userPositionMapMarker!!.position.longitude), 15f))
            } else if (userPositionMapMarker != null) {
                // With both markers, the camera fits their two positions. The padding is at most
                // 300 pixels and at most a third of the shorter view side, for example min(300,
                // 300, 200) = 200 for a view 600 wide and 900 tall.
                val bounds = LatLngBounds.Builder()
                        .include(bikePositionMapMarker!!.position)
                        .include(userPositionMapMarker!!.position)
                        .build()

                if (mGoogleMap != null)
                    mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, min(300, min(height / 3, width / 3))))
            } else if (mGoogleMap != null) {
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(bikePositionMapMarker!!.position.latitude, bikePositionMapMarker!!.position.longitude), 15f))
            }
        }
    }

    /**
     * Animates to the position at the zoom set by setZoomAfterInit.
     */
    fun zoomToPosition(pos: LatLng) {
        if (finishedMapInit) {
            mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, mZoomAfterInit))
        }
    }

    /**
     * The polygon is not recorded in styles, so showLayer and the layer rebuilds leave it alone.
     * Only clear removes it.
     */
    fun drawPolygon(polygon: ArrayList<LatLng>, fillColor: Int, strokeColor: Int) {
        if (finishedMapInit) {
            mGoogleMap!!.addPolygon(
                    PolygonOptions()
                            .addAll(polygon)
                            .fillColor(fillColor)
                            .strokeColor(strokeColor)
            )
        }
    }

    /**
     * Rebuilds the single-colour route. Any earlier blank layer's polyline is removed first, then
     * all sorted points become one visible accent-coloured line stored under blankRoute.
     */
    fun addBlankRouteLayer(route: HashMap<String, Route_Detail_Info>) {
        if (finishedMapInit) {
            styles.remove(MapLayerType.blankRoute)?.route?.forEach { it.remove() }
            val pathData = getSortedRouteDetailPoints(route)

            val polylinePieces = ArrayList<Polyline>()

            /* create polyline options and add input LatLng points to them */
            val polOptions = PolylineOptions()
                    .addAll(pathData.points)
                    .width(20f)
                    .color(ContextCompat.getColor(context, R.color.colorAccent))
                    .geodesic(true)

            val polyline = mGoogleMap!!.addPolyline(polOptions)
            polylinePieces.add(polyline)
            styles[MapLayerType.blankRoute] = MapPolylineLayer(BLANKROUTE_SOURCE, BLANKROUTE_LAYER, polylinePieces, pathData.bounds)
        }
    }

    /**
     * Rebuilds the speed, cadence, flow, roughness and assistance-level layers from one sorted
     * pass over the route, and returns the ordered coordinates. Unlike the other drawing methods,
     * it does not check finishedMapInit, so the map callback must already have run. The property
     * pieces are added visible and the assistance pieces hidden, so callers follow with showLayer
     * to show a single layer.
     */
    fun addDriveDataRouteLayers(route: HashMap<String, Route_Detail_Info>): ArrayList<LatLng> {
        // The polylines of the layers built before are taken off the map with their entries.
        styles.remove(MapLayerType.cadenceRoute)?.route?.forEach { it.remove() }
        styles.remove(MapLayerType.flowRoute)?.route?.forEach { it.remove() }
        styles.remove(MapLayerType.roughnessRoute)?.route?.forEach { it.remove() }
        styles.remove(MapLayerType.speedRoute)?.route?.forEach { it.remove() }
        styles.remove(MapLayerType.assistanceLevelRoute)?.route?.forEach { it.remove() }
        val pathData = getSortedRouteDetailPoints(route)

        // All four property layers share the same point list and bounds. Only the value list and
        // its min and max differ.
        this.addDrivePropertyRouteLayer(MapLayerType.speedRoute, SPEEDROUTE_SOURCE, SPEEDROUTE_LAYER, pathData.speedMaxVal, pathData.speedMinVal, pathData.points, pathData.speedVals, pathData.bounds)
        this.addDrivePropertyRouteLayer(MapLayerType.cadenceRoute, CADENCEROUTE_SOURCE, CADENCEROUTE_LAYER, pathData.cadenceMaxVal, pathData.cadenceMinVal, pathData.points, pathData.cadenceVals, pathData.bounds)
        this.addDrivePropertyRouteLayer(MapLayerType.flowRoute, FLOWROUTE_SOURCE, FLOWROUTE_LAYER, pathData.flowMaxVal, pathData.flowMinVal, pathData.points, pathData.flowVals, pathData.bounds)
        this.addDrivePropertyRouteLayer(MapLayerType.roughnessRoute, ROUGHNESSROUTE_SOURCE, ROUGHNESSROUTE_LAYER, pathData.roughnessMaxVal, pathData.roughnessMinVal, pathData.points, pathData.roughnessVals, pathData.bounds)
        this.addAssLvlLayer(pathData.points, pathData.assLVlVals, pathData.bounds)
        return pathData.routeCoords
    }

    private fun addAssLvlLayer(points: java.util.ArrayList<LatLng>, propertyVals: java.util.ArrayList<Int>, bounds: LatLngBounds) {
        // The bike type number comes from the app's stored info for the current ICCID. When any
        // step of that chain is null, the assistance layer is not built and styles keeps no entry
        // for it.
        val typeNumber = App.get().getMyInfo().my_Info?.get(App.get().getCurrentICCID())?.can?.static?.type?.toInt()

        typeNumber?.let {
            // The returned data is indexed by the raw level value. Each level in propertyVals must
            // therefore be a valid index into it.
            val assistanceLevels = TripDetailsSupportFragment.getAssistanceLevelData(context, it)
            val polylinePieces = java.util.ArrayList<Polyline>()

            var newCol = 0
            // Starting from the first value means the first split happens at the first differing
            // level. An empty list starts at 0 and draws nothing.
            var oldCol = propertyVals.getOrElse(newCol) { 0 }
            var lastChunkStartIndex = 0
            var chunkIndex = 0
            // Same splitting as addDrivePropertyRouteLayer, but keyed on the raw assistance level
            // instead of a colour band. Each piece gets its level's colour.
            for(it in propertyVals) {
                newCol = it
                if(newCol != oldCol) {
                    if(chunkIndex - lastChunkStartIndex >= 2) {
                        this.addAssLvlFeature(points, polylinePieces, lastChunkStartIndex, chunkIndex + 1, assistanceLevels[oldCol].color)
                        lastChunkStartIndex = chunkIndex
                    }
                    oldCol = newCol
                }
                chunkIndex++
            }

            // The closing piece ends at the last point, as in the property layers.
            if(lastChunkStartIndex < propertyVals.size - 1) {
                this.addAssLvlFeature(points, polylinePieces, lastChunkStartIndex, propertyVals.size, assistanceLevels[oldCol].color)
            }

            styles[MapLayerType.assistanceLevelRoute] = MapPolylineLayer(ASSISTANCELEVELROUTE_SOURCE, ASSISTANCELEVELROUTE_LAYER, polylinePieces, bounds)
        }
    }

    /**
     * Adds one hidden polyline over points from lastChunkStartIndex up to, but not including,
     * chunkEndIndex. Its colour is parsed from the level's colour string, and Color.parseColor
     * throws IllegalArgumentException for a string it cannot read.
     */
    private fun addAssLvlFeature(
            points: java.util.ArrayList<LatLng>,
            polylinePieces: java.util.ArrayList<Polyline>,
            lastChunkStartIndex: Int,
            chunkEndIndex: Int,
            color: String
    ) {
        /* create polyline options and add input LatLng points to them */
        val polOptions = PolylineOptions()
                .addAll(points.subList(lastChunkStartIndex, chunkEndIndex))
                .width(20f)
                .color(Color.parseColor(color))
                .geodesic(true)

        val polyline = mGoogleMap!!.addPolyline(polOptions)
        // Hidden at creation; showLayer makes it visible.
        polyline.isVisible = false
        polylinePieces.add(polyline)
    }

    /**
     * Splits the route into pieces whose values fall into one of six equal bands between
     * propertyMin and propertyMax, and draws each piece in its band's colour. Trace for bands
     * 0,0,0,1,1,2,2,2: the change at index 3 draws points 0..3 in band 0, and the change at index
     * 5 draws 3..5 in band 1. The closing step then draws 5..7 in band 2. Neighbouring pieces
     * share their boundary point, so the line has no gaps.
     */
    private fun addDrivePropertyRouteLayer(layerType: MapLayerType, sourceName: String, layerName: String, propertyMax: Double, propertyMin: Double, points: ArrayList<LatLng>, propertyVals: java.util.ArrayList<Double>, bounds: LatLngBounds) {
        val NEEDED_COLOR_COUNT = 6
        val polylinePieces = java.util.ArrayList<Polyline>()

        // Example: speeds from 0 to 30 give a step of 5. The 0.1 floor keeps a flat range from
        // dividing by zero, and when all values are equal, every value lands in band 0.
        var step = (propertyMax - propertyMin) / NEEDED_COLOR_COUNT
        if (step < 0.1)
            step = 0.1

        var newColCode: Int
        // An empty route starts in the lowest band and draws no piece.
        var oldColCode = getDrivePropertyColorPos(NEEDED_COLOR_COUNT, propertyMin, step, propertyVals.getOrElse(0) { propertyMin })
        var lastChunkStartIndex = 0
        var chunkIndex = 0

        for(it in propertyVals) {
            newColCode = this.getDrivePropertyColorPos(NEEDED_COLOR_COUNT, propertyMin, step, it)
            if(newColCode != oldColCode) {
                // A run that changes band before it spans two indices is not cut off. Its points
                // join the following piece, which takes the colour of the band in effect when that
                // piece ends.
                if(chunkIndex - lastChunkStartIndex >= 2) {
                    this.addDrivePropertyFeature(points, oldColCode, polylinePieces, lastChunkStartIndex, chunkIndex + 1)
                    lastChunkStartIndex = chunkIndex
                }
                oldColCode = newColCode
            }
            chunkIndex++
        }

        // The closing piece runs from the last split to the last point. With a single value
        // nothing is drawn here.
        if(lastChunkStartIndex < propertyVals.size - 1) {
            this.addDrivePropertyFeature(points, oldColCode, polylinePieces, lastChunkStartIndex, propertyVals.size)
        }

        styles[layerType] = MapPolylineLayer(sourceName, layerName, polylinePieces, bounds)
    }

    /**
     * Works out the band index by truncating (value − min) / step toward zero and clamping it to
     * 0..count−1. With min 0 and step 5, a value of 12 gives 2, and 30 gives 6, clamped to 5. A
     * value below min clamps to 0.
     */
    private fun getDrivePropertyColorPos(
            NEEDED_COLOR_COUNT: Int,
            propertyMin: Double,
            step: Double,
            it: Double
    ) = max(0, min(NEEDED_COLOR_COUNT-1, ((it - propertyMin) / step).toInt()))

    private fun addDrivePropertyFeature(
            points: java.util.ArrayList<LatLng>,
            oldColCode: Int,
            polylinePieces: java.util.ArrayList<Polyline>,
            lastChunkStartIndex: Int,
            chunkEndIndex: Int
    ) {
        // The accent colour set here is replaced below once the polyline exists.
        val polOptions = PolylineOptions()
                .addAll(points.subList(lastChunkStartIndex, chunkEndIndex))
                .width(20f)
                .color(ContextCompat.getColor(context, R.color.colorAccent))
                .geodesic(true)

        // Band indices 0 to 5 reuse the assistance level colour resources. Here
        // getDrivePropertyColorPos only returns 0 to 5.
        val colorResId = when (oldColCode) {
            0 -> R.color.ass_lvl_0
            1 -> R.color.ass_lvl_1
            2 -> R.color.ass_lvl_2
            3 -> R.color.ass_lvl_3
            4 -> R.color.ass_lvl_4
            5 -> R.color.ass_lvl_5
            else -> R.color.ass_lvl_0
        }

        val polyline = mGoogleMap!!.addPolyline(polOptions)
        polyline.color = ContextCompat.getColor(context, colorResId)
        polylinePieces.add(polyline)
    }

    /**
     * Hides every piece of every stored layer, then shows the requested one; before init nothing
     * happens, because the when sits inside the check. For every type except assistanceLevelRoute,
     * the layer must already be built, since its entry is dereferenced with !!. The assistance
     * branch catches the NullPointerException from a missing entry, which occurs when
     * addAssLvlLayer found no type number.
     */
    fun showLayer(type: MapLayerType) {
        if (finishedMapInit) {
            styles.forEach { entry ->
                styles[entry.key]!!.route.forEach {
                    it.isVisible = false
                }
            }

        when(type) {
            MapLayerType.blankRoute -> styles[MapLayerType.blankRoute]!!.route.forEach { it.isVisible = true }
            MapLayerType.speedRoute -> styles[MapLayerType.speedRoute]!!.route.forEach { it.isVisible = true }
            MapLayerType.assistanceLevelRoute -> try {
                styles[MapLayerType.assistanceLevelRoute]!!.route.forEach { it.isVisible = true }
            } catch (e: NullPointerException) {

            }
            MapLayerType.roughnessRoute -> styles[MapLayerType.roughnessRoute]!!.route.forEach { it.isVisible = true }
            MapLayerType.flowRoute -> styles[MapLayerType.flowRoute]!!.route.forEach { it.isVisible = true }
            MapLayerType.cadenceRoute -> styles[MapLayerType.cadenceRoute]!!.route.forEach { it.isVisible = true }
        }}
    }

    /**
     * Result of one pass over the sorted route. The points list and every value list hold one
     * element per kept route detail, in the same order. The splitting code relies on this to use a
     * value's position as an index into points. routeCoords holds separate LatLng objects for the
     * same coordinates.
     */
    private data class RouteMapData(
        val points: ArrayList<LatLng>,
        val bounds: LatLngBounds,
        val speedVals: ArrayList<Double>,
        val speedMaxVal: Double,
        val speedMinVal: Double,
        val flowVals: ArrayList<Double>,
        val flowMaxVal: Double,
        val flowMinVal: Double,
        val cadenceVals: ArrayList<Double>,
        val cadenceMaxVal: Double,
        val cadenceMinVal: Double,
        val roughnessVals: ArrayList<Double>,
        val roughnessMaxVal: Double,
        val roughnessMinVal: Double,
        val assLVlVals: ArrayList<Int>,
        val routeCoords: java.util.ArrayList<LatLng>
    )

    /**
     * One drawn layer: the polylines it put on the map, plus the bounds used by zoomShowAll.
     */
    private data class MapPolylineLayer(
        val sourceName: String,
        val layerName: String,
        val route: ArrayList<Polyline>,
        val bounds: LatLngBounds
    )

    private data class MapLayer(
        val sourceName: String,
        val layerName: String,
        val bounds: LatLngBounds
    )

    enum class MapLayerType {
        blankRoute,
        speedRoute,
        cadenceRoute,
        assistanceLevelRoute,
        roughnessRoute,
        flowRoute,
    }

    /**
     * Flattens the route into RouteMapData. It sorts and filters the details through
     * getSortedRouteDetailsMap. For each detail it then records the position, extends the bounds
     * and collects speed, roughness, cadence, flow and assistance level through ApiTools. Along
     * the way it tracks min and max for the four measured values.
     */
    private fun getSortedRouteDetailPoints(routeDetails: Map<String, Route_Detail_Info>): RouteMapData {
        val routeList = getSortedRouteDetailsMap(routeDetails)
        val pointsList = arrayListOf<Route_Detail_Info?>(*routeList.toTypedArray())

        val pointsArray = ArrayList<LatLng>()
        val speedVals = ArrayList<Double>()
        val roughnessVals = ArrayList<Double>()
        val flowVals = ArrayList<Double>()
        val cadenceVals = ArrayList<Double>()
        val assLvlVals = ArrayList<Int>()
        val routeCoords = java.util.ArrayList<LatLng>()
        val bounds = LatLngBounds.Builder()

        // For an empty route, these starting values are returned unchanged.
        var speedMin = Double.MAX_VALUE
        var speedMax = Double.MIN_VALUE
        var flowMin = Double.MAX_VALUE
        var flowMax = Double.MIN_VALUE
        var cadenceMin =  Double.MAX_VALUE
        var cadenceMax =  Double.MIN_VALUE
        var roughnessMin =  Double.MAX_VALUE
        var roughnessMax =  Double.MIN_VALUE

        // A route with a single point gets that point twice, so every list holds two entries. The
        // property layers then still draw one zero-length piece, because the closing check 0 < 1
        // passes.
        if(routeList.count() == 1)
            pointsList.add(routeList[0])

        for (routeDetail in pointsList) {
            if (routeDetail != null) {
                val point = LatLng(routeDetail.gps_Lat!!, routeDetail.gps_Lon!!)

                bounds.include(LatLng(routeDetail.gps_Lat!!, routeDetail.gps_Lon!!))

                val tmpSpeedVal = ApiTools.getValidSpeed(routeDetail)
                speedVals.add(tmpSpeedVal)
                speedMin = min(speedMin, tmpSpeedVal)
                speedMax = max(speedMax, tmpSpeedVal)

                val tmpRoughnessVal = ApiTools.getValidRoughness(routeDetail)
                roughnessMin = min(roughnessMin, tmpRoughnessVal)
                roughnessMax = max(roughnessMax, tmpRoughnessVal)
                roughnessVals.add(tmpRoughnessVal)

                val tmpCadenceVal = ApiTools.getValidCadence(routeDetail)
                cadenceMin = min(cadenceMin, tmpCadenceVal)
                cadenceMax = max(cadenceMax, tmpCadenceVal)
                cadenceVals.add(tmpCadenceVal)

                val tmpFlowVal = ApiTools.getValidFlow(routeDetail)
                flowMin = min(flowMin, tmpFlowVal)
                flowMax = max(flowMax, tmpFlowVal)
                flowVals.add(tmpFlowVal)

                val tmpAssLvlVal = ApiTools.getAssLvl(routeDetail)
                assLvlVals.add(tmpAssLvlVal)

                pointsArray.add(point)
                routeCoords.add(LatLng(routeDetail.gps_Lat!!, routeDetail.gps_Lon!!))
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, as
        // with an empty or fully filtered route. The fallback bounds cover the whole world.
        var mapBounds = try {
            bounds.build()
        } catch (e: Exception) {
            LatLngBounds(LatLng(-90.0, -180.0), LatLng(90.0, 180.0))
        }

        return RouteMapData(pointsArray, mapBounds, speedVals,speedMax, speedMin, flowVals, flowMax, flowMin, cadenceVals,  cadenceMax, cadenceMin, roughnessVals, roughnessMax, roughnessMin, assLvlVals, routeCoords)
    }

    fun getOptionActiveMarkerLatLng(): LatLng? = null

    companion object {
        /**
         * A single formatter shared by all instances. The quoted 'Z' in the pattern is matched as
         * a literal character, not read as a zone offset.
         */
        private val simpleDateFormatTimeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

        /**
         * Orders the details by the parsed time of their keys using a TreeMap, and keeps only
         * those with both latitude and longitude. A key the formatter cannot parse throws
         * ParseException out of this method. When two keys parse to the same millisecond, only the
         * detail seen last in iteration order is kept.
         */
        fun getSortedRouteDetailsMap(routeDetails: Map<String, Route_Detail_Info>): List<Route_Detail_Info?> {
            // Sort by timestamp and discard entries without coordinates
            val routeListRaw = TreeMap<Long, Route_Detail_Info?>()

            for ((key, value) in routeDetails) {
                val date = simpleDateFormatTimeStamp.parse(key)
                val unixTime = date!!.time
                if (value.gps_Lat != null && value.gps_Lon != null) {
                    routeListRaw[unixTime] = value
                }
            }

            val ordered = ArrayList<Route_Detail_Info?>()

            // TreeMap iterates in ascending key order, so the result runs from the earliest time
            // to the latest.
            for ((_, value) in routeListRaw) {
                ordered.add(value)
            }

            return ordered
        }
    }
}
