package com.jaltetix.m00.oscard.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaltetix.m00.oscard.R;

/**
 * 底部導覽列的未讀數徽章
 */
public class BottomNavigationHelper {

    private BottomNavigationHelper() {
    }

    /**
     * Shows count on the item's badge (layout_message_badge), adding the badge on first use. null
     * or "0" removes the badge.
     */
    public static void showBadge(Context context, BottomNavigationView bottomNavigationView, int itemId, String count) {
        // Child 0 of the BottomNavigationView is its menu view, which holds one item view per
        // menu item, each with the item's id.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        BottomNavigationItemView itemView = menuView.findViewById(itemId);
        TextView tvMessageBadge = itemView.findViewById(R.id.tvMessageBadge);

        if (count == null || "0".equals(count)) {
            if (tvMessageBadge != null) {
                itemView.removeView(tvMessageBadge);
            }
            return;
        }
        if (tvMessageBadge == null) {
            tvMessageBadge = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_message_badge, itemView, false);
            itemView.addView(tvMessageBadge);
        }
        tvMessageBadge.setText(count);
    }
}
