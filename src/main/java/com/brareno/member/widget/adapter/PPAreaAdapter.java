/*
 * Binds area items into list rows and highlights any item whose srl matches the district or county
 * srl held in the given MyArea. getViewHolder supplies PPAreaHolder instances, which setItemView
 * casts back to reach the row's text view.
 */
package com.brareno.member.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.api.model.AreaItem;
import com.brareno.member.api.model.MyArea;

public class PPAreaAdapter extends PPAdapter<AreaItem> {
    private final MyArea myArea;

    public PPAreaAdapter(Context context, MyArea myArea) {
        super(context, R.layout.pp_row_area);
        this.myArea = myArea;
    }

    @Override
    protected void setItemView(ViewHolder holder, AreaItem item) {
        PPAreaHolder areaHolder = (PPAreaHolder) holder;

        // Rows whose item has an empty name get no text or style update.
        if (!TextUtils.isEmpty(item.getName())) {
            areaHolder.tvArea.setText(item.getName());

            // A match on either srl marks the row as selected, so one district row and one county
            // row can both be highlighted.
            if (myArea.getDistrictSrl() == item.getSrl() || myArea.getCountySrl() == item.getSrl()) {
                areaHolder.tvArea.setTextColor(Color.parseColor("#3b3b3b"));
                areaHolder.tvArea.setBackgroundResource(R.drawable.pp_profile_item_area_selected_bg);
            } else {
                areaHolder.tvArea.setTextColor(Color.parseColor("#838b97"));
                areaHolder.tvArea.setBackgroundResource(R.drawable.pp_profile_item_bg);
            }
        }
    }

    @Override
    protected ViewHolder getViewHolder(View v) {
        return new PPAreaHolder(v);
    }

    private static class PPAreaHolder implements ViewHolder {
        private final TextView tvArea;

        private PPAreaHolder(View v) {
            tvArea = (TextView) v.findViewById(R.id.pp_tv_area);
        }
    }
}
