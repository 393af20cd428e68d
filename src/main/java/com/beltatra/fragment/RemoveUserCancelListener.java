package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Negative-button handler for removing a user. Its empty body means cancelling sends no request
 * and changes nothing.
 */
final class RemoveUserCancelListener implements android.content.DialogInterface.OnClickListener {

    RemoveUserCancelListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment fragment;
}
