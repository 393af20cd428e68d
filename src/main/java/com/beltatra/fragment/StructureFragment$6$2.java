package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Cancel handler for the user-move dialog, which runs no action.
 */
final class StructureFragment$6$2 implements android.content.DialogInterface.OnClickListener {

    StructureFragment$6$2(StructureFragment$6 parent)
    {
        outer = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment$6 outer;
}
