/*
 * Adapter that lists saved post drafts, showing for each a send-state icon, title, description,
 * last update time and image count. Tapping the icon of a draft that is not sending checks it, and
 * either reopens it in PostActivity with a toast naming what is missing, or marks it as sending,
 * stores that state through Draft.update and starts NewThreadService with the draft. setDraftList
 * only stores the reference, so a new list shows once the list view refreshes the adapter. Rows
 * are recycled through a ViewHolder kept in the view tag.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdatia.cdfaner.service.NewThreadService;
import com.obdatia.cdfaner.ui.PostActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.Draft;
import com.renvelor.dance.R;

import java.util.ArrayList;
import java.util.Date;

public class DraftAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setDraftList; getCount treats null as an empty list.
     */
    private ArrayList<Draft> draftList;

    public DraftAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<Draft> getDraftList() {
        return draftList;
    }

    public void setDraftList(ArrayList<Draft> draftList) {
        this.draftList = draftList;
    }

    @Override
    public int getCount() {
        return draftList == null ? 0 : draftList.size();
    }

    @Override
    public Draft getItem(int position) {
        // No bounds or null check; the list view asks only for positions below getCount.
        return draftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated only when there is no recycled view, and its child views are
        // cached so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_draft, null);
            holder.sendState = (ImageView) convertView.findViewById(R.id.send_state);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.imageNum = (TextView) convertView.findViewById(R.id.image_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Draft draft = getItem(position);
        // State 2 means sending; 1 and any other value, for example 0, show the not-sent icon.
        switch (draft.getSendState()) {
            case 1:
                holder.sendState.setImageResource(R.drawable.icon_draft_not_send);
                break;
            case 2:
                holder.sendState.setImageResource(R.drawable.icon_draft_sending);
                break;
            default:
                holder.sendState.setImageResource(R.drawable.icon_draft_not_send);
                break;
        }

        // A sending draft gets no click handler, and a recycled row has its old listener cleared
        // in the else branch so a tap cannot send the wrong draft.
        if (draft.getSendState() != 2) {
            holder.sendState.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A second tap before the row is bound again finds the draft already sending.
                    if (draft.getSendState() == 2) {
                        return;
                    }
                    // Checks run in order: title, then content, then category; the first one that
                    // fails shows a toast and reopens the draft for editing.
                    if (StringUtils.isEmpty(draft.getTitle())) {
                        showToast("请输入帖子标题");
                        Intent intent = new Intent(context, PostActivity.class);
                        intent.putExtra("draft", draft);
                        context.startActivity(intent);
                        return;
                    }

                    // Content counts as present if there is a description or at least one image,
                    // so an empty description with 2 images passes.
                    if (StringUtils.isEmpty(draft.getDesc()) && draft.getImageNum() == 0) {
                        showToast("请输入帖子内容");
                        Intent intent = new Intent(context, PostActivity.class);
                        intent.putExtra("draft", draft);
                        context.startActivity(intent);
                        return;
                    }

                    if (StringUtils.isEmpty(draft.getFid())) {
                        showToast("请选择帖子分类");
                        Intent intent = new Intent(context, PostActivity.class);
                        intent.putExtra("draft", draft);
                        context.startActivity(intent);
                        return;
                    }

                    // The sending state is stored before the service starts; this handler does not
                    // refresh the list, so the icon changes only when the row is bound again.
                    draft.setSendState(2);
                    Draft.update(context, draft);

                    Intent it = new Intent(context, NewThreadService.class);
                    it.putExtra("draft", draft);
                    context.startService(it);
                }
            });
        } else {
            holder.sendState.setOnClickListener(null);
        }

        // An empty title shows the placeholder text instead of a blank row.
        holder.title.setText(TextUtils.isEmpty(draft.getTitle()) ? "无标题" : draft.getTitle());

        // Set visible on every bind, so a recycled row never keeps a hidden message view.
        holder.message.setVisibility(View.VISIBLE);

        holder.message.setText(draft.getDesc());

        // Date(long) reads updatetime as milliseconds since the epoch.
        holder.time.setText(StringUtils.getFormatTime(new Date(draft.getUpdatetime()), "yyyy-MM-dd HH:mm:ss"));

        // A count of 3 shows "共3张图片"; zero clears the text, so a recycled row does not keep an old
        // count.
        holder.imageNum.setText(draft.getImageNum() > 0 ? "共" + draft.getImageNum() + "张图片" : "");

        return convertView;
    }

    /**
     * Caches one row's child views, stored as the row's tag.
     */
    class ViewHolder {
        ImageView sendState;
        TextView title;
        TextView message;
        TextView time;
        TextView imageNum;
    }

    /**
     * Short toast centered on screen, used for each validation message.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Twelve frames of 100 ms each give a 1.2 second loop that repeats, and the animation is
     * already started when returned.
     */
    private AnimationDrawable getAnimationDrawable() {
        AnimationDrawable animDrawable = new AnimationDrawable();
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_01), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_02), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_03), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_04), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_05), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_06), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_07), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_08), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_09), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_10), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_11), 100);
        animDrawable.addFrame(context.getResources().getDrawable(R.drawable.loading_12), 100);
        animDrawable.setOneShot(false);
        if (!animDrawable.isRunning())
            animDrawable.start();
        return animDrawable;
    }

}
