package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Cancel handler for the group-move dialog, which runs no action.
 */
final class StructureFragment$11$2 implements android.content.DialogInterface.OnClickListener {

    StructureFragment$11$2(StructureFragment$11 parent)
    {
        outer = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment$11 outer;
}
