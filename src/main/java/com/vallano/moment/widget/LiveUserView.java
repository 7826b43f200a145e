/*
 * Fills a user tile from a TVUser. With a user, it loads the avatar through Glide with a default
 * placeholder, shows the username and opens LiveActivity on click. Without one, it shows a fixed
 * empty-user image and hides the name. The parent live entry supplies the tournament type, id and
 * state that are passed to the activity.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.entity.live.LiveListData;
import com.vallano.moment.entity.live.TVUser;
import com.vallano.moment.module.live.LiveActivity;

import app.res.ResourceIds;
import app.download.AvatarUrlHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;

public final class LiveUserView
        extends BaseLayout {

    public LiveUserView(Context context,
                        TVUser tvUser,
                        LiveListData.LiveBean bean) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // bean must be non-null even when tvUser is null; a null bean throws here.
        Intrinsics.checkNotNullParameter(bean, "parent");
        if (tvUser != null) {
            ((TextView) findViewById(ResourceIds.tvUsername))
                    .setVisibility(0);
            // Any exception while building the avatar request or setting the name is dropped. By
            // then the name is already visible, and the click listener below is still set.
            try {
                Glide.with(context).load(AvatarUrlHelper.buildUrl(tvUser.getFace())).apply(new RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                        .into((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
                ((TextView) findViewById(ResourceIds.tvUsername))
                        .setText(tvUser.getUsername());
            } catch (Exception ignored) {
            }
            this.setOnClickListener(view -> onItemClick(context, tvUser, bean, view));
        } else {
            Glide.with(context).load(R.mipmap.icon_empty_live_user_1).into((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
            ((TextView) findViewById(ResourceIds.tvUsername))
                    .setVisibility(8);
        }
    }

    public static final void onItemClick(Context context, TVUser entity, LiveListData.LiveBean parent, View view) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(parent, "$parent");
        // Starts LiveActivity with four extras: the user under data, and the parent's tournament
        // type, tournament id and state under type, id and state.
        AnkoInternals.internalStartActivity(context, LiveActivity.class, new Pair[]{TuplesKt.to("data", entity), TuplesKt.to("type", parent.getTournament_type()), TuplesKt.to("id", parent.getTournament_id()), TuplesKt.to("state", parent.getState())});
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_living_user;
    }
}
