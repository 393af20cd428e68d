/*
 * Routes action sheet callbacks to static StructureFragment helpers, so index 0 leads to
 * moveCurrentUser and index 1 to removeCurrentUser for the fragment given at construction.
 */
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
        // The no-argument callback does nothing beyond clearActionSheet.
        StructureFragment.clearActionSheet(fragment);
    }

    /**
     * clearActionSheet runs for every index, and only 0 and 1 trigger anything more.
     */
    @Override
    public final void a(int i)
    {
        StructureFragment.clearActionSheet(fragment);
        if(i == 0)
        {
            StructureFragment.moveCurrentUser(fragment);
            return;
        }
        if(i == 1)
            StructureFragment.removeCurrentUser(fragment);
    }

    final StructureFragment fragment;
}
