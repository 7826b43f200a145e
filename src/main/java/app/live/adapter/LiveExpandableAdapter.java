/*
 * Shows matches grouped under a date header in an expandable list, with one child row per match
 * and a placeholder row for a group whose match list is empty. Group rows inflate item_parent_live
 * and child rows inflate item_live_details, and each row keeps its looked-up views in a
 * LiveViewHolder stored as the view tag. Child rows choose icons, score text, status text and
 * colors from the match's tournament type, state and league id, and fill a strip of LiveUserView
 * cells, one per anchor. Tapping a child's content calls openLiveMatch, which either starts
 * LiveActivity for the first anchor or shows a custom toast.
 */
package app.live.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallano.moment.R;
import com.vallano.moment.entity.live.LiveListData;
import com.vallano.moment.entity.live.TVUser;
import com.vallano.moment.module.live.LiveActivity;
import com.vallano.moment.widget.LiveUserView;

import app.media2.MatchStatus;
import app.media2.MediaHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class LiveExpandableAdapter extends BaseExpandableListAdapter {
    public Context context;
    public List<LiveListData.LiveMatchEntity> matches;
    /**
     * Pixel width of each LiveUserView cell in a child row's anchor strip, fixed at construction.
     */
    public int itemWidth;

    public LiveExpandableAdapter(Context context, List<LiveListData.LiveMatchEntity> matches) {
        this.context = context;
        // Worked example: if getScreenWidth returns 1080 and dpToPx returns 201, the width is
        // (1080 - 201) / 5.5 = 159.8, cast down to 159.
        this.itemWidth = (int) ((MediaHelper.getScreenWidth(context)
                - MediaHelper.dpToPx(context, 67.0F)) / 5.5);
        // The list reference is kept as given, not copied, so later changes the caller makes to it
        // are seen by every count and lookup below.
        this.matches = matches;
    }

    @Override
    public boolean hasStableIds() {
        // 父group是否是使用稳定的id，即唯一
        return false;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // 父group的id
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        // 父group的个数
        if (matches == null) return 0;
        return matches.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // 获取对应索引值的的父group数据
        try {
            return matches.get(groupPosition);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // 获取对应父group中子节点的个数
        try {
            // An empty match list still reports one child so the group can show a placeholder row;
            // getChild then fails on index 0 and returns null, which getChildView turns into the
            // empty view.
            if (matches.get(groupPosition).getList().size() == 0) {
                return 1;
            }
            return matches.get(groupPosition).getList().size();
        } catch (Exception e) {
            // Any lookup failure, such as an index out of range or a null list, also yields one
            // child.
            return 1;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // 获取对应父groupe中对应索引值的子number数据
        try {
            return matches.get(groupPosition).getList().get(childPosition);
        } catch (Exception e) {
            // Returning null instead of throwing is what drives the placeholder row in
            // getChildView.
            return null;
        }
    }

    /**
     * Child ids restart at 0 in every group, so they are unique only within a group, which fits
     * hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // 子group的id
        return childPosition;
    }

    /**
     * With children not selectable, the list's own child-click handling is off; taps reach
     * openLiveMatch through the listener set on the content view instead.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // 该group中对应索引值的子number是否可以选择（是否点击）
        return false;
    }

    /**
     * One holder type serves both row kinds: group rows fill only expandIcon and dateView, and
     * child rows fill the rest.
     */
    public class LiveViewHolder {
        public View expandIcon, contentView, emptyView, dividerView, blueLineView,bottomLineView;
        public TextView dateView, liveTimeView, typeNameView, homeNameView, statusView, awayNameView;
        public ImageView typeIcon, homeLogo, awayLogo;
        public LinearLayout containerLayout;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // 获取对应父group的view视图
        LiveViewHolder holder;
        // Views are inflated and looked up only for a new row; a recycled convertView brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_parent_live, parent, false);
            holder = new LiveViewHolder();
            holder.expandIcon = convertView.findViewById(R.id.ivExpand);
            holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        }else {
            holder = (LiveViewHolder) convertView.getTag();
        }
        // The rotation is set on every bind, not only on inflate, so a recycled header shows its
        // own expanded state.
        holder.expandIcon.setRotation(isExpanded ? 180 : 0);
        LiveListData.LiveMatchEntity matchEntity = (LiveListData.LiveMatchEntity) getGroup(groupPosition);
        // getGroup returns null for a bad index, so getDate can throw; the exception is swallowed
        // and the view keeps its previous text.
        try {
            holder.dateView.setText(matchEntity.getDate());
        }catch (Exception e){

        }
        return convertView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // 获取对应父group中子节点的view视图
        LiveViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_live_details, parent, false);
            holder = new LiveViewHolder();
            holder.contentView = convertView.findViewById(R.id.linearContent);
            holder.emptyView = convertView.findViewById(R.id.tvEmpty);
            holder.containerLayout = convertView.findViewById(R.id.linearContainer);
            holder.liveTimeView = convertView.findViewById(R.id.tvLiveTime);
            holder.typeNameView = convertView.findViewById(R.id.tvTypeName);
            holder.typeIcon = convertView.findViewById(R.id.ivLiveTypeAvatar);
            holder.homeNameView = convertView.findViewById(R.id.tvHomeName);
            holder.homeLogo = convertView.findViewById(R.id.ivHomeAvatar);
            holder.statusView = convertView.findViewById(R.id.tvLiveStatus);
            holder.awayLogo = convertView.findViewById(R.id.ivOtherAvatar);
            holder.awayNameView = convertView.findViewById(R.id.tvOtherName);
            holder.dividerView = convertView.findViewById(R.id.viewDividing);
            holder.blueLineView = convertView.findViewById(R.id.viewBlueLine);
            holder.bottomLineView = convertView.findViewById(R.id.viewBottomLine);
            convertView.setTag(holder);
        } else {
            holder = (LiveViewHolder) convertView.getTag();
        }
        // Null here means the placeholder case from getChildrenCount or an out-of-range child.
        LiveListData.LiveBean liveBean = (LiveListData.LiveBean) getChild(groupPosition, childPosition);
        // The first child of a group hides the divider and the blue line, and later children show
        // them; both cases are set because rows are recycled.
        if (childPosition == 0) {
            holder.dividerView.setVisibility(View.GONE);
            holder.blueLineView.setVisibility(View.GONE);
        } else {
            holder.blueLineView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        // Placeholder row: only the empty view is shown, and the bottom line is hidden.
        if (liveBean == null) {
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            holder.bottomLineView.setVisibility(View.GONE);
        } else {
            holder.bottomLineView.setVisibility(View.VISIBLE);
            // Tournament type "1" gets the football icon, "2" gets the basketball icon, and any
            // other value, including null, gets the generic icon.
            if ("1".equals(liveBean.getTournament_type())) {
                holder.typeIcon.setImageResource(R.mipmap.icon_football);
            } else if ("2".equals(liveBean.getTournament_type())) {
                holder.typeIcon.setImageResource(R.mipmap.icon_basketball);
            } else {
                holder.typeIcon.setImageResource(R.mipmap.icon_live_other_game);
            }
            holder.emptyView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            // Both logos load with the same placeholder and error image, chosen by the same
            // "1"/"2"/other rule as the type icon.
            Glide.with(context)
                    .load(liveBean.getHome_logo())
                    .apply(new RequestOptions().placeholder("1".equals(liveBean.getTournament_type()) ?
                            R.mipmap.icon_no_img_football :
                            "2".equals(liveBean.getTournament_type()) ?
                                    R.mipmap.icon_no_img_basketball :
                                    R.drawable.shape_r_21_gray)
                            .error("1".equals(liveBean.getTournament_type()) ?
                                    R.mipmap.icon_no_img_football :
                                    "2".equals(liveBean.getTournament_type()) ?
                                            R.mipmap.icon_no_img_basketball :
                                            R.drawable.shape_r_21_gray))
                    .into(holder.homeLogo);
            Glide.with(context)
                    .load(liveBean.getAway_logo())
                    .apply(new RequestOptions().placeholder("1".equals(liveBean.getTournament_type()) ?
                            R.mipmap.icon_no_img_football :
                            "2".equals(liveBean.getTournament_type()) ?
                                    R.mipmap.icon_no_img_basketball :
                                    R.drawable.shape_r_21_gray)
                            .error("1".equals(liveBean.getTournament_type()) ?
                                    R.mipmap.icon_no_img_football :
                                    "2".equals(liveBean.getTournament_type()) ?
                                            R.mipmap.icon_no_img_basketball :
                                            R.drawable.shape_r_21_gray))
                    .into(holder.awayLogo);
            holder.typeNameView.setText(liveBean.getLeague_name_zh());
            holder.homeNameView.setText(liveBean.getHome_team_zh());
            holder.awayNameView.setText(liveBean.getAway_team_zh());
            // State 0 is handled as not started in the else branch; any other state counts as
            // under way.
            if (liveBean.getState() != 0) {
                // Bold is set here and normal weight in the not-started branch, so a recycled row
                // never keeps the other weight.
                holder.statusView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                if ("1".equals(liveBean.getTournament_type()) || "2".equals(liveBean.getTournament_type())) {
                    // The score text is the home score, a colon, then the away score; for example,
                    // 2 and 1 give "2:1".
                    holder.statusView.setText(liveBean.getHome_score() + ":" + liveBean.getAway_score());
                    // && binds tighter than ||, so this reads as (football and state 2) or
                    // (basketball and state 50); those two cases get 0xFF2677EF, and all other
                    // football and basketball states get 0xFFFF4444.
                    if (liveBean.getState() == 2 && "1".equals(liveBean.getTournament_type()) ||
                            "2".equals(liveBean.getTournament_type()) && liveBean.getState() == 50) {
                        holder.statusView.setTextColor(0xFF2677EF);
                        holder.liveTimeView.setTextColor(0xFF2677EF);
                    } else {
                        holder.liveTimeView.setTextColor(0xffFF4444);
                        holder.statusView.setTextColor(0xffFF4444);
                    }
                    if ("1".equals(liveBean.getTournament_type())) {
                        // Football states 1 and 3 show the running minute from on_time with a ’
                        // mark, so "37" becomes "37’"; other states show the text from
                        // MatchStatus.getStatusLabel.
                        if (liveBean.getState() == 1 || liveBean.getState() == 3) {
                            // When on_time holds the text "中场", "46’" is shown in its place.
                            if ("中场".equals(liveBean.getOn_time())) {
                                holder.liveTimeView.setText("46’");
                            } else {
                                holder.liveTimeView.setText(liveBean.getOn_time() + "’");
                            }
                        } else {
                            holder.liveTimeView.setText(MatchStatus.getStatusLabel(liveBean.getState()));
                        }
                    } else {
                        // Basketball state 50 shows the fixed text "中场" with no time.
                        if (liveBean.getState() == 50) {
                            holder.liveTimeView.setText("中场");
                        } else if ((liveBean.getState() == 1 || liveBean.getState() == 2 ||
                                liveBean.getState() == 3 || liveBean.getState() == 4) && "8".equals(liveBean.getLeague_id())) {
                            // For league id "8" in states 1 to 4, states 1 and 2 add the prefix
                            // "上半场 " and states 3 and 4 add "下半场 "; for example, state 3 with
                            // on_time "5" gives "下半场 5’".
                            holder.liveTimeView.setText((liveBean.getState() == 1 || liveBean.getState() == 2 ? "上半场 " : "下半场 ") + liveBean.getOn_time() + "’");
                        } else
                        if(liveBean.getState() == -1){
                            holder.liveTimeView.setText(MatchStatus.getPeriodLabel(liveBean.getState()));
                        }else {
                            holder.liveTimeView.setText(MatchStatus.getPeriodLabel(liveBean.getState()) + " " + liveBean.getOn_time() + "’");
                        }
                    }
                } else {
                    // Other tournament types in any started state get fixed grey text, "0:0" and
                    // "直播中", instead of scores.
                    holder.statusView.setTextColor(0xFF999999);
                    holder.liveTimeView.setTextColor(0xFF8B8B8B);
                    holder.statusView.setText("0:0");
                    holder.liveTimeView.setText("直播中");
                }
            } else {
                // Not started: the start time takes the score's place in the status view.
                holder.liveTimeView.setTextColor(0xFF8B8B8B);
                holder.liveTimeView.setText("未开始");
                holder.statusView.setText(liveBean.getStart_time());
                holder.statusView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                holder.statusView.setTextColor(0xFFAFB3BB);
            }
            // The strip is cleared first because a recycled row still holds the previous match's
            // anchor views; without this, cells would pile up on every bind.
            holder.containerLayout.removeAllViews();
            // Each cell is itemWidth wide and fills the strip's height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // One cell is added per anchor in list order; with no anchors, a single cell gets a
            // null user, so the strip is never empty.
            if (liveBean.getAnchor() != null && liveBean.getAnchor().size() > 0) {
                for (int i = 0; i < liveBean.getAnchor().size(); i++) {
                    LiveUserView liveUserView = new LiveUserView(context,
                            (TVUser) liveBean.getAnchor().get(i), liveBean);
                    holder.containerLayout.addView(liveUserView, params);
                }
            } else {
                LiveUserView liveUserView = new LiveUserView(context,
                        null, liveBean);
                holder.containerLayout.addView(liveUserView, params);
            }
            // The listener goes on contentView, not on the whole row, and captures this bind's
            // liveBean and groupPosition.
            holder.contentView.setOnClickListener(v -> openLiveMatch(liveBean, groupPosition, v));
        }
        return convertView;
    }

    /**
     * Starts LiveActivity only when the match has at least one anchor and its group's list is
     * non-null and non-empty; otherwise it shows the toast and returns.
     */
    private void openLiveMatch(LiveListData.LiveBean model, int groupPosition, View v) {
        if (model.getAnchor() == null || model.getAnchor().size() <= 0 ||
                ((LiveListData.LiveMatchEntity) getGroup(groupPosition)).getList() == null ||
                ((LiveListData.LiveMatchEntity) getGroup(groupPosition)).getList().size() <= 0) {
            showNoLiveToast();
            return;
        }
        // The extras carry the tournament type, the tournament id and the state, plus the first
        // anchor as a Parcelable under "data".
        context.startActivity(new Intent(context, LiveActivity.class)
                .putExtra("type", model.getTournament_type())
                .putExtra("id", model.getTournament_id())
                .putExtra("state", model.getState())
                .putExtra("data", (Parcelable) model.getAnchor().get(0)));
    }

    /**
     * Builds a Toast from the layout_sb_toast view with the text "暂无直播"; any exception while
     * building or showing it is swallowed.
     */
    public final void showNoLiveToast() {
        try {
            Toast mToast = new Toast(context.getApplicationContext());
            View view = LayoutInflater.from(context.getApplicationContext())
                    .inflate(R.layout.layout_sb_toast, null);
            ((TextView) view.findViewById(R.id.tvToast)).setText("暂无直播");
            mToast.setView(view);
            mToast.show();
        } catch (Exception e) {
        }
    }
}
