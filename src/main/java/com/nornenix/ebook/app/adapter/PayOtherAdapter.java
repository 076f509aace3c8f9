/*
 * Shows each PayOther as one line of the form name, full-width colon, account, with the account
 * part underlined and coloured color_3498DB.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.PayOther;
import com.nornenix.ebook.app.utils.ResourceUtils;

public class PayOtherAdapter extends BaseRecyclerAdapter<PayOther> {

    public PayOtherAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_reward_other_pay_layout;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, PayOther data) {
        // The parts are joined with the full-width colon "：", which the span start below searches
        // for.
        String paycontent = data.getPaycname() + "：" + data.getPaycaccount();
        SpannableString spannedString = new SpannableString(paycontent);
        // start is the index just after the first full-width colon. For example, "Bank：123" gives
        // start 5 and end 8, so the span covers "123". A name that itself contains "：" moves start
        // into the name.
        int start = paycontent.indexOf("：") + 1;
        int end = paycontent.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps both spans to exactly the given range.
        spannedString.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_3498DB)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.getTextView(R.id.item_other_pay_txt).setText(spannedString);
    }

}
