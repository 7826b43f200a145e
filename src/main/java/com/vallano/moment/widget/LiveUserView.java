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
import d.c.a.Glide;
import d.c.a.r.RequestOptions;

import f.TuplesKt;
import f.n.c.Intrinsics;

import kotlin.Pair;

public final class LiveUserView
        extends BaseLayout {

    public LiveUserView(Context context,
                        TVUser tvUser,
                        LiveListData.LiveBean bean) {
        super(context);
        Intrinsics.e(context, "context");
        Intrinsics.e(bean, "parent");
        // A null tvUser shows the empty-user image, hides the name and sets no click listener.
        if (tvUser != null) {
            ((TextView) findViewById(ResourceIds.tvUsername))
                    .setVisibility(0);
            // Any exception while loading the avatar or setting the name is swallowed; the name
            // stays visible even if it was never set.
            try {
                Glide.u(context).v(AvatarUrlHelper.fullUrl(tvUser.getFace())).a(new RequestOptions().h(R.mipmap.icon_default_avatar))
                        .c1((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
                ((TextView) findViewById(ResourceIds.tvUsername))
                        .setText(tvUser.getUsername());
            } catch (Exception ignored) {
            }
            this.setOnClickListener(view -> onItemClick(context, tvUser, bean, view));
        } else {
            Glide.u(context).u(R.mipmap.icon_empty_live_user_1).c1((CustomRoundImageView) findViewById(ResourceIds.ivAvatar));
            ((TextView) findViewById(ResourceIds.tvUsername))
                    .setVisibility(8);
        }
    }

    public static final void onItemClick(Context context, TVUser entity, LiveListData.LiveBean parent, View view) {
        Intrinsics.e(context, "$context");
        Intrinsics.e(parent, "$parent");
        // Hands tvUser and three fields of the bean to LiveActivity under the keys data, type, id
        // and state.
        k.d.a.a.AnkoInternals.c(context, LiveActivity.class, new Pair[]{TuplesKt.a("data", entity), TuplesKt.a("type", parent.getTournament_type()), TuplesKt.a("id", parent.getTournament_id()), TuplesKt.a("state", parent.getState())});
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_living_user;
    }
}
