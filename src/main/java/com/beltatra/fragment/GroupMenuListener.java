/*
 * Handles taps on the group action sheet. Closing it only clears the fragment's stored sheet.
 * Picking an item clears it too, then runs one action by index: 0 moves the current group, 1
 * removes it, 2 adds a branch.
 */
package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;

final class GroupMenuListener implements ActionSheet.a_2 {

    GroupMenuListener(StructureFragment fragment)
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
        // clearActionSheet runs for every index, and only 0, 1 and 2 do anything more.
        StructureFragment.clearActionSheet(fragment);
        if(i == 0)
        {
            // Each branch returns, so at most one action runs per pick.
            StructureFragment.moveCurrentGroup(fragment);
            return;
        }
        if(i == 1)
        {
            StructureFragment.removeCurrentGroup(fragment);
            return;
        }
        if(i == 2)
            StructureFragment.addBranch(fragment);
    }

    final StructureFragment fragment;
}
