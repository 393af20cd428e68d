package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;

final class UserMenuListener implements ActionSheet.a_2 {

    UserMenuListener(StructureFragment fragment)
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
        // access$5400 always runs first, then indexes 0, 1 and 2 each trigger their own action and
        // any other index does nothing more.
        StructureFragment.access$5400(fragment);
        if(i == 0)
        {
            StructureFragment.access$6300(fragment);
            return;
        }
        if(i == 1)
        {
            StructureFragment.access$6400(fragment);
            return;
        }
        if(i == 2)
            StructureFragment.access$6500(fragment);
    }

    final StructureFragment fragment;
}
