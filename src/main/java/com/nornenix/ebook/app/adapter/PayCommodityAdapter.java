/*
 * Shows PayCommodity items as selectable rows, with at most one row selected. setSelectedPosition
 * stores the position and rebinds every row, and bindData marks as selected only the row whose
 * position matches. The initial value of -1 means no row is selected.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.PayCommodity;

public class PayCommodityAdapter extends BaseRecyclerAdapter<PayCommodity> {

    private int selectedPosition = -1;

    public PayCommodityAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_reward_commodity_layout;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, PayCommodity data) {
        holder.setText(R.id.item_pay_commodity_title_txt, data.getWords());
        // A non-empty price is shown as is; otherwise priceshow and money are joined by a space,
        // so "9.99" and "USD" give "9.99 USD".
        holder.setText(R.id.item_pay_commodity_price_txt, !TextUtils.isEmpty(data.getPrice()) ? data.getPrice() : data.getPriceshow() + " " + data.getMoney());
        // Any negative position clears the selection on all rows.
        if (selectedPosition >= 0 && position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

}
