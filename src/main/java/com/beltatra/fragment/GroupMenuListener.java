package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;

/**
 * Each index of a(int) triggers a different action.
 */
final class GroupMenuListener implements ActionSheet.a_2 {

    GroupMenuListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void a()
    {
        StructureFragment.access$5400(fragment);
    }

    @Override
    public final void a(int i)
    {
        // access$5400 runs for every index, and only 0, 1 and 2 do anything more.
        StructureFragment.access$5400(fragment);
        if(i == 0)
        {
            StructureFragment.access$6600(fragment);
            return;
        }
        if(i == 1)
        {
            StructureFragment.access$6700(fragment);
            return;
        }
        if(i == 2)
            StructureFragment.access$6800(fragment);
    }

    final StructureFragment fragment;
}
