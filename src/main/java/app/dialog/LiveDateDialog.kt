/*
 * Lists bookable live dates in a dialog pinned near the right edge of the screen. Callers chain
 * setDates, positionWindow and setOnDateSelectListener. The adapter built in initView binds each
 * LiveTimeData row. Tapping a row reports its index and date, then closes the dialog.
 */
package app.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.push.BaseDialog
import com.vallano.moment.R
import com.vallano.moment.entity.live.LiveTimeData

/**
 * 直播可预约时间弹窗
 * @displayName LiveDateDialog 
 */
class LiveDateDialog(context: Context) : BaseDialog(context, R.style.CenterAnimDialog) {

    private var listener: OnDateSelectListener? = null
    private var dates: ArrayList<LiveTimeData>? = null
    private lateinit var adapter: ViewHolderAdapter<LiveTimeData>

    override fun getLayoutId(): Int = R.layout.dialog_live_date

    override fun initView() {
        findViewById<RecyclerView>(R.id.dateList).layoutManager = LinearLayoutManager(context)
        // The adapter gets the list held when initView runs, so dates must be set before that.
        adapter = object : ViewHolderAdapter<LiveTimeData>(context, R.layout.item_live_date, dates) {
            override fun convert(helper: SparseViewHolder, item: LiveTimeData) {
                helper.findText(R.id.tvTime).text = item.date
                // The alarm icon is hidden only for the row whose date equals the string for
                // today.
                helper.findView(R.id.ivAlarm).visibility = if ("今天" == item.date) View.GONE else View.VISIBLE
                try {
                    // This relies on the item view's tag holding the row position: with 5 dates,
                    // the row tagged 4 hides its divider. A missing or non-Int tag throws, the
                    // exception is ignored, and visibility stays unchanged.
                    if (helper.itemView.tag as Int == (dates?.size ?: 0) - 1) {
                        helper.findView(R.id.viewLine).visibility = View.GONE
                    } else {
                        helper.findView(R.id.viewLine).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                }
            }
        }
        findViewById<RecyclerView>(R.id.dateList).adapter = adapter
        adapter.setOnItemClickListener { _: View?, position: Int ->
            val date = dates?.get(position)?.date
            // A null date skips the callback, but the dialog is still dismissed.
            if (null != date) listener?.onDateSelected(position, date)
            dismiss()
        }
    }

    fun setDates(dates: ArrayList<LiveTimeData>?): LiveDateDialog {
        this.dates = dates
        return this
    }

    fun positionWindow(y: Int): LiveDateDialog {
        val params = window!!.attributes
        window!!.setBackgroundDrawable(ColorDrawable(0))
        window!!.setGravity(Gravity.LEFT or Gravity.TOP)
        // Gravity LEFT|TOP makes x and y offsets from the top-left corner. With a 1080 px screen
        // and 110 dp giving 330 px, x is (1080 - 330 + 0.5) truncated, which is 750.
        params.x = (MediaHelper.getScreenWidth(context) - MediaHelper.dpToPx(context, 110f) + 0.5f).toInt()
        params.y = y
        window!!.setAttributes(params)
        return this
    }

    fun setOnDateSelectListener(listener: OnDateSelectListener): LiveDateDialog {
        this.listener = listener
        return this
    }

    interface OnDateSelectListener {
        fun onDateSelected(position: Int, date: String)
    }
}
