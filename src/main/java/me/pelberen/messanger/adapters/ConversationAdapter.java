/*
 * Binds each Conversation of an inbox list to a package_row view, reusing rows through a
 * ViewHolder kept as the view's tag. A row shows the thread starter as its title, then the date
 * and a shortened body of the conversation's last message, and an unread badge. Every getView call
 * also posts a getStarter request to the shared PelberenQueue with the stored hash string and user
 * id. Its listener can replace the title once the reply arrives.
 */
package me.pelberen.messanger.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelberen.messanger.INotifyAdapter;
import me.pelberen.messanger.R;
import me.pelberen.messanger.response.StarterResponse;
import me.pelberen.messanger.response.inbox.Conversation;
import me.pelberen.messanger.response.inbox.Message;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;

public class ConversationAdapter extends BaseAdapter {


    private Context context;
    /**
     * Held by reference, not copied; getCount and getItem read it directly.
     */
    private List<Conversation> data;
    private INotifyAdapter fragment;

    public ConversationAdapter(Context context, INotifyAdapter fragment, List<Conversation> items) {
        this.context = context;
        this.data = items;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Conversation getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the conversation.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Conversation item = getItem(position);
        if (item != null) {
            final ViewHolder holder;
            // Views are inflated and looked up only for a new row; a recycled row takes its holder
            // from the tag.
            if (convertView == null) {
LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.package_row, parent, false);

                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView
                        .findViewById(R.id.conversation_row_title);
                holder.tvDate = (TextView) convertView
                        .findViewById(R.id.conversation_row_date);
                holder.tvDescription = (TextView) convertView
                        .findViewById(R.id.conversation_row_description);
                holder.tvMsgNum = (TextView) convertView.
                        findViewById(R.id.conversation_row_msg_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Records which conversation the row now shows, so a starter reply for an earlier
            // binding of this row can be told apart.
            holder.item = item;
            String title = item.getThreadStarter();
            // A null unread count is treated as zero, which hides the badge.
            int newMessages = 0;
            if(item.getNewMessages() != null)
            	newMessages = item.getNewMessages();
            // The last entry of the message list is the preview; an empty list makes get(-1) throw
            // IndexOutOfBoundsException.
            Message lastMessage = item.getMessages().get(item.getMessages().size()-1);
        	Date date = null;
			try {
				// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as day, abbreviated month and
				// time, using the device locale.
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastMessage.getDate());
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
            holder.tvDate.setText(new SimpleDateFormat("dd.MMM HH:mm", context.getResources().getConfiguration().locale).format(date));
            holder.tvTitle.setText(title);
            String description = lastMessage.getBody();
            // Bodies longer than 33 characters keep their first 33 and gain "...", so a
            // 40-character body becomes 36 characters; shorter bodies are kept whole.
            if(description.length() > 33)
            	description = description.substring(0, 33).concat("...");
            holder.tvDescription.setText(description);
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without unread
            // messages keep the same layout.
            if (newMessages > 0) {
            	holder.tvMsgNum.setVisibility(View.VISIBLE);
                holder.tvMsgNum.setText(String.valueOf(newMessages));
            } else {
                holder.tvMsgNum.setVisibility(View.INVISIBLE);
            }
            
            // A request is sent on every bind, including each time a row scrolls back into view.
            Map<String, String> params = new HashMap<String, String>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			params.put("hashstr", prefs.getString(context.getString(R.string.pref_hashstr), ""));
			params.put("sender", String.valueOf(prefs.getInt(context.getString(R.string.pref_user_id), -1)));
			String threadType = item.getThreadType();
			// The type "nonkfz" is sent as "non_kfz"; any other type is passed on unchanged.
			if(threadType.equals("nonkfz"))
				threadType = "non_kfz";
			params.put("t_type", threadType);
			params.put("t_id", String.valueOf(item.getThreadId()));
			
			RequestQueue rq = PelberenQueue.getRequestQueue();
			// The title starts as the thread starter from the inbox data. A successful response
			// overwrites it through this holder, unless the row has been bound to another
			// conversation since.
			GsonRequest<StarterResponse> gReq = PelberenWS.getStarter(starterSuccessListener(holder, item), starterErrorListener(), params);
			rq.add(gReq);
            
        }

        return convertView;
    }

    /**
     * Caches the row's views and the conversation it currently shows.
     */
    static class ViewHolder{
        TextView tvTitle;
        TextView tvDate;
        TextView tvDescription;
        TextView tvMsgNum;
        Conversation item;
    }
    /**
     * Captures this bind's holder and conversation; the title changes only when the result is 0
     * and holder.item is still that same object, compared by identity rather than equals.
     */
    private Response.Listener<StarterResponse> starterSuccessListener(final ViewHolder holder, final Conversation item) {
		return new Response.Listener<StarterResponse>() {
			@Override
			public void onResponse(StarterResponse response) {
				if(response.getResult() == 0 && holder.item == item){
					holder.tvTitle.setText(response.getStarter());						
				} 
			}
		};
	}

	private Response.ErrorListener starterErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// On failure the row keeps the thread starter from the inbox data.
			}

		};
	}
}
