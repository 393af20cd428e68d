/*
 * Bottom bar for picking users and teams, backed by one static list of Objects that every toolbar
 * and caller shares. Static helpers add, remove and query entries. Users are Long ids matched with
 * equals, while teams are matched by id, so two Team objects with the same id count once. The
 * static helpers never redraw a bar, so refresh must rebuild it from the list. Tapping a name
 * removes that entry, redraws the bar and calls onUnpicked. The confirm button calls onConfirm
 * only when at least minLimit entries are picked.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.session.OnlineUserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar of the pickers. The picked objects (Long user ids and Teams) are kept in one
 * process-wide list that the picker screens share and read back when they finish. The bar shows
 * them, removes one when it is tapped, and confirms the choice once at least minLimit are picked.
 */
public class UserPickerToolbar extends LinearLayout {
    /**
     * The list is static, so its contents outlive any one toolbar and stay until clearObjects or
     * the removal helpers drop them.
     */
    private static final ArrayList<Object> objects = new ArrayList<>();

    public interface PickChangeListener {
        void onPicked();

        void onUnpicked();

        void onConfirm();
    }

    private final LinearLayout itemsLayout;
    private final Button confirmButton;
    private PickChangeListener listener;
    private int maxLimit = 0;
    /**
     * The least number of picks needed to confirm. With the default of 1, an empty list disables
     * the button.
     */
    private int minLimit = 1;
    private List<Long> unSelectAbleUsers;

    public UserPickerToolbar(Context context) {
        this(context, null);
    }

    public UserPickerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(HORIZONTAL);
        scroll.addView(itemsLayout);
        // Zero width with weight 1 lets the scrolling names take all the room the confirm button
        // leaves.
        addView(scroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        confirmButton = new Button(context);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on each click rather than trusting the enabled state, because
                // static calls may have changed the list since the last refresh.
                if (objects.size() >= minLimit && listener != null) {
                    listener.onConfirm();
                }
            }
        });
        addView(confirmButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Draws the starting state, which may already hold picks made earlier because the list is
        // static.
        refresh();
    }

    public static ArrayList<Object> getObjects() {
        return objects;
    }

    public static boolean isChosen(Object object) {
        return objects.contains(object);
    }

    public static void add(Object object) {
        // Duplicates are found with equals, so two Long objects holding the same id count once.
        if (!objects.contains(object)) {
            objects.add(object);
        }
    }

    public static void remove(Object object) {
        objects.remove(object);
    }

    public static void clearObjects() {
        objects.clear();
    }

    /**
     * Drops the picked users and keeps the picked teams.
     */
    public static void clearUsers() {
        // Walks backwards so that removing by index never shifts entries that are still to be
        // checked.
        for (int i = objects.size() - 1; i >= 0; i--) {
            if (objects.get(i) instanceof Long) {
                objects.remove(i);
            }
        }
    }

    public static void addUser(Long userId) {
        add(userId);
    }

    public static void removeUser(Long userId) {
        // A Long argument selects remove(Object), not remove(int), so this deletes the id itself
        // and never an entry by position.
        objects.remove(userId);
    }

    public static boolean containsUser(Long userId) {
        return objects.contains(userId);
    }

    public static void addTeam(Team team) {
        // Teams are matched by id rather than equals, so another instance of an already picked
        // team is not added.
        if (!containsTeam(team)) {
            objects.add(team);
        }
    }

    public static void removeTeam(Team team) {
        for (int i = objects.size() - 1; i >= 0; i--) {
            // Removes every Team with that id, walking backwards as clearUsers does.
            if (objects.get(i) instanceof Team && ((Team) objects.get(i)).getId() == team.getId()) {
                objects.remove(i);
            }
        }
    }

    public static boolean containsTeam(Team team) {
        for (Object object : objects) {
            if (object instanceof Team && ((Team) object).getId() == team.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the bar from the shared list: one name per picked object and the count on the
     * confirm button.
     */
    public final void refresh() {
        itemsLayout.removeAllViews();
        // Iterates over a snapshot, so a change to the shared list while the bar is being built
        // cannot break the loop.
        for (final Object object : new ArrayList<>(objects)) {
            TextView item = new TextView(getContext());
            item.setPadding(12, 8, 12, 8);
            if (object instanceof Team) {
                item.setText(((Team) object).getName());
            } else if (object instanceof Long) {
                Contact user = OnlineUserManager.loadUser((Long) object, false, true);
                // When no user is found, the raw id is shown instead. An entry that is neither
                // Team nor Long gets an item with no text.
                item.setText(user != null ? user.getDisplayName() : String.valueOf(object));
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this exact entry, then redraws before telling the listener, so the
                    // listener sees the updated bar.
                    objects.remove(object);
                    refresh();
                    if (listener != null) {
                        listener.onUnpicked();
                    }
                }
            });
            itemsLayout.addView(item);
        }
        // Example: with 3 picks the button shows the ok text followed by (3); with none, it shows
        // only the ok text.
        confirmButton.setText(getContext().getString(R.string.ok) + (objects.isEmpty() ? "" : "(" + objects.size() + ")"));
        // With minLimit set to 0, the button stays enabled even when nothing is picked.
        confirmButton.setEnabled(objects.size() >= minLimit);
    }

    public final int getMaxLimit() {
        return maxLimit;
    }

    /**
     * 0 means no upper limit.
     */
    public final void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public final void setMinLimit(int minLimit) {
        this.minLimit = minLimit;
        // Redraws so that the button's enabled state follows the new limit at once.
        refresh();
    }

    public final List<Long> getUnSelectAbleUsers() {
        return unSelectAbleUsers;
    }

    public final void setUnSelectAbleUsers(List<Long> users) {
        this.unSelectAbleUsers = users;
    }

    public final void setOnUserListChange(PickChangeListener listener) {
        this.listener = listener;
    }
}
