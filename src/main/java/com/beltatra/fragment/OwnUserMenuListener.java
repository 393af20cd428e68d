package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;

final class OwnUserMenuListener implements ActionSheet.a_2 {

    OwnUserMenuListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void a()
    {
        StructureFragment.access$5400(fragment);
    }

    /**
     * access$5400 runs for every index, and only 0 and 1 trigger anything more.
     */
    @Override
    public final void a(int i)
    {
        StructureFragment.access$5400(fragment);
        if(i == 0)
        {
            StructureFragment.access$6300(fragment);
            return;
        }
        if(i == 1)
            StructureFragment.access$6400(fragment);
    }

    final StructureFragment fragment;
}
