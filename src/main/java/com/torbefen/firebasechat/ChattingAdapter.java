/*
 * Renders each ChatModel as an outgoing bubble when its sender id matches the current user,
 * otherwise as an incoming bubble, with the matching avatar and a read-status icon for outgoing
 * messages. Web URLs in the message text become links that open WebViewActivity. Tapping a row
 * toggles the model's own isSelected flag, adds or removes it from selectedList and passes that
 * list to ChattingActivity.setCopyView. Selection state lives on the shared ChatModel objects, so
 * onBindViewHolder can restore a row's highlight whenever a holder is rebound.
 */
package com.torbefen.firebasechat;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbefen.R;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.base.BaseActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.utils.AppConstants;
import com.torbefen.utils.InternalLinkMovementMethod;
import com.torbefen.utils.UtilFunctions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 *===============================  ChattingAdapter=======================================
 *
 * Adapter showing the incoming and outgoing messages of a chat, with selectable rows
 *
 */

public class ChattingAdapter extends RecyclerView.Adapter<ChattingAdapter.MyViewHolder> {
    private List<ChatModel> chatModelList;
    private UserModel chattingUser;
    UserModel currentUser;
    Context context;
    /**
     * Only the row click listener changes this list. It starts empty, and models are appended in
     * the order they are tapped.
     */
    private ArrayList<ChatModel> selectedList = new ArrayList<>();



    /**
     * Each holder inflates both bubble layouts, and every bind hides one of them, so any holder
     * can show either direction.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_msg_incoming;
        TextView tv_msg_outgoing;
        RelativeLayout rl_incoming;
        RelativeLayout rl_outgoing;
        ImageView iv_user_incoming;
        ImageView iv_user_outgoing;
        ImageView iv_msg_status;

        public MyViewHolder(View view) {
            super(view);
            rl_incoming = view.findViewById(R.id.rl_incoming);
            rl_outgoing = view.findViewById(R.id.rl_outgoing);
            tv_msg_incoming = view.findViewById(R.id.tv_incoming);
            tv_msg_outgoing = view.findViewById(R.id.tv_outgoing);
            iv_user_incoming = view.findViewById(R.id.iv_user_incoming);
            iv_user_outgoing = view.findViewById(R.id.iv_user_outgoing);
            iv_msg_status = view.findViewById(R.id.iv_msg_status);

        }
    }

    public ChattingAdapter(List<ChatModel> chatModelList, UserModel chattingUser, Context context) {
        this.chatModelList = chatModelList;
        this.chattingUser = chattingUser;
        this.context = context;
        // Read once here, so the adapter keeps whatever user FirebaseUtils.currentUser held when
        // it was constructed.
        this.currentUser = FirebaseUtils.currentUser;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chatting_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ChatModel chatModel = chatModelList.get(position);
        // Holders are recycled, so an unselected row must set colour 0 (transparent) explicitly to
        // clear a highlight left by an earlier row.
        holder.itemView.setBackgroundColor(chatModel.getIsSelected()
                ? context.getResources().getColor(R.color.borderColorTrans) : 0);

        if (chatModel.getSenderId().equals(currentUser.getUserId())) {
            holder.rl_outgoing.setVisibility(View.VISIBLE);
            holder.rl_incoming.setVisibility(View.GONE);
            // Only the value 1 counts as read; every other value shows the unread icon.
            if (chatModel.getIsRead() == 1) {
                holder.iv_msg_status.setImageResource(R.drawable.icon_read);
            } else {
                holder.iv_msg_status.setImageResource(R.drawable.icon_unread);
            }
            setTextViewHTML(holder.tv_msg_outgoing, chatModel.getMsgText(), context);


            // An image is requested only for a non-null, non-empty URL. It is resized to 150x150
            // and centre-cropped, with the blank profile drawable shown while loading and on
            // error.
            if(currentUser!=null){
                if(currentUser.getProfileImg()!=null && !currentUser.getProfileImg().equals(""))
                    Picasso.get().load(currentUser.getProfileImg()).error(R.drawable.blank_profile_hi).placeholder(R.drawable.blank_profile_hi)
                            .resize(150, 150).centerCrop()
                            .into(holder.iv_user_outgoing);
            }
            // Tapping your own avatar opens CardActivity at position 0 with the self user type and
            // the "your profile" title.
            holder.iv_user_outgoing.setOnClickListener(v -> {
                Intent intent=new Intent(context, CardActivity.class);
                intent.putExtra(AppConstants.PutExtraKeys.INSTANCE.getPositionKey(),0);
                intent.putExtra(AppConstants.PutExtraKeys.INSTANCE.getPageTitleKey(),context.getString(R.string.your_profile));
                intent.putExtra(AppConstants.PutExtraKeys.INSTANCE.getTypeKey(), AppConstants.Companion.getUSERTYPE_SELF());
                context.startActivity(intent);
            });

        } else {
            holder.rl_outgoing.setVisibility(View.GONE);
            holder.rl_incoming.setVisibility(View.VISIBLE);
            setTextViewHTML(holder.tv_msg_incoming, chatModel.getMsgText(), context);

            if(chattingUser!=null){
                if(chattingUser.getProfileImg()!=null && !chattingUser.getProfileImg().equals(""))
                    Picasso.get().load(chattingUser.getProfileImg()).error(R.drawable.blank_profile_hi).placeholder(R.drawable.blank_profile_hi)
                            .resize(150, 150).centerCrop()
                            .into(holder.iv_user_incoming);
            }
            holder.iv_user_incoming.setOnClickListener(v -> {
                // The cast requires the adapter to be built with a BaseActivity context; any other
                // context throws ClassCastException on tap.
                UtilFunctions.Companion.getOtherUserAccountInfoAndOpenCard((BaseActivity)context,chattingUser.getUserId());
            });
        }

        // The listener is re-attached on every bind so that it captures this row's model and
        // holder rather than a recycled row's.
        holder.itemView.setOnClickListener(view -> {
            chatModel.setIsSelected(!chatModel.getIsSelected());
            holder.itemView.setBackgroundColor(chatModel.getIsSelected() ? context.getResources().getColor(R.color.borderColorTrans) : 0);

            if (chatModel.getIsSelected()) {
                selectedList.add(chatModel);
            } else {
                selectedList.remove(chatModel);
            }


            // The same selectedList instance is passed on each tap, so the activity sees later
            // changes through that reference. Other contexts still toggle the selection but notify
            // no one.
            if(context instanceof ChattingActivity){
                ((ChattingActivity)context).setCopyView(selectedList);
            }
        });

    }

    /**
     * The text is wrapped as-is with no HTML parsing. Links come only from the Linkify call, which
     * scans the TextView's text for web URLs after the movement method is installed.
     */
    private void setTextViewHTML(TextView text, String html, Context context) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(html);


        text.setText(spannableStringBuilder);
        text.setMovementMethod(new InternalLinkMovementMethod(new InternalLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public boolean onLinkClicked(String url) {
                // The URL serves as both page title and address. Returning true marks the click as
                // handled.
                Intent intent=new Intent(context, WebViewActivity.class);
                intent.putExtra(AppConstants.Companion.getWebViewTitle(),url);
                intent.putExtra(AppConstants.Companion.getWebViewURL(),url);
                context.startActivity(intent);
                return true;
            }
        }));

        Linkify.addLinks(text, Linkify.WEB_URLS);
        // linkify the TextView




    }


    @Override
    public int getItemCount() {
        // The count follows the caller's list directly, so changes to that list need the usual
        // notify calls to reach the RecyclerView.
        return chatModelList.size();
    }
}
