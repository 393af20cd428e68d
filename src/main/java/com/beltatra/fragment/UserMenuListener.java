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
        StructureFragment.clearActionSheet(fragment);
    }

    @Override
    public final void a(int i)
    {
        // clearActionSheet always runs first, then indexes 0, 1 and 2 each trigger their own action and
        // any other index does nothing more.
        StructureFragment.clearActionSheet(fragment);
        if(i == 0)
        {
            StructureFragment.moveCurrentUser(fragment);
            return;
        }
        if(i == 1)
        {
            StructureFragment.removeCurrentUser(fragment);
            return;
        }
        if(i == 2)
            StructureFragment.showCurrentUserInfo(fragment);
    }

    final StructureFragment fragment;
}
