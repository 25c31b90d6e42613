/*
 * Adapts a list of NavDrawerItem objects to navigation drawer rows, choosing among three layouts
 * by row position alone. getItemViewType maps positions 2 and 3 to a badge row, position 7 to a
 * ticket-count row and every other position to a plain title row. getView then inflates or reuses
 * the matching layout, caches its child views in a ViewHolder stored as the view's tag, and fills
 * in the title plus any count. The constructor keeps a reference to the caller's list rather than
 * a copy, and the row position doubles as the item id.
 */
package welletix.com.myselftapeapp.Navigation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
    /**
     * Fixed list positions that get special rows; the drawer's item order has to match them,
     * because no field of the item selects the layout.
     */
    private final Integer PROJECTS = 2;
    private final Integer ENCODED_SELFTAPE_APP = 3;
    private final Integer BUY_TICKETS = 7;
    /**
     * Equals 3, the number of ResourceType values, so every view type returned by getItemViewType
     * (0 to 2) stays below getViewTypeCount, as ListView requires.
     */
    private final Integer MAX_RESOURCE_TYPE = ENCODED_SELFTAPE_APP;
    private Context mContext;
    private ArrayList<NavDrawerItem> mNavDrawerItems;
    /**
     * Shared across getView calls and reassigned in each one, so it only refers to the holder of
     * the row currently being bound.
     */
    private ViewHolder mViewHolder;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.mContext = context;
        this.mNavDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return mNavDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the row at position 4 gets id 4.
        return position;
    }

    /**
     * ListView keeps one recycle pool per type, so a convertView passed to getView always comes
     * from a row of the same type.
     */
    public int getViewTypeCount() {
        return MAX_RESOURCE_TYPE;
    }

    /**
     * Example: position 3 returns BADGE.ordinal() = 0, position 7 returns IMAGE.ordinal() = 1, and
     * position 5 returns TEXT.ordinal() = 2.
     */
    public int getItemViewType(int position) {
       if(position == PROJECTS || position == ENCODED_SELFTAPE_APP) {
            return ResourceType.BADGE.ordinal();
        }
        else if(position == BUY_TICKETS) {
            return ResourceType.IMAGE.ordinal();
        }
        else {
            return ResourceType.TEXT.ordinal();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //If the current Row Item resource is a Badge
        if(getItemViewType(position) == ResourceType.BADGE.ordinal()) {
            if (convertView == null) {
                // The holder lookup below runs only once per newly inflated view; reused views
                // skip it.
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_badge_item, null);

                mViewHolder = new ViewHolder();
                mViewHolder.drawerTitle = (TextView) convertView.findViewById(R.id.drawer_title);
                mViewHolder.badgeCount = (TextView) convertView.findViewById(R.id.badge_count);
                mViewHolder.badgeLayout = (RelativeLayout) convertView.findViewById(R.id.badge_layout);

                convertView.setTag(mViewHolder);
            } else {
                // A reused view carries the holder attached when it was inflated, so findViewById
                // is not repeated.
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // Each badge branch sets visibility every time, because a recycled badge view may
            // still show the badge state of the other badge row.
            if (position == PROJECTS) {

                //If there are any project(s) to be recorded for SelfTapes
                if (mNavDrawerItems.get(position).getNumberOfProjects() > 0) {
                    mViewHolder.badgeLayout.setVisibility(View.VISIBLE);
                    ((GradientDrawable) mViewHolder.badgeLayout.getBackground()).setColor(ContextCompat.getColor(mContext, R.color.primary_app_color));
                    // A project count of 4 displays as "4".
                    mViewHolder.badgeCount.setText(String.format("%d", mNavDrawerItems.get(position).getNumberOfProjects()));
                }

                //Else make Badge background Invisible so as to keep
                //the count ( blank otherwise when in invisible mode ) TextView centered vertically
                else {
                    mViewHolder.badgeLayout.setVisibility(View.INVISIBLE);
                }
            }
            else if (position == ENCODED_SELFTAPE_APP) {

                //If there are any encoded SelfTapes
                if (mNavDrawerItems.get(position).getNumberOfEncodedSelfTapes() > 0) {
                    mViewHolder.badgeLayout.setVisibility(View.VISIBLE);
                    ((GradientDrawable) mViewHolder.badgeLayout.getBackground()).setColor(ContextCompat.getColor(mContext, R.color.box_office_color));
                    mViewHolder.badgeCount.setText(String.format("%d", mNavDrawerItems.get(position).getNumberOfEncodedSelfTapes()));
                }

                //Else make Badge background Invisible so as to keep
                //the count ( blank otherwise when in invisible mode ) TextView centered vertically
                else {
                    mViewHolder.badgeLayout.setVisibility(View.INVISIBLE);
                }
            }

            mViewHolder.drawerTitle.setText(mNavDrawerItems.get(position).getTitle());
        }
        else if(getItemViewType(position) == ResourceType.IMAGE.ordinal()) {
            if (convertView == null) {
                // Ticket rows use their own layout, and the holder caches its number_of_tickets
                // view in place of the badge views.
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_image_item, null);

                mViewHolder = new ViewHolder();
                mViewHolder.drawerTitle = (TextView) convertView.findViewById(R.id.drawer_title);
                mViewHolder.numberOfTickets = (TextView) convertView.findViewById(R.id.number_of_tickets);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // Unlike the badges, which hide at zero, the ticket count has no zero check and is
            // written every time, so a count of 0 shows as "0".
            mViewHolder.numberOfTickets.setText(String.format("%d", mNavDrawerItems.get(position).getNumberOfTickets()));
            mViewHolder.drawerTitle.setText(mNavDrawerItems.get(position).getTitle());
        }
        else {
            if (convertView == null) {
                // Plain rows need only the title view, so the holder's other fields stay null.
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_item, null);

                mViewHolder = new ViewHolder();
                mViewHolder.drawerTitle = (TextView) convertView.findViewById(R.id.drawer_title);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.drawerTitle.setText(mNavDrawerItems.get(position).getTitle());
        }
        return convertView;
    }

    /**
     * Caches the child views of one inflated row; any field the row's layout does not use stays
     * null.
     */
    private static class ViewHolder {
        private TextView drawerTitle;
        private TextView badgeCount;
        private TextView numberOfTickets;
        private RelativeLayout badgeLayout;
    }

    /**
     * The ordinals BADGE 0, IMAGE 1 and TEXT 2 are the view type numbers handed to ListView.
     */
    private enum ResourceType {
        BADGE, IMAGE, TEXT;
    }
}
