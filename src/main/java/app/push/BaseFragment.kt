package app.push

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.vallano.moment.core.SuperActivity

/**
 * Fragment base: inflates the layout, then runs the view, adapter, data and listener hooks once
 * the view exists. A page whose view a pager destroys gets the same view back, its hooks not run
 * again. Each hook comes under the names its subclasses override; the lazy-load hooks
 * run on the first resume, onResumeHook on every resume.
 */
abstract class BaseFragment : Fragment() {

    lateinit var mContext: Context

    @JvmField
    var mView: View? = null

    private var lazyLoaded = false

    private var viewReady = false

    open fun getLayoutId(): Int = layoutId()

    open fun layoutId(): Int = getLayoutResId()

    open fun getLayoutResId(): Int = 0

    open fun initView() {}

    open fun initLayoutManager() {}

    open fun initAdapter() {}

    open fun initData() {}

    open fun initListener() {}

    open fun initListeners() {}

    open fun bindListeners() {}

    open fun setListeners() {}

    open fun setListener() {}

    open fun bindClickListeners() {}

    open fun updateViews() {}

    open fun lazyLoad() {}

    open fun onLazyLoad() {}

    open fun onResumeHook() {}

    fun getContentView(): View? = mView

    fun showToast(msg: String?) {
        val host = activity
        if (host is SuperActivity) {
            host.showToast(msg, 0)
        } else if (host != null && !msg.isNullOrEmpty()) {
            Toast.makeText(host, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mView != null) return mView
        mView = inflater.inflate(getLayoutId(), container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (viewReady) return
        viewReady = true
        // The layout manager comes first: VideoFragment.initView inflates its footer into the list.
        initLayoutManager()
        initView()
        initAdapter()
        initData()
        initListener()
        initListeners()
        bindListeners()
        setListeners()
        setListener()
        bindClickListeners()
        updateViews()
    }

    override fun onResume() {
        super.onResume()
        if (!lazyLoaded) {
            lazyLoaded = true
            lazyLoad()
            onLazyLoad()
        }
        onResumeHook()
    }

    override fun onDestroy() {
        super.onDestroy()
        mView = null
        viewReady = false
    }
}
