package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Negative-button handler of the user move dialog. Its empty body means cancelling sends nothing
 * and leaves the model unchanged.
 */
final class MoveUserCancelListener implements android.content.DialogInterface.OnClickListener {

    MoveUserCancelListener(MoveUserBranchSelectListener parent)
    {
        outer = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final MoveUserBranchSelectListener outer;
}
