/*
 * Shows the keys stored for the current ICCID in a swipeable list and sends delete and rename
 * requests for them. updateViews rebuilds keyList, which the Adapter shares by reference, from
 * App.get().myInfo; it runs on resume and whenever the view model's currentMyInfo changes. Swiping
 * a row left, or tapping its arrow, slides edit and delete buttons into view; a swipe past
 * REMOVE_ITEM_THRESHOLD drops the row and deletes the key. deleteItem and editItem show a loading
 * indicator and call RestRequestHelper with the activity as listener; on success the activity
 * requests MyInfo again and posts it to currentMyInfo, whose observers rebuild the list.
 */
package de.brisarix.eConnect.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.DeleteKey
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.UpdateKey
import de.quavobex.android.connectedbike.bikedatacloud.models.keys.DeleteKeyData
import de.quavobex.android.connectedbike.bikedatacloud.models.keys.UpdateKeyData
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.keys.KeyData

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_my_brisarix_keys.*

class MyBrisarixKeysActivity : BaseActivity(), RestRequestHelperListener{
    // Created in onCreate; deleteItem and editItem start it and requestPutKeyDone or
    // requestPutKeyFail stop it, so it must exist before any row can be swiped or tapped.
    lateinit var progressDialogHelper : ProgressDialogHelper
    // Filled only by updateViews and shared with mAdapter as the same list object, so it is
    // cleared and refilled rather than reassigned; assigning a new list would leave the adapter
    // showing the old one.
    var keyList: MutableList<KeyItem> = mutableListOf()
    // Built during field initialisation with this activity as the source of deleteItem and
    // editItem; onCreate wraps it in the swipe manager.
    private val mAdapter = Adapter(
            keyList, 
            this)



    companion object {
        // This is a fraction of the item width. A left swipe may go on to the whole width.
        val OPTIONS_AREA_PROPORTION = 0.5f
        // Compared against the row's horizontal swipe amount, which is negative for left swipes:
        // past -0.6 the row's views are hidden while sliding, and a finished left swipe removes
        // the key instead of pinning the options open.
        val REMOVE_ITEM_THRESHOLD = 0.6f
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that view inflation for this activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_brisarix_keys)

        progressDialogHelper = ProgressDialogHelper(this)


        // Calls updateViews only for a non-null MyInfo; a second observer below registers on the
        // same LiveData.
        App.get()?.myInfoViewModel?.currentMyInfo?.observe(this, Observer<MyInfo> {

                myInfo ->
            if(myInfo != null){
                updateViews()
            }
        })



        // The manager wraps mAdapter so swipe callbacks reach the Adapter's SwipeableItemAdapter
        // methods, and attachRecyclerView hooks it to the list's touch events.
        val swipeManager = RecyclerViewSwipeManager()

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)


        activity_my_brisarix_keys_key_list_lin_lay.setLayoutManager(layoutManager)

        activity_my_brisarix_keys_key_list_lin_lay.setAdapter(swipeManager.createWrappedAdapter(mAdapter))

        // Animates the notifyItemRemoved issued by SwipeLeftRemoveAction.
        activity_my_brisarix_keys_key_list_lin_lay.setItemAnimator(SwipeDismissItemAnimator())

        swipeManager.attachRecyclerView(activity_my_brisarix_keys_key_list_lin_lay)

        val divider = SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.abc_list_divider_mtrl_alpha), true)

        activity_my_brisarix_keys_key_list_lin_lay.addItemDecoration(divider)


        // Set once per creation; later MyInfo updates do not change the shown bike name. A null
        // anywhere in the chain leaves the text as the layout has it.
        App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.name?.let {
            activity_my_brisarix_keys_bike_name.setText(
                    it
            )
        }

        // Runs updateViews for every posted value, null included; together with the observer
        // above, a non-null value rebuilds the list twice.
        App.get().myInfoViewModel?.currentMyInfo?.observe(this, Observer<MyInfo> {

                myInfo ->
            updateViews()

        })

        activity_my_brisarix_keys_add_new_key_btn.setOnClickListener {
            startActivity(Intent(this, AddNewKeyActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every return to the screen, e.g. after AddNewKeyActivity, from whatever
        // App.get().myInfo holds then.
        updateViews()
    }

    fun updateViews() {
        // Reads App.get().myInfo directly rather than the LiveData value; a missing bike or KEYS
        // map leaves keyList empty.
        var keys = App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.KEYS

        // The rows go through the layout manager, which keeps track of the list's children.
        if(activity_my_brisarix_keys_key_list_lin_lay.childCount > 0) activity_my_brisarix_keys_key_list_lin_lay.layoutManager?.removeAllViews()
        // Pre-incremented, so ids run 1, 2, 3 in the map's iteration order; they are handed out
        // again on each rebuild and serve as the adapter's stable ids.
        var cntr : Long = 0
        keyList.clear()
        keys?.entries?.forEach {
            keyList.add(KeyItem(it, ++cntr))
        }
        // Also when no key is left, so the emptied list is shown.
        mAdapter.notifyDataSetChanged()


    }

    // Held as a function value so Adapter and SwipeLeftRemoveAction can call it through the
    // activity. The argument is a key string from the KEYS map; the reply arrives in
    // requestPutKeyDone or requestPutKeyFail.
    val deleteItem: (String) -> Unit = {
        progressDialogHelper.startLoading()
        RestRequestHelper.putDeleteKey(DeleteKey(DeleteKeyData(App.get().currentICCID,it)), this)
    }

    // Opens a rename dialog for one key; nothing is sent until its add button is tapped.
    val editItem: (String) -> Unit = { assetId ->
        var dialog  = Dialog(this)

        dialog?.setContentView(R.layout.dialog_edit_key)

        dialog.findViewById<Button>(R.id.dialog_edit_key_discard).setOnClickListener {
            dialog?.dismiss()
        }

        dialog.findViewById<Button>(R.id.dialog_edit_key_add).setOnClickListener {
            // Sends the field text as typed, with no check, together with the key string passed in
            // as assetId; the activity is the listener for the reply.
            RestRequestHelper.putUpdateKey(UpdateKey(
                    UpdateKeyData(
                            assetId,
                            dialog.findViewById<EditText>(R.id.dialog_edit_key_routename).text.toString()
                    )
            ), this)

            dialog.dismiss()
            // Started after the request call; requestPutKeyDone or requestPutKeyFail stops it.
            progressDialogHelper.startLoading()
        }

        dialog?.show()
    }



    // Row view holder. Only the key layout moves with the library's swipe; the edit and delete
    // layouts are shifted by hand through translationX, from onSlideAmountUpdated during a swipe
    // and from the arrow's click listener.
    class ViewHolder(itemView : View) : AbstractSwipeableItemViewHolder(itemView) {

        var brisarix_keys_element_key_layout: View
        var brisarix_keys_element_edit_layout: View
        var brisarix_keys_element_delete_layout: View
        var brisarix_keys_element_delete_btn: ImageButton
        var brisarix_keys_element_edit_btn: ImageButton
        var brisarix_keys_element_key_title_txt: TextView
        var brisarix_keys_element_key_value_txt: TextView
        var brisarix_keys_element_arrow: ImageView

        /**
         * Last horizontal amount seen, negative for left. onSwipeItem reads it to choose remove or
         * pin, and the arrow listener reads and sets it to decide whether to open or close.
         */
        var lastSwipeAmount : Float = 0f

        /**
         * Returns the key layout so only it follows the finger; the button layouts stay under it.
         */
        override fun getSwipeableContainerView(): View {
            return brisarix_keys_element_key_layout
        }

        override fun onSlideAmountUpdated(horizontalAmount: Float, verticalAmount: Float, isSwiping: Boolean) {
            // Each button is a third of the options area. With a 900 px row, maxWidth is 900 × 0.5
            // / 3 = 150 and removeBtnWidth 150.
            val maxWidth = itemView.width * MyBrisarixKeysActivity.OPTIONS_AREA_PROPORTION / 3
            val removeBtnWidth = (maxWidth + 0.5f).toInt()
            // Caps the reveal at OPTIONS_AREA_PROPORTION, so swiping further left than -0.5 moves
            // the buttons no further. At -0.25, xPos is 0.25 and translationAmount 0.25 / 0.5 ×
            // 150 = 75.
            val xPos = Math.min(MyBrisarixKeysActivity.OPTIONS_AREA_PROPORTION, -horizontalAmount)
            val translationAmount = (Math.max(0f, xPos) / MyBrisarixKeysActivity.OPTIONS_AREA_PROPORTION) * maxWidth

            // Widths are set only while the edit layout still measures zero, i.e. on the first
            // slide for this view.
            if(brisarix_keys_element_edit_layout.width == 0){
                setLayoutWidth(brisarix_keys_element_edit_layout, removeBtnWidth)
                setLayoutWidth(brisarix_keys_element_delete_layout, removeBtnWidth)
            }

            // Edit shifts three times as far as delete, so the two come in staggered. With 150 px
            // buttons: at rest both sit at 149.5; at -0.25 edit is at -75.5 and delete at -0.5; at
            // -0.5 or beyond edit is at -300.5 and delete at -150.5.
            brisarix_keys_element_edit_layout.translationX = removeBtnWidth.toFloat() - (translationAmount * 3 + 0.5f)
            brisarix_keys_element_delete_layout.translationX = removeBtnWidth.toFloat() - (translationAmount * 2 + 0.5f)


            // Past the removal threshold all row content is hidden, leaving the red itemView
            // background set by onSetSwipeBackground.
            if (horizontalAmount < -MyBrisarixKeysActivity.REMOVE_ITEM_THRESHOLD) {
                brisarix_keys_element_key_layout.visibility = View.INVISIBLE
                brisarix_keys_element_edit_layout.visibility = View.INVISIBLE
                brisarix_keys_element_delete_layout.visibility = View.INVISIBLE

            } else {
                brisarix_keys_element_key_layout.visibility = View.VISIBLE
                brisarix_keys_element_edit_layout.visibility = View.VISIBLE
                brisarix_keys_element_delete_layout.visibility = View.VISIBLE

            }
            // Recorded last so onSwipeItem sees the amount at release.
            lastSwipeAmount = horizontalAmount
        }

        init {
            brisarix_keys_element_key_layout = itemView.findViewById(R.id.brisarix_keys_element_key_layout)
            brisarix_keys_element_edit_layout = itemView.findViewById(R.id.brisarix_keys_element_edit_layout)
            brisarix_keys_element_delete_layout = itemView.findViewById(R.id.brisarix_keys_element_delete_layout)
            brisarix_keys_element_delete_btn = itemView.findViewById(R.id.brisarix_keys_element_delete_btn)
            brisarix_keys_element_edit_btn = itemView.findViewById(R.id.brisarix_keys_element_edit_btn)
            brisarix_keys_element_key_title_txt = itemView.findViewById(R.id.brisarix_keys_element_key_title_txt)
            brisarix_keys_element_key_value_txt = itemView.findViewById(R.id.brisarix_keys_element_key_value_txt)
            brisarix_keys_element_arrow = itemView.findViewById(R.id.brisarix_keys_element_key_arrow)
            // Opens the options without a swipe when the row is closed (amount above -0.1);
            // otherwise slides the key layout back.
            brisarix_keys_element_arrow.setOnClickListener {
                if(lastSwipeAmount > -0.1f){
                    itemView.setBackgroundColor(Color.parseColor("#ff6666"))
                    // With a 900 px row, maxWidth 150 puts edit at 150 - 450.5 = -300.5, delete at
                    // -150.5 and the key layout at -450.5, the same button positions as a full
                    // swipe to -0.5.
                    val maxWidth = itemView.width * MyBrisarixKeysActivity.OPTIONS_AREA_PROPORTION / 3
                    val removeBtnWidth = (maxWidth + 0.5).toInt()
                    val translationAmount = (maxWidth + 0.5f).toInt().toFloat()

                    setLayoutWidth(brisarix_keys_element_edit_layout, removeBtnWidth)
                    setLayoutWidth(brisarix_keys_element_delete_layout, removeBtnWidth)

                    brisarix_keys_element_edit_layout.visibility = View.VISIBLE
                    brisarix_keys_element_delete_layout.visibility = View.VISIBLE

                    brisarix_keys_element_edit_layout.translationX = translationAmount -(maxWidth * 3 + 0.5f)
                    brisarix_keys_element_delete_layout.translationX = translationAmount -(maxWidth * 2 + 0.5f)
                    brisarix_keys_element_key_layout.translationX = translationAmount -(maxWidth * 4 + 0.5f)

                    // Marks the row as open, short of the removal threshold, so the next tap takes
                    // the closing branch.
                    lastSwipeAmount = -0.5f
                }else{
                    // Closing moves only the key layout back and clears the recorded amount.
                    brisarix_keys_element_key_layout.translationX = 0f
                    lastSwipeAmount = 0f
                }
            }
        }

        /**
         * Writes a fixed pixel width through the view's layout params; assigning them back
         * requests a new layout.
         */
        private fun setLayoutWidth(v : View, width : Int){
            val params = v.layoutParams
            params.width = width
            v.layoutParams = params
        }
    }

    // Reads and changes the activity's keyList through mItems and routes delete and edit taps to
    // the activity's function values.
    class Adapter(
            var mItems: MutableList<KeyItem>,
            val activity : MyBrisarixKeysActivity
    ) : RecyclerView.Adapter<ViewHolder>(), SwipeableItemAdapter<ViewHolder>{

        init {
            // Stable ids let the swipe manager follow rows across notify calls; they come from
            // KeyItem.id.
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long {
            return mItems[position].id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var inflater = LayoutInflater.from(parent.context)
            var elementView = inflater.inflate(R.layout.brisarix_keys_element_layout, parent, false)
            return ViewHolder(elementView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mItems[position]

            // The title is the key's name from KeyData, the second line the map key itself, which
            // is also what delete and edit send.
            holder.brisarix_keys_element_key_title_txt.setText(item.keyValue.value.name)
            holder.brisarix_keys_element_key_value_txt.setText(item.keyValue.key)


            // The row's position when tapped, as rows above it may have gone since it was bound.
            holder.brisarix_keys_element_delete_btn.setOnClickListener {
                activity.deleteItem.invoke(mItems[holder.adapterPosition].keyValue.key)
            }

            holder.brisarix_keys_element_edit_btn.setOnClickListener {
                activity.editItem.invoke(mItems[holder.adapterPosition].keyValue.key)
            }


            // Allows a left swipe across the full row width and no right swipe.
            holder.setMaxLeftSwipeAmount(-1f)
            holder.setMaxRightSwipeAmount(0f)
            // A pinned row is rebound resting at the options position, so after
            // SwipeLeftPinningAction's notifyItemChanged its buttons stay in view.
            holder.setSwipeItemHorizontalSlideAmount(if (item.pinned) -MyBrisarixKeysActivity.OPTIONS_AREA_PROPORTION else 0f)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        /**
         * Only left results are acted on: the amount recorded in the holder at release picks
         * removal past -0.6, otherwise the row is pinned open; any other result unpins it. A
         * release at -0.7 removes, at -0.4 pins.
         */
        override fun onSwipeItem(holder: ViewHolder, position: Int, result: Int): SwipeResultAction {
            return when(result){
                RecyclerViewSwipeManager.RESULT_SWIPED_LEFT -> {
                    if(holder.lastSwipeAmount < -MyBrisarixKeysActivity.REMOVE_ITEM_THRESHOLD){
                        SwipeLeftRemoveAction(this, position, activity)
                    }else{
                        SwipeLeftPinningAction(this, position, activity)
                    }
                }
                else -> {
                    SwipeCancelAction(this, position, activity)
                }
            }
        }

        override fun onSwipeItemStarted(holder: ViewHolder, position: Int) {}

        /**
         * Red background only for a left swipe; the neutral case leaves the background untouched.
         */
        override fun onSetSwipeBackground(holder: ViewHolder, position: Int, type: Int) {
            when(type){
                RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND ->{
                }
                RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND -> {
                    holder.itemView.setBackgroundColor(Color.parseColor("#ff6666"))
                }
                else -> {}
            }
        }

        override fun onGetSwipeReactionType(holder: ViewHolder, position: Int, x: Int, y: Int): Int {
            // Every row, at any touch point, reacts to left swipes only.
            return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT
        }





    }

    class SwipeLeftRemoveAction internal constructor(
            var adapter: Adapter,
            var position: Int, val activity: MyBrisarixKeysActivity
    ) : SwipeResultActionRemoveItem() {
        protected override fun onPerformAction() {
            // The key is read before removeAt, since afterwards the position points at another
            // item or past the end. The local removal shows at once; the list is rebuilt when a
            // new MyInfo is posted.
            activity.deleteItem(adapter.mItems[position].keyValue.key)
            adapter.mItems.removeAt(position)
            adapter.notifyItemRemoved(position)


        }


    }

    class SwipeLeftPinningAction internal constructor(
            var adapter: Adapter,
            var position: Int,
            val activity: MyBrisarixKeysActivity
    ) : SwipeResultActionMoveToSwipedDirection() {
        protected override fun onPerformAction() {
            // Pinning lives on the KeyItem, so it is lost when updateViews rebuilds the list.
            adapter.mItems[position].pinned = true
            adapter.notifyItemChanged(position)

        }


    }

    class SwipeCancelAction internal constructor(
            var adapter: Adapter,
            var position: Int,
            val activity: MyBrisarixKeysActivity
    ) : SwipeResultActionDefault() {
        protected override fun onPerformAction() {
            adapter.mItems[position].pinned = false
            adapter.notifyItemChanged(position)
        }
    }

    // Shared by delete and rename replies. Fetches MyInfo again for the same ICCID so the list
    // reflects the server.
    override fun requestPutKeyDone() {
        progressDialogHelper.stopLoading()
        RestRequestHelper.requestMyInfo(this, App.get().currentICCID)
    }

    override fun requestMyInfoDone(value: MyInfo?) {
        if(value != null)
        // postValue hands the value to the main thread, where the observers run updateViews; a
        // null result changes nothing.
        App.get().myInfoViewModel.currentMyInfo.postValue(value)
    }

    override fun requestPutKeyFail() {
        // Only the indicator is stopped; a row removed by swipe stays gone until the next
        // updateViews.
        progressDialogHelper.stopLoading()
    }

    // keyValue is the entry from the KEYS map, id the adapter's stable id for this rebuild, and
    // pinned the options-open state set by SwipeLeftPinningAction and cleared by
    // SwipeCancelAction.
    data class KeyItem(val keyValue : MutableMap.MutableEntry<String, KeyData>, val id:Long, var pinned: Boolean = false)

}
