package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Click handler with an empty onClick, so this button runs no action.
 */
final class StructureFragment$5 implements android.content.DialogInterface.OnClickListener {

    StructureFragment$5(StructureFragment structurefragment)
    {
        fragment = structurefragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment fragment;
}
