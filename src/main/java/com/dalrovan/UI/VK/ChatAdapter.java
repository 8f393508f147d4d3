/*
 * Binds a list of ChatMessage objects to chat rows in a ListView. getView reuses or inflates a row
 * and caches its child views in a ViewHolder. It then sets the bubble side and color, text, date
 * header, author, status icon, picture, click handling and margins from the message. Rows are
 * recycled, so each branch sets both the shown and the hidden state of the views it touches. The
 * add methods change the shared list in place and do not refresh the list, so the view only
 * updates after notifyDataSetChanged is called.
 */
package com.dalrovan.UI.VK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.dalrovan.FullScreenImageActivity;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ImageLoader;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Used both to get the layout inflater and to start the full-screen picture screen from a
	 * click.
	 */
	private Activity context;
    /**
     * The caller's list, read and appended to directly; a null list gives a count of zero.
     */
    private final List<ChatMessage> chatMessages;
    private ImageLoader imageLoader;
 
    public ChatAdapter(Activity context, List<ChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        // One loader per adapter, used by setImage for pictures given by URL.
        imageLoader = new ImageLoader(context);
    }
 
    @Override
    public int getCount() {
        return chatMessages != null ? chatMessages.size() : 0;
    }
 
    @Override
    public ChatMessage getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatMessage chatMessage = getItem(position);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        
        if (convertView == null) {
        	// Inflated without a parent; the row is built only when the list has no recycled view
        	// to hand back.
        	convertView = vi.inflate(R.layout.chat_message_listview_item, null);
        	holder = createViewHolder(convertView);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        boolean myMsg = chatMessage.getIsme();
        // Runs before the picture branch below, because that branch may clear the bubble
        // background set here; a recycled row gets its bubble back on each bind.
        setAlignment(holder, myMsg);
        holder.txtMessage.setText(chatMessage.getMessage());
        // An empty text hides the text view, so a picture-only message has no blank line.
        if (chatMessage.getMessage().equals(""))
        	holder.txtMessage.setVisibility(View.GONE);
        else
        	holder.txtMessage.setVisibility(View.VISIBLE);
        // Show the date header only when the date differs from the previous message
        try {
        // The first message has no previous one, so it always shows its date.
        if (position == 0 || !chatMessage.getDate().equals(getItem(position-1).getDate())) {
        	holder.date.setVisibility(View.VISIBLE);
        	holder.date.setText(chatMessage.getDate());
        } else {
        	holder.date.setVisibility(View.GONE);
        }
        } catch (Exception e) {Log.e("Exception", e.toString());}
        // If the date lookup above throws, the exception is logged and the date view keeps
        // whatever state the recycled row had.
        holder.txtInfo.setText(chatMessage.getTime());
        if (chatMessage.getUserName() != null) {
        	// The underline flag is ORed in, so the other paint flags on the view stay as they
        	// were.
        	holder.txtAuthor.setPaintFlags(holder.txtAuthor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        	holder.txtAuthor.setVisibility(View.VISIBLE);
        	holder.txtAuthor.setText(chatMessage.getUserName());
        }
        else {
        	holder.txtAuthor.setVisibility(View.GONE);
        	holder.txtAuthor.setText("");
        }
        
        // Hidden first; status 2 shows read, 0 shows sent and 1 shows delivered, and any other
        // value leaves the icon hidden.
        holder.send.setVisibility(View.GONE);
        if (chatMessage.getIsSend() == 2) {
			holder.send.setImageResource(R.drawable.read);
			holder.send.setVisibility(View.VISIBLE);
		}

		if (chatMessage.getIsSend() == 0) {
			holder.send.setImageResource(R.drawable.sent);
			holder.send.setVisibility(View.VISIBLE);
		}

		if (chatMessage.getIsSend() == 1) {
			holder.send.setImageResource(R.drawable.delivered);
			holder.send.setVisibility(View.VISIBLE);
		}
		
		// Only the picture view on the sender's side is filled; the other one is hidden.
		if (myMsg) {
			setImage(holder.imageTo, chatMessage);
			holder.imageFrom.setVisibility(View.GONE);
        } else {
        	setImage(holder.imageFrom, chatMessage);
        	holder.imageTo.setVisibility(View.GONE);
        }
        
        // With no picture, the time label sits to the right of the text box. Passing 0 to addRule
        // removes the right-alignment rule that an earlier picture row may have set.
        if (chatMessage.getUrlImage() == null && chatMessage.getImage() == null) {
        	holder.image.setVisibility(View.GONE);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtInfo.getLayoutParams();
    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    		params.addRule(RelativeLayout.RIGHT_OF, R.id.chat_company_reply_text);
    		params.rightMargin = 0;
    		params.bottomMargin = 5;
    		holder.txtInfo.setLayoutParams(params);
    		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
    		params2.bottomMargin = 0;
    		holder.content.setLayoutParams(params2);
        } else {
        	holder.image.setVisibility(View.VISIBLE);
        	// A picture message drops the bubble background. The time is pinned to the right with
        	// a right margin of 35 and a bottom margin of 10.
        	holder.contentWithBG.setBackgroundDrawable(null);
        	
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtInfo.getLayoutParams();
    		params.addRule(RelativeLayout.RIGHT_OF, 0);
    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    		params.rightMargin = 35;
    		params.bottomMargin = 10;
    		holder.txtInfo.setLayoutParams(params);
    		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
    		params2.bottomMargin = 10;
    		holder.content.setLayoutParams(params2);
        }
        
        // The click reads the message again by position. It passes the URL as UrlImage when there
        // is one, and otherwise the local path as PathImage.
        final View.OnClickListener listener = new View.OnClickListener() { public void onClick(final View v) {
			ChatMessage chatMessage = getItem(position);
			
			Intent intent = new Intent(context, FullScreenImageActivity.class);
			if (chatMessage.getUrlImage() != null) {
				intent.putExtra("UrlImage", chatMessage.getUrlImage());
			}
			else {
				intent.putExtra("PathImage", chatMessage.getPathImage());
			}
			context.startActivity(intent);
			}};
		holder.imageFrom.setOnClickListener(listener);
		holder.imageTo.setOnClickListener(listener);
        
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.chat_company_reply_text.getLayoutParams();
        // Only a text of 1 to 9 characters with no picture, such as "ok", gets the tight padding
        // and a right margin of 5.
        if (chatMessage.getMessage().length() > 0 && chatMessage.getMessage().length() < 10 && chatMessage.getUrlImage() == null && chatMessage.getImage() == null) {
            holder.txtMessage.setPadding(13, 10, 10, 13);
        	l.rightMargin = 5;
        }
        else {
            holder.txtMessage.setPadding(10, 10, 10, 30);
        	// Otherwise the bottom padding of 30 leaves room for the time label. The right margin
        	// is -50 for own messages and -40 for others.
        	if (myMsg) l.rightMargin = -17-33;
        	else l.rightMargin = -17-23;
        }
        holder.chat_company_reply_text.setLayoutParams(l);

        return convertView;
    }
 
	/**
	 * A URL takes priority and is loaded with a placeholder; otherwise an in-memory bitmap is
	 * shown, and with neither the view is hidden. The view is a square two thirds of the screen
	 * width, capped at 600. For example, a width of 720 gives 480 and 1080 gives 720, which is
	 * capped to 600; an unknown width of 0 gives 400.
	 */
	private void setImage(PorterShapeImageView image, ChatMessage chatMessage) {
		if (chatMessage.getUrlImage() == null) {
			image.setVisibility(View.GONE);
			if (chatMessage.getImage() != null) {
				image.setImageBitmap(chatMessage.getImage());
				image.setVisibility(View.VISIBLE);
			}
		} else {
			imageLoader.DisplayImage(chatMessage.getUrlImage(), image, R.drawable.none300);
			image.setVisibility(View.VISIBLE);
		}
		
		int size = 400;
		if (App.sWidth > 0)
			size = App.sWidth - App.sWidth/3;
		if (size > 600) size = 600;
		
		image.getLayoutParams().height = size;
		image.getLayoutParams().width = size;
	}

	/**
	 * Inserting at index 0 shifts every position by one, so each row's date header is recomputed
	 * on its next bind.
	 */
	public void addTop(ChatMessage chatMessage) {
        chatMessages.add(0, chatMessage);
    }
 
	public void add(ChatMessage chatMessage) {
        chatMessages.add(chatMessage);
    }
 
    public void add(List<ChatMessage> chatMessageList) {
        chatMessages.addAll(chatMessageList);
    }
 
    /**
     * Own messages use in_message_bg tinted with color_bubble_recieve and align right. Others use
     * out_message_bg tinted with color_bubble_send and align left. In each case the opposite
     * alignment rule is removed first.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        if (isMe) {
            holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
            
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            holder.contentWithBG.setLayoutParams(layoutParams);
 
            Drawable d = holder.contentWithBG.getBackground();
            d.setColorFilter(App.appContext.getResources().getColor(R.color.color_bubble_recieve), PorterDuff.Mode.SRC_ATOP);
            holder.contentWithBG.setBackgroundDrawable(d);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) holder.contentWithBG
                            .getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.contentWithBG.setLayoutParams(lp);
            
        } else {
        	holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);
        	
        	Drawable d = holder.contentWithBG.getBackground();
            d.setColorFilter(App.appContext.getResources().getColor(R.color.color_bubble_send), PorterDuff.Mode.SRC_ATOP);
            holder.contentWithBG.setBackgroundDrawable(d);
        	
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            holder.contentWithBG.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) holder.contentWithBG
                            .getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.contentWithBG.setLayoutParams(lp);
        }
    }
 
    /**
     * Looks up each child view once per inflated row, so recycled rows skip findViewById.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.date = (TextView) v.findViewById(R.id.date);
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.txtAuthor = (TextView) v.findViewById(R.id.txtAuthor);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.image = (RelativeLayout) v.findViewById(R.id.image);
        holder.content = (RelativeLayout) v.findViewById(R.id.content);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.send = (ImageView) v.findViewById(R.id.send);
        holder.imageFrom = (PorterShapeImageView) v.findViewById(R.id.n_messagefrombg);
        holder.imageTo = (PorterShapeImageView) v.findViewById(R.id.n_messagetobg);
        holder.chat_company_reply_text = (LinearLayout) v.findViewById(R.id.chat_company_reply_text);
 
        return holder;
    }
    
    /**
     * Stored as the row's tag and read back in getView when a view is recycled.
     */
    private static class ViewHolder {
    	public TextView date;
        public TextView txtMessage;
        public RelativeLayout image;
        public RelativeLayout content;
        public LinearLayout contentWithBG;
        public TextView txtInfo;
        public ImageView send;
        public TextView txtAuthor;
        public PorterShapeImageView imageFrom;
        public PorterShapeImageView imageTo;
        public LinearLayout chat_company_reply_text;
    }
}
