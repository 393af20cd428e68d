package com.beltatra.fragment;

import android.content.DialogInterface;

/**
 * Click handler whose onClick does nothing, so choosing this button runs no action.
 */
final class StructureFragment$10 implements DialogInterface.OnClickListener {

    StructureFragment$10(StructureFragment structurefragment)
    {
        fragment = structurefragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }

    final StructureFragment fragment;
}
