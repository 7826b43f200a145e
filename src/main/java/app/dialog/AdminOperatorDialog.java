/*
 * Builds a full-screen pop-up menu that shows either a member menu or a message menu, chosen by
 * sendType. Callers set state through setOptions, setCanManage and setMessage, or their mask-based
 * default variants, before initView runs. initView is the only code that reads that state. It
 * shows or hides each button from the flags, and a later step can hide a button an earlier step
 * showed. Each option button sends its click to the single listener from getClickListener and then
 * closes the dialog; cancel only closes it.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * 群成员操作弹窗 点击成员或消息
 *
 */
public final class AdminOperatorDialog extends BaseDialog {
    /**
     * Uses the FullDialogTheme style; all other setup waits for initView.
     */
    public AdminOperatorDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }
    
    /**
     * initView looks up every button it touches in this layout, so each id it uses must exist here
     * or the cast and visibility calls fail.
     */
    @Override
    public int getLayoutId() {
        return R.layout.dialog_admin_operator_group;
    }
    
    /**
     * A role of 1 is one of the conditions for showing withdraw in the message menu.
     */
    public int role;
    
    /**
     * With the default "txt", a message menu built without setMessage shows the copy button.
     */
    public String msgType = "txt";
    
    /**
     * Bits in i choose defaults: 2 resets blockType to 0, 4 sets isValue to true, and 8 resets
     * groupAction to 0. role is always used as given, and the last argument is ignored. For
     * example, i = 10 (2 | 8) gives blockType 0 and groupAction 0, while isValue keeps the
     * caller's value.
     */
    public static AdminOperatorDialog setOptionsWithDefaults(AdminOperatorDialog dialog, boolean role, int blockType, boolean isValue, int groupAction, int i, Object ignore) {
        if ((i & 2) != 0) {
            blockType = 0;
        }
        if ((i & 4) != 0) {
            isValue = true;
        }
        if ((i & 8) != 0) {
            groupAction = 0;
        }
        return dialog.setOptions(role, blockType, isValue, groupAction);
    }
    
    /**
     * Shows remove, mute and set-admin in the member menu and group delete in the message menu.
     */
    public boolean canManage;
    
    /**
     * 1 shows remove-admin and lift-mute; any other value hides them.
     */
    public int operateType;

    /**
     * While true, tvChat keeps its layout visibility in the member menu; false hides it.
     */
    public boolean showHiddenOption = true;
    /**
     * A nonzero value combined with an operateType other than 1 hides the forbid, remove and
     * set-admin buttons, even when canManage is true.
     */
    public int groupAction;
    /**
     * Changes only canManage and returns this for chaining, while setOptions overwrites four
     * fields at once.
     */
    public final AdminOperatorDialog setCanManage(boolean canManage) {
        this.canManage = canManage;
        return this;
    }
    
    /**
     设置按钮选项
     **/
    public final AdminOperatorDialog setOptions(boolean role, int blockType, boolean isHidden, int groupAction) {
        showHiddenOption = isHidden;
        canManage = role;
        operateType = blockType;
        this.groupAction = groupAction;
        return this;
    }
    
    /**
     * Same mask scheme: 2 sets role 0, 4 sets blockType 0, 8 sets msgType "txt", 16 sets
     * permission false; sendType has no default.
     */
    public static AdminOperatorDialog setMessageWithDefaults(AdminOperatorDialog dialog, int sendType, int role, int blockType, String msgType, boolean permission, int mask, Object ignore) {
        // Example: mask 6 (2 | 4) sets role and blockType to 0, keeps msgType and permission, and
        // passes sendType through unchanged.
        if ((mask & 2) != 0) {
            role = 0;
        }
        if ((mask & 4) != 0) {
            blockType = 0;
        }
        if ((mask & 8) != 0) {
            msgType = "txt";
        }
        if ((mask & 16) != 0) {
            permission = false;
        }
        return dialog.setMessage(sendType, role, blockType, msgType, permission);
    }
    
    /**
     * 设置消息
     */
    public final AdminOperatorDialog setMessage(int sendType, int role, int blockType, String msgType, boolean canFlag) {
        this.allowRecall = canFlag;
        this.sendType = sendType;
        this.role = role;
        this.timestamp = blockType;
        this.msgType = msgType;
        return this;
    }
    
    public boolean allowRecall;

    /**
     * 0 builds the member menu; every other value builds the message menu.
     */
    public int sendType;
    /**
     * Holds seconds, because initView subtracts it from System.currentTimeMillis() / 1000.
     */
    public int timestamp;
    @Override
    public void initView() {
        // Only one of the two menu containers is made visible, so each build shows either member
        // or message buttons.
        if (sendType == 0){
            ((LinearLayout) findViewById(ResourceIds.llMemberMenu)).setVisibility(View.VISIBLE);
            // These three buttons may be hidden again in the groupAction check below, which runs
            // later and wins.
            if (canManage) {
                ((TextView) findViewById(R.id.tvPutUser)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvForbidden)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(ResourceIds.tvSetAdmin)).setVisibility(View.VISIBLE);
            }
            // Only an explicit false hides tvChat; with the default true its visibility stays as
            // the layout defines it.
            if (!this.showHiddenOption) {
                ((TextView) findViewById(ResourceIds.tvChat)).setVisibility(View.GONE);
            }
            // The else branch sets GONE explicitly, so these two buttons stay hidden whatever the
            // layout default is.
            if (operateType == 1) {
                ((TextView) findViewById(R.id.tvDeleteAdmin)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvCancelForbidden)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.tvDeleteAdmin)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvCancelForbidden)).setVisibility(View.GONE);
                // Because this runs after the canManage step, it overrides it. Example: canManage
                // true, operateType 0 and groupAction 1 leaves forbid, remove and set-admin
                // hidden.
                if (groupAction != 0) {
                    // 即便有管理员权限也不显示以下按钮
                    ((TextView) findViewById(R.id.tvForbidden)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tvPutUser)).setVisibility(View.GONE);
                    ((TextView) findViewById(ResourceIds.tvSetAdmin)).setVisibility(View.GONE);
                }
            }
        } else {
            // Group delete is shown only for managers, but the msgType checks below can hide it
            // again.
            if (canManage) {
                ((TextView) findViewById(R.id.tvGroupDelete)).setVisibility(View.VISIBLE);
            }
            ((LinearLayout) findViewById(ResourceIds.llMessageMenu)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ResourceIds.tvDelete)).setVisibility(View.VISIBLE);
            // Recall needs role 1 and a message under 180 seconds old. With now at 1000179 and
            // timestamp 1000000 the difference is 179 and withdraw shows; at 180 it stays hidden. An
            // unset timestamp of 0 never qualifies.
            if (role == 1 && (System.currentTimeMillis() / 1000 - timestamp < 180)) {
                ((TextView) findViewById(R.id.tvWithdraw)).setVisibility(View.VISIBLE);
            }
            // These checks run after group delete, delete and withdraw were shown, so call and group_notice
            // messages hide them again, group delete included for managers.
            if (Intrinsics.areEqual(msgType, "txt")) {
                ((TextView) findViewById(ResourceIds.tvCopy)).setVisibility(View.VISIBLE);
            } else if (Intrinsics.areEqual(msgType, "file")) {
                ((TextView) findViewById(ResourceIds.tvCopy)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(ResourceIds.tvCopy)).setText("下载");
                // For a file message with role 1, the download button that was just relabelled and
                // shown is hidden. For types other than the four checked here, copy keeps its
                // layout visibility.
                if (role == 1) {
                    ((TextView) findViewById(ResourceIds.tvCopy)).setVisibility(View.GONE);
                }
            } else if (Intrinsics.areEqual(msgType, "call") || Intrinsics.areEqual(msgType, "group_notice")) {
                ((TextView) findViewById(ResourceIds.tvCopy)).setVisibility(View.GONE);
                ((TextView) findViewById(ResourceIds.tvDelete)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvWithdraw)).setVisibility(View.GONE);
                ((TextView) findViewById(ResourceIds.tvForward)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvGroupDelete)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvCollection)).setVisibility(View.GONE);
            }
        }
        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Each listener below passes the dialog and the clicked view to a static handler,
                // and the handler does the work.
                AdminOperatorDialog.onCancelClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvChat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionOneClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvChat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionSevenClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvDeleteAdmin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionTwoClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvCancelForbidden)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionThreeClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvForbidden)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionFourClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvPutUser)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionFiveClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvSetAdmin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionSixClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvCopy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionEightClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionNineClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvWithdraw)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionTenClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvGroupSelected)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionElevenClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvForward)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionTwelveClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvCollection)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionThirteenClick(AdminOperatorDialog.this, it);
            }
        });
        ((TextView) findViewById(R.id.tvGroupDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AdminOperatorDialog.onOptionFourteenClick(AdminOperatorDialog.this, it);
            }
        });
        // Runs after all visibility changes and listeners are in place.
        applyStyles();
        // Clears the window background so that only the layout draws around the menu.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    /**
     * Closes without calling the click listener, so the caller is not told about a cancel.
     */
    public static final void onCancelClick(AdminOperatorDialog this$0, View it) {
        this$0.dismiss();
    }

    /**
     * Reads the listener from the base dialog, which may be null. It calls the listener with the
     * clicked view before dismissing, so the listener runs while the dialog is still showing.
     */
    public static final void onOptionOneClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Handles tvChat clicks. It forwards the click the same way as the other options.
     */
    public static final void onOptionSevenClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvDeleteAdmin. All options share one listener, so the view passed in is the only
     * thing that tells the caller which action was chosen.
     */
    public static final void onOptionTwoClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvCancelForbidden, which initView shows only when operateType is 1.
     */
    public static final void onOptionThreeClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvForbidden.
     */
    public static final void onOptionFourClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvPutUser.
     */
    public static final void onOptionFiveClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvSetAdmin, which is shown only to managers and hidden when groupAction is nonzero.
     */
    public static final void onOptionSixClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvCopy, which reads "下载" for file messages, so the caller must treat the same view
     * as either copy or download.
     */
    public static final void onOptionEightClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvDelete. Call and group_notice messages hide this button.
     */
    public static final void onOptionNineClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvWithdraw, which is shown only for role 1 within 180 seconds.
     */
    public static final void onOptionTenClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvGroupSelected. initView never changes its visibility, so the layout alone decides
     * whether it shows.
     */
    public static final void onOptionElevenClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvForward.
     */
    public static final void onOptionTwelveClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvCollection.
     */
    public static final void onOptionThirteenClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Bound to tvGroupDelete.
     */
    public static final void onOptionFourteenClick(AdminOperatorDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }
}
