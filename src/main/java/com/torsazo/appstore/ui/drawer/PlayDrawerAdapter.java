/*
 * Supplies the rows of the navigation drawer list: a profile header at position 0, then each
 * section of drawer items with a separator row before it. The position mapping in getItem is what
 * getItemViewType and getView rely on, and getCount must agree with it. getView picks a layout by
 * view type and binds it. Clicks on item rows report to the drawer callbacks and then close the
 * drawer. currentAccount, the badge counts and avatarEnabled are read at bind time.
 */
package com.torsazo.appstore.ui.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.assistant.account.data.model.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 抽屉控件的ListView适配器。
 */
public final class PlayDrawerAdapter extends BaseAdapter {
    /**
     * 条目单击事件。
     */
     class ItemClickListener implements View.OnClickListener {

        final PlayDrawerLayout.DrawerItem item;

        ItemClickListener(PlayDrawerLayout.DrawerItem item) {
            this.item = item;
        }

        /**
         * Attached to the whole row in both bind methods; the callback runs before the drawer
         * closes.
         */
        @Override
        public final void onClick(View view) {
            callbacks.onPrimaryActionClicked((PlayDrawerLayout.PrimaryAction) item);
            drawer.closeDrawer();
        }
    }

    /**
     * Each inner list is one group of rows, and the adapter puts one separator before every group.
     */
    public final ArrayList<List<PlayDrawerLayout.DrawerItem>> sections = new ArrayList<>();
    public boolean accountListEnabled;
    /**
     * Read in getView to enable the header avatar and set its accessibility importance.
     */
    boolean avatarEnabled;

    private Context context;
    private PlayDrawerLayout.DrawerCallbacks callbacks;
    private PlayDrawerLayout drawer;
    private final LayoutInflater inflater;

    /**
     * 记录主要项上面的角标数。
     */
    public int primaryBadgeCount;

    /**
     * 记录次要项上面的角标数。
     */
    public int secondaryBadgeCount;

    public PlayDrawerAdapter(Context context, PlayDrawerLayout.DrawerCallbacks callbacks, PlayDrawerLayout drawer, ListView listView, boolean accountListEnabled) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.callbacks = callbacks;
        this.drawer = drawer;
        this.accountListEnabled = accountListEnabled;
    }

    @Override
    public final int getCount() {
        int length = 1;
        Iterator<List<PlayDrawerLayout.DrawerItem>> itemLists = sections.iterator();
        while (itemLists.hasNext()) {
            length += itemLists.next().size();
        }

        // Counts the header, every item and one separator per section: sections of 3 and 2 items
        // give 1 + 5 + 2 = 8 rows.
        return sections.size() + length;
    }

    @Override
    public final Object getItem(int position) {
        // Row 0 is the header, and its item is the current account's nickname.
        if (position == 0) {
            return currentAccount.nickName;
        }

        // Position 1 is the separator before the first section.
        int temp = position - 1;
        if (temp == 0) {
            return null;
        }

        // Walks the sections, stepping past the separator before each one: with sections of 3 and
        // 2 items, position 2 is section 0 item 0, position 5 is the separator, and position 6 is
        // section 1 item 0.
        for (List<PlayDrawerLayout.DrawerItem> items : sections) {
            temp--;
            if (temp < items.size()) {
                return items.get(temp);
            }

            // Since getCount leaves no row after the last section, this check yields a separator
            // only between sections.
            temp -= items.size();
            if (temp == 0) {
                return null;
            }
        }

        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, in line with hasStableIds returning false.
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        return 11;
    }

    @Override
    public final int getItemViewType(int position) {
        // The header is type 2, null items are separators (type 0), and every other row uses its
        // item's own viewType.
        if (position == 0) {
            return 2;
        }
        PlayDrawerLayout.DrawerItem item = (PlayDrawerLayout.DrawerItem) getItem(position);
        if (item == null) {
            return 0;
        }
        return item.viewType;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int viewType = getItemViewType(position);
        PlayDrawerLayout.DrawerItem item = null;
        // The header has no DrawerItem, so the lookup is skipped for it.
        if (2 != viewType) {
            item = (PlayDrawerLayout.DrawerItem) getItem(position);
        }
        // Types 3 and 4 share one layout and differ only in which badge count they show; any type
        // outside 0 to 4 throws.
        switch (viewType) {
            case 0:
                view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.play_drawer_secondary_actions_top_separator, parent, false);
                }
                break;
            case 1:
                view = bindPrimaryActionView(convertView, parent, item, true, false);
                break;
            case 2:
                view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.play_drawer_profile_info, parent, false);
                }
                PlayDrawerProfileInfoView profileView = (PlayDrawerProfileInfoView) view;
                profileView.configure(currentAccount);
                profileView.mProfileAvatarImage.setEnabled(avatarEnabled);
                // A disabled avatar is also hidden from accessibility services.
                ViewCompat.setImportantForAccessibility(profileView.mProfileAvatarImage, !avatarEnabled ? ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO : ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // A fresh listener is set on every bind. The identity check ignores clicks for any
                // account other than the current one, and the drawer closes only when the callback
                // returns true.
                profileView.mOnAvatarClickedListener = new PlayDrawerProfileInfoView.OnAvatarClickedListener() {
                    @Override
                    public final void onAvatarClicked(Account account) {
                        if (account == currentAccount && callbacks.onCurrentAccountClicked(account)) {
                            drawer.closeDrawer();
                        }
                    }
                };
                break;
            case 3:
                view = bindMineItem(convertView, item, parent);
                break;
            case 4:
                view = bindMineItem(convertView, item, parent);
                break;
            default:
                throw new UnsupportedOperationException("View type " + viewType + " not supported");
        }

        return view;
    }

    /**
     * Reuses convertView when given, else inflates the mine layout. It sets the title, start icon,
     * colour, click listener and padding, then the badge.
     */
    private View bindMineItem(View convertView, PlayDrawerLayout.DrawerItem item, ViewGroup parent) {
        ViewGroup view = convertView != null ? (ViewGroup) convertView
                : (ViewGroup) inflater.inflate(R.layout.drawer_item_mine, parent, false);
        TextView titleView = (TextView) view.findViewById(R.id.drawer_item_mine_title);
        TextView countView = (TextView) view.findViewById(R.id.drawer_item_mine_count);

        titleView.setText(item.title);
        Resources resources = parent.getResources();
        titleView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(item.iconResId), null, null, null);
        titleView.setTextColor(resources.getColor(R.color.play_fg_primary));
        view.setOnClickListener(new ItemClickListener(item));
        setStartPadding(titleView, resources.getDimensionPixelSize(R.dimen.play_drawer_item_left_padding));

        // Type 3 shows primaryBadgeCount and any other type shows secondaryBadgeCount; a count of
        // zero or less hides the badge view.
        if (3 == item.viewType) {
            if (primaryBadgeCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(primaryBadgeCount));
            } else {
                countView.setVisibility(View.GONE);
            }
        } else {
            if (secondaryBadgeCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(secondaryBadgeCount));
            } else {
                countView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private View bindPrimaryActionView(View convertView, ViewGroup parent, PlayDrawerLayout.DrawerItem item, boolean active, boolean greyOut) {
        Resources resources = parent.getResources();
        TextView textView = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.play_drawer_primary_action_active, parent, false));
        textView.setText(item.title);
        int imageId = item.iconResId;
        // Items without a positive icon id get their compound drawables cleared, so a recycled
        // view does not keep a previous row's icon.
        if (imageId > 0) {
            Drawable drawable = resources.getDrawable(imageId);
            if (greyOut) {
                // An alpha of 66 out of 255 dims the icon to about a quarter of full opacity.
                drawable.setAlpha(66);
            } else {
                drawable.setAlpha(255);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        textView.setTextColor(resources.getColor(R.color.play_fg_primary));
        textView.setOnClickListener(new ItemClickListener(item));
        setStartPadding(textView, resources.getDimensionPixelSize(R.dimen.play_drawer_item_left_padding));

        return textView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    private static void setStartPadding(TextView textView, int startPadding) {
        // Keeps the top, end and bottom padding and replaces only the start side, which ViewCompat
        // maps to left or right by layout direction.
        ViewCompat.setPaddingRelative(textView, startPadding, textView.getPaddingTop(), ViewCompat.getPaddingEnd(textView), textView.getPaddingBottom());
    }

    public Account currentAccount;
    public PlayDrawerLayout.DrawerDataListener primaryActionListener;
    public boolean showSecondaryActions;
}
