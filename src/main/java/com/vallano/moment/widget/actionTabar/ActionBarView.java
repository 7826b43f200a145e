/*
 * Shows five CustomSelector tabs from its layout and manages which one is selected. The
 * constructor runs initTabs, which finds the tabs by id, makes this view their click listener and
 * sets their icons, labels and selected colour. A tab click passes through onClick, where the
 * OnTabClickListener may refuse it via canSelectTab. If it is allowed, selectTab clears all tabs
 * before selecting the clicked one.
 */
package com.vallano.moment.widget.actionTabar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vallano.moment.R;
import com.vallano.moment.widget.BaseLayout;

public class ActionBarView extends BaseLayout implements View.OnClickListener {

    /**
     * These are looked up once in initTabs; setTabButtonFlag is the only method that checks them
     * for null.
     */
    public CustomSelector chatTab, contactTab, liveTab, myTab, videoTab;

    public Context context;
    public OnTabClickListener tabClickListener;

    public boolean pendingInit = true;

    /**
     * Shared by four tabs, not videoTab. It forwards their button clicks to the listener without
     * asking canSelectTab, and does nothing while no listener is set.
     */
    public CustomSelector.OnButtonClickListener buttonClickListener = new CustomSelector.OnButtonClickListener() {
        @Override
        public void onButtonClick(View view) {
            if (tabClickListener != null) {
                tabClickListener.onTabSelected(view);
            }
        }
    };

    public ActionBarView(Context context) {

        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        // The tab views must already be children when this runs, since findViewById returns null
        // for a missing id and initTabs then throws a NullPointerException on its first setter
        // call.
        initTabs();
    }

    /**
     * Clears the selected state of all five tabs, so that a following select leaves only one
     * highlighted.
     */
    public final void resetTabs() {
        videoTab.unselect();
        myTab.unselect();
        liveTab.unselect();
        contactTab.unselect();
        chatTab.unselect();
    }

    public void resetButtonFlags() {
        chatTab.setButtonFlag(0);
        contactTab.setButtonFlag(0);
        liveTab.setButtonFlag(0);
        myTab.setButtonFlag(0);
        videoTab.setButtonFlag(0);
    }

    public final void initTabs() {
        setClipChildren(false);
        chatTab = (CustomSelector) findViewById(R.id.tab_01);
        contactTab = (CustomSelector) findViewById(R.id.tab_02);
        liveTab = (CustomSelector) findViewById(R.id.tab_03);
        myTab = (CustomSelector) findViewById(R.id.tab_04);
        videoTab = (CustomSelector) findViewById(R.id.tab_05);

        chatTab.setOnClickListener(this);
        contactTab.setOnClickListener(this);
        liveTab.setOnClickListener(this);
        myTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);

        chatTab.setOnButtonClickListener(buttonClickListener);
        contactTab.setOnButtonClickListener(buttonClickListener);
        liveTab.setOnButtonClickListener(buttonClickListener);
        myTab.setOnButtonClickListener(buttonClickListener);

        chatTab.setNormalState(R.mipmap.icon_chat_defalut, context.getString(R.string.string_chat), 0);
        chatTab.setSelectedState(R.mipmap.icon_chat_selected, getResources().getColor(R.color.color_439DFC));
        contactTab.setNormalState(R.mipmap.icon_contact_default, context.getString(R.string.string_contact), 0);
        contactTab.setSelectedState(R.mipmap.icon_contact_selected, getResources().getColor(R.color.color_439DFC));
        liveTab.setNormalState(R.mipmap.icon_live_default, context.getString(R.string.string_live), 0);
        liveTab.setSelectedState(R.mipmap.icon_live_selected, getResources().getColor(R.color.color_439DFC));
        myTab.setNormalState(R.mipmap.icon_my_default, context.getString(R.string.string_my), 0);
        myTab.setSelectedState(R.mipmap.icon_my_selected, getResources().getColor(R.color.color_439DFC));

        videoTab.setNormalState(R.mipmap.icon_tab_video_default, context.getString(R.string.string_video), 0);
        videoTab.setSelectedState(R.mipmap.icon_tab_video_selected, getResources().getColor(R.color.color_439DFC));
    }

    /**
     * Positions 0 to 3 map to the chat, contact, live and my tabs. Any other position, including 4
     * for the video tab, is ignored, as is a tab not yet looked up.
     */
    public void setTabButtonFlag(int flag, int position) {
        switch (position) {
            case 0:
                if (chatTab == null) {
                    return;
                }
                chatTab.setButtonFlag(flag);
                break;
            case 1:
                if (contactTab == null) {
                    return;
                }
                contactTab.setButtonFlag(flag);
                break;
            case 2:
                if (liveTab == null) {
                    return;
                }
                liveTab.setButtonFlag(flag);
                break;
            case 3:
                if (myTab == null) {
                    return;
                }
                myTab.setButtonFlag(flag);
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_tab_layout;
    }

    /**
     * Hides the chat and contact tabs without changing the selection; a hidden tab can still be
     * selected through setCurrentSelect.
     */
    public void hideFirstTwoTabs(){
        chatTab.setVisibility(GONE);
        contactTab.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CustomSelector) {
            // The selection stays unchanged for clicks from other views, with no listener set, or
            // when canSelectTab refuses them; onTabSelected is not called on this path.
            if (tabClickListener != null && tabClickListener.canSelectTab(v)) {
                selectTab((CustomSelector) v);
            }
        }
    }

    public final void selectTab(CustomSelector button) {
        resetTabs();
        button.select();
    }

    /**
     * Only indices 0 to 2 select a tab (chat, contact, live). For example, index 3 returns without
     * changing anything, and no listener is notified.
     */
    public void setCurrentSelect(int index) {
        CustomSelector selector = null;
        if (index == 0) {
            selector = chatTab;
        } else if (index == 1) {
            selector = contactTab;
        } else if (index == 2) {
            selector = liveTab;
        } else {
            return;
        }
        selectTab(selector);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The live tab is selected once, on the first measure pass.
        if (pendingInit) {
            // Calls select directly rather than selectTab, so the other tabs are not cleared
            // first.
            liveTab.select();
            pendingInit = false;
        }
    }

    /**
     * canSelectTab gates tab clicks before selection; onTabSelected receives only the button
     * clicks from buttonClickListener.
     */
    public interface OnTabClickListener {
        boolean canSelectTab(View view);

        void onTabSelected(View view);
    }

}
