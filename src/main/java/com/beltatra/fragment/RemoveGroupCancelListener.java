package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Negative-button handler for removing a group. Its empty body means cancelling neither sends a
 * request nor changes state.
 */
final class RemoveGroupCancelListener implements DialogInterface.OnClickListener {

    RemoveGroupCancelListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment fragment;
}
