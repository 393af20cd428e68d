package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Negative-button handler of the group move dialog. Its empty body means cancelling sends no
 * request and changes nothing.
 */
final class MoveGroupCancelListener implements android.content.DialogInterface.OnClickListener {

    MoveGroupCancelListener(MoveGroupBranchSelectListener parent)
    {
        outer = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final MoveGroupBranchSelectListener outer;
}
