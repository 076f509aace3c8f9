/*
 * Renders comments from the cyan comment SDK: avatar, nickname, time, body text and support count.
 * A nonzero maxLines from the second constructor simply clips bodies with an ellipsis. With the
 * default zero, bodies are limited to six lines and a "more" view appears when the text runs
 * longer; once markExpanded records the comment id, later binds allow up to 100 lines. A body
 * starting with "[reply]" carries JSON that is rendered as HTML naming the person replied to.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 评论
 */
public class CommentAdapter extends RecyclerArrayAdapter<CommentItem> {

    /**
     * 星标文本
     */
    private String starText;

    /**
     * list文本行数
     */
    private int maxLines;
    /**
     * 点击查看更多的评论id
     */
    private Map<String, String> expandedIds = new HashMap<>();

    public CommentAdapter(Context context) {
        super(context);
        starText = ResourceUtils.getString(R.string.book_comment_star_txt);
    }

    public CommentAdapter(Context context, int maxLines) {
        super(context);
        this.maxLines = maxLines;
        starText = ResourceUtils.getString(R.string.book_comment_star_txt);
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    /**
     * 记录用户已经点击过查看更多了
     */
    public void markExpanded(String commentId) {
        // Does not rebind the row itself; the new limit takes effect the next time setData runs
        // for this comment.
        expandedIds.put(commentId, commentId);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ArrayViewHolder<CommentItem>(viewGroup, R.layout.item_comment_layout) {

            @Override
            public void setData(CommentItem data) {
                super.setData(data);
                try {
                    final Comment cyanComment = data.getComment();
                    ImageView headImage = (ImageView) holder.getView(R.id.item_comment_image);
                    ImageLoader.displayImage(cyanComment.passport.img_url, headImage, R.drawable.person_headimg);
                    holder.setText(R.id.item_comment_username_txt, cyanComment.passport.nickname);
                    holder.setText(R.id.item_comment_time_txt, data.getCreateTime());
                    final TextView moreView = (TextView) holder.getView(R.id.visible_more_view);
                    final TextView contentView = (TextView) holder.getView(R.id.item_comment_content_txt);
                    //超过6行就显示更多，否则隐藏
                    if (maxLines != 0) {
                        contentView.setMaxLines(maxLines);
                        contentView.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        // Ids are looked up in their string form, so callers of markExpanded must
                        // pass the id as the same text.
                        if (expandedIds.containsKey(String.valueOf(cyanComment.comment_id))) {
                            moreView.setVisibility(View.GONE);
                            contentView.setMaxLines(100);
                        } else {
                            contentView.setMaxLines(6);
                            // The line count is not available until the text has been laid out, so
                            // the check is posted to run after layout rather than performed
                            // inline.
                            contentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentView.getLineCount() > 6) {
                                        moreView.setVisibility(View.VISIBLE);
                                    } else {
                                        moreView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    String content = cyanComment.content;
                    if (content.startsWith("[reply]")) {
                        try {
                            // The remainder must be a JSON object; optString yields "" for any
                            // missing key. If parsing throws, the catch shows this stripped text
                            // as plain text.
                            content = content.substring("[reply]".length(), content.length());
                            JSONObject replyJson = new JSONObject(content);
                            /**
                             * 被回复人的名字
                             */
                            String by_reply_name = replyJson.optString("by_reply_name");
                            /**
                             * 被回复人的内容
                             */
                            String by_reply_content = replyJson.optString("by_reply_content");
                            /**
                             * 回复人的内容
                             */
                            String comment = replyJson.optString("comment");
                            // Each user-supplied part is HTML-escaped before being placed around
                            // the font tag, so only the tag added here is read as markup; e.g.
                            // comment "hi", name "B" and content "x" give "hi//  <font
                            // …>@B</font>：x".
                            content = TextUtils.htmlEncode(comment) + "" + "//  <font color='"
                                    + ColorUtils.getHexColor(R.color.app_normal_color) + "'>@" + TextUtils.htmlEncode(by_reply_name) + "</font>：" + TextUtils.htmlEncode(by_reply_content);
                            contentView.setText(Html.fromHtml(content));

                        } catch (Exception e) {
                            e.printStackTrace();
                            contentView.setText(content);
                        }
                    } else {
                        contentView.setText(content);
                    }
                    TextView praiseTxtView = (TextView) holder.getView(R.id.item_comment_praise_count_txt);
                    // A zero count shows the star text instead of "0". Both branches set the
                    // colour, because rows are reused.
                    praiseTxtView.setText((cyanComment.support_count == 0) ? starText : String.valueOf(cyanComment.support_count));
                    if (cyanComment.support_count == 0) {
                        praiseTxtView.setTextColor(ResourceUtils.getColor(R.color.color_949494));
                    } else {
                        praiseTxtView.setTextColor(ResourceUtils.getColor(R.color.color_3498DB));
                    }
                } catch (Exception e) {
                    // The whole bind shares this one catch, so any exception stops the bind at
                    // that point and the remaining views keep what they showed before.
                    e.printStackTrace();
                }
            }
        };
    }
}
