/*
 * Shows a chat-style feedback thread and lets the user send messages and pull new replies. The
 * activity builds its views, gets the default conversation from the feedback SDK and binds it to
 * ReplyAdapter. The adapter reads the conversation's reply list on each call rather than keeping
 * its own copy. Sending appends a user reply locally, refreshes and scrolls the list, then calls
 * sync, and a swipe also calls sync. When developer replies arrive, the list is redrawn and
 * scrolled to the end. The contact button opens FeebackContactInfoActivity.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomFeedbackActivity extends Activity
{
	private final String TAG = CustomFeedbackActivity.class.getSimpleName();

	private Button contactInfoButton = null;

	private ListView feedbackListView = null;

	private FeedbackAgent feedbackAgent = null;
	
	private Conversation conversation = null;
	
	private Context context = null;
	
	private ReplyAdapter adapter = null;
	
	private Button sendBtn = null;
	
	private EditText inputEdit = null;
	
	private SwipeRefreshLayout swipeRefreshLayout = null;
	
	/**
	 * Two row layouts, one for each value getItemViewType returns; the list recycles a row only
	 * into a row of the same type.
	 */
	private final int VIEW_TYPE_COUNT = 2;
	
	private final int VIEW_TYPE_USER = 0;
	
	private final int VIEW_TYPE_DEV = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_feedback_activity);

		context = this;
		
		initViews();
		
		feedbackAgent = new FeedbackAgent(this);
		// getCount, getItem and getView all read getReplyList from this conversation, so it must
		// be set before the adapter is attached below.
		conversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new ReplyAdapter();
		feedbackListView.setAdapter(adapter);
		// Starts a sync at once so the list is redrawn through the callback set up in sync().
		sync();
	}

	private void initViews()
	{
		contactInfoButton = (Button) findViewById(R.id.fb_contact_info_btn);
		
		if(contactInfoButton != null)
		{
			contactInfoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Context context = CustomFeedbackActivity.this;
					Intent intent = new Intent(CustomFeedbackActivity.this,
							FeebackContactInfoActivity.class);
					context.startActivity(intent);
					overridePendingTransition(R.anim.activity_enter_from_right_to_left,
							R.anim.activity_exit_from_right_to_left);
				}
			});
		}
		
		feedbackListView = (ListView)findViewById(R.id.fb_reply_list);
		sendBtn = (Button)findViewById(R.id.fb_send_btn);
		inputEdit = (EditText)findViewById(R.id.fb_send_content);
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.fb_reply_refresh);
		
		sendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = inputEdit.getText().toString();
				// The field is cleared even when nothing is sent; TextUtils.isEmpty only rejects
				// zero length, so text made only of spaces is still added.
				inputEdit.getEditableText().clear();
				
				if(!TextUtils.isEmpty(content)) {
					// The reply is added to the local conversation first so it shows at once,
					// before sync runs.
					conversation.addUserReply(content);
					adapter.notifyDataSetChanged();
					
					scrollToBottom();
					sync();
				}
			}
		});
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				sync();
			}
		});
		
	}

	private void sync() {
		// Only onReceiveDevReply stops the refresh spinner and redraws the list; the send callback
		// is empty.
		conversation.sync(new SyncListener() {
            @Override
            public void onReceiveDevReply(final List<Reply> replyList) {
            	swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
                scrollToBottom();
            }

            @Override
            public void onSendUserReply(List<Reply> replyList) {
            	
            }
        });
	}
	
	
	private void scrollToBottom(){
		// Skips the scroll on an empty list; otherwise it scrolls toward position getCount(), one
		// past the last index, e.g. 5 for replies 0 to 4.
		if(adapter.getCount() > 0){
			feedbackListView.smoothScrollToPosition(adapter.getCount());
		}
	}
	
	class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conversation.getReplyList().size();
		}

		@Override
		public Object getItem(int index) {
			return conversation.getReplyList().get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Type "dev_reply" maps to the developer layout, and anything else, null included,
			// maps to the user layout.
			String type = conversation.getReplyList().get(position).type;
			if("dev_reply".equals(type)){
				return VIEW_TYPE_DEV;
			}
			return VIEW_TYPE_USER;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Reply reply = conversation.getReplyList().get(index);

			// A recycled convertView already has the layout for this reply's type, so only new
			// rows pick a layout by type.
			if (convertView == null) {
				if("dev_reply".equals(reply.type)){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.custom_fb_dev_reply, null);
				}
				else{
					convertView = LayoutInflater.from(context).inflate(
							R.layout.custom_fb_user_reply, null);
				}
				holder = new ViewHolder();
				holder.replyContent   = (TextView)convertView.findViewById(R.id.fb_reply_content);
				holder.replyProgressBar = (ProgressBar) convertView.findViewById(R.id.fb_reply_progressBar);
				holder.replyStateFailed     = (ImageView) convertView.findViewById(R.id.fb_reply_state_failed);
				holder.replyDate      = (TextView)convertView.findViewById(R.id.fb_reply_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.replyContent.setText(reply.content);
			
			// Status icons are set only for user replies, and developer rows leave them as
			// inflated. The failed icon shows for "not_sent" and the progress bar for "sending".
			// Each is hidden otherwise, so a recycled row drops stale state.
			if(
					!"dev_reply".equals(reply.type)
					) {
				
			      if ("not_sent".equals(reply.status)) {
						holder.replyStateFailed.setVisibility(View.VISIBLE);
				      } else {
				    	  holder.replyStateFailed.setVisibility(View.GONE);
				      }
			      
			     if ("sending".equals(reply.status)) {
			    	 holder.replyProgressBar.setVisibility(View.VISIBLE);
		          } else {
		        	  holder.replyProgressBar.setVisibility(View.GONE);
		          }
			}
			
			// A date is shown only when the next reply is more than 100,000 ms (100 s) later. For
			// example, created_at 0 followed by 120000 shows a date, while 0 followed by 90000
			// does not. The last reply never gets a date. A recycled row starts with it hidden.
			holder.replyDate.setVisibility(View.GONE);
			if(index + 1 < conversation.getReplyList().size()){
				Reply next = conversation.getReplyList().get(index+1);
				if((next.created_at - reply.created_at) > 100 * 1000){
					Date createdDate = new Date(reply.created_at);
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					holder.replyDate.setText(sdf.format(createdDate));
					holder.replyDate.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}
		
		/**
		 * Holds the four child views looked up once for each inflated row, stored as the row's
		 * tag.
		 */
		class ViewHolder {

			TextView replyContent;

			ProgressBar replyProgressBar;

			ImageView replyStateFailed;

			TextView replyDate;
		}
		
	}
}
