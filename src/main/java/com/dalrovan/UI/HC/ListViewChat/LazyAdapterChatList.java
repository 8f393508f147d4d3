package com.dalrovan.UI.HC.ListViewChat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;

import java.util.List;

public class LazyAdapterChatList extends ArrayAdapter<ChatList>{
	
	private static LayoutInflater inflater = null;
    public ImageLoaderRoundedCorners imageLoader; 
    private int mResLayout;
    List<ChatList> objects;
	
	public LazyAdapterChatList(Context context, int resource, List<ChatList> objects) {
		super(context, resource, objects);
		
		this.objects = objects;
        this.mResLayout = resource;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoaderRoundedCorners(context);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    View vi=convertView;
	   
	    ChatList chatList = getItem(position);
	   
	    if(convertView == null)
	        vi = inflater.inflate(mResLayout, null);
	    
	    TextView nameChatView = (TextView)vi.findViewById(R.id.namechat); // название
	    nameChatView.setText(chatList.name);

        TextView whenView = (TextView)vi.findViewById(R.id.when);
        if(chatList.when == null)
            whenView.setText("");
        else
            whenView.setText(chatList.when);

	    TextView lastMessageView = (TextView)vi.findViewById(R.id.lastmessage);
        lastMessageView.setMaxLines(2);
	    lastMessageView.setText(chatList.lastMessage);

        View new_message = vi.findViewById(R.id.circle);

        if (chatList.New)
            new_message.setVisibility(View.VISIBLE);
        else
            new_message.setVisibility(View.INVISIBLE);
	    
	    ImageView urlImageView = (ImageView)vi.findViewById(R.id.image);
	    
	    if (chatList.urlImage == null)
	    	imageLoader.DisplayImage("http://avatars.example/dalroVan/group_ava@2x.png", urlImageView, R.drawable.none);
		else
			imageLoader.DisplayImage(chatList.urlImage, urlImageView, R.drawable.none);
	    
	    return vi;
	}
	
	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public ChatList getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
        return position;
	}
}
