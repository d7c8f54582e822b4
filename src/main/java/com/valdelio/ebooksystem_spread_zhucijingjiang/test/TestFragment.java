/*
 * Shows a screen of feature demos grouped under collapsible headings: payment, video playback, a
 * live page, QR code scanning and generation, and sharing. onCreateView inflates the layout, and
 * initViews wires a back control and an ExpandableListView to an adapter. The adapter's
 * constructor builds a fixed list of Group objects, each holding GroupItems that wrap a TestAction
 * callback. Tapping a child looks up its GroupItem through the adapter and runs its action, and
 * expanding a group collapses the others. A Handler writes download progress into the detail text
 * of items whose name matches and asks the adapter to redraw.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.MessageDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.vitamio.VitamioListActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.payment.PaymentActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.create.ui.QRCodeCreateActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.share.ShareManager;

import java.util.LinkedList;
import java.util.List;

public class TestFragment extends Fragment {
	
	private final String TAG = TestFragment.class.getSimpleName();
	
	private RelativeLayout backTextView;
	private ExpandableListView testListView;
	private TestListViewAdapter testListViewAdapter;

	/**
	 * Every field starts null and is assigned only once onCreateView runs, which is why the
	 * progress handler checks the adapter for null before using it.
	 */
	public TestFragment() {
		backTextView = null;
		testListView = null;
		testListViewAdapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself; attaching it here as well would give the view two parents.
		View rootView = inflater.inflate(R.layout.test_fragment, container,
				false);

		loadData();
		initViews(rootView);

		return rootView;
	}
	
	private boolean loadData() {
		
		return true;
	}
	
	private void initViews(View rootView) {
    	
    	// The back control finishes the hosting activity, then replaces the default transition: 0
    	// gives no enter animation and activity_finish_out animates the exit.
    	// overridePendingTransition has to come after finish() to apply to that transition.
    	backTextView = (RelativeLayout)rootView.findViewById(R.id.go_back_layout);
    	if (backTextView != null) {
    		backTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
    	}
    	
        testListView = (ExpandableListView)rootView.findViewById(R.id.test_list_view);
        if (testListView != null ) {
        	testListViewAdapter = new TestListViewAdapter(this.getActivity());
        	testListView.setAdapter(testListViewAdapter);
        	
        	// Collapsing every group except the one just expanded keeps only that one open. For
        	// example, with five groups, expanding group 2 collapses groups 0, 1, 3 and 4;
        	// collapsing a group that is already closed changes nothing.
        	testListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					for (int i = 0; i < testListViewAdapter.getGroupCount(); i++) {
						if (groupPosition != i) {
							testListView.collapseGroup(i);
						}
					}
				}
        	});

        	// The listener captures this final local, so it keeps the adapter that was assigned at
        	// this point.
        	final TestListViewAdapter finalAdapter = testListViewAdapter;
        	testListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Returning false leaves the click unhandled when there is no row view.
					if (v == null) {
						return false;
					}
					
					// groupPosition selects the Group and childPosition indexes its groupItems in
					// the same order that getChildView draws them, so the tapped row runs its own
					// action. Returning true marks the click as consumed.
					Group group = (Group)finalAdapter.getGroup(groupPosition);
					GroupItem groupItem = group.groupItems.get(childPosition); 
					if (groupItem != null) {
						groupItem.act();
					}
					
					return true;
				}
			});
        }
        
        updateUI();
	}

	private boolean updateUI() {

		return true;
	}
	
	
	/**
	 * The adapter builds all its data in the constructor, so group and child counts are ready
	 * before setAdapter asks for them. The same groups list is later read and edited by the
	 * progress handler.
	 */
	private class TestListViewAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater = null;
		private List<Group> groups = null;
		public TestListViewAdapter(Context context) {
			groups = new LinkedList<Group>();
			inflater = LayoutInflater.from(context);
			
			loadData();
		}
		
		private boolean loadData() {
			// Clearing first makes a repeated call rebuild the list instead of appending a second
			// copy of every group.
			groups.clear();

			// 阿里支付
			Group group = new Group();
			group.groupName = "阿里支付";

			String itemName = "快捷支付(无线) SDK";
			// Each action refers to the fragment through TestFragment.this, so it starts
			// activities from whichever activity hosts the fragment at tap time.
			GroupItem item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), PaymentActivity.class);
			        TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);
			
			itemName = "手机支付(wap)";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), CommonWebPageActivity.class);
			        Bundle bundle = new Bundle();
			        // The page address is passed in the extras Bundle under the "url" key; the
			        // live-stream item later uses the same key for its page.
			        bundle.putString("url", "http://203.0.113.10:8296/alipay/wap/php/index.php");
			        intent.putExtras(bundle);
					TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);
			groups.add(group);
			
			// Vitamio
			group = new Group();
			group.groupName = "视频播放";

			itemName = "Vitamio";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), VitamioListActivity.class);
					// This screen receives three string extras: a local asset page, a query
					// fragment under get_args, and an empty post_args.
					intent.putExtra("url", "file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs/index.html");
					intent.putExtra("get_args", "&data_id=2a8ceed5e71a0ff16bafc9f082bceeec&");
			        intent.putExtra("post_args", "");
			        TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);
			groups.add(group);
			
			// 直播
			group = new Group();
			group.groupName = "直播";

			itemName = "开始";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), CommonWebPageActivity.class);
			        Bundle bundle = new Bundle();
			        bundle.putString("url", "http://live.example/webcast/site/entry/join-00000000000000000000000000000000?nickName=guest");
					intent.putExtras(bundle);
					TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);
			groups.add(group);
			
			// 二维码
			group = new Group();
			group.groupName = "二维码";
			
			itemName = "二维码扫描";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), QRCodeScanActivity.class);
			        TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);
			
			itemName = "二维码生成";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(TestFragment.this.getActivity(), QRCodeCreateActivity.class);
			        TestFragment.this.startActivity(intent);
				}
			});
			group.groupItems.add(item);

			groups.add(group);
			
			
			// 分享
			group = new Group();
			group.groupName = "共享";
			
			itemName = "开始共享";
			item = new GroupItem(itemName, new TestAction() {
				@Override
				public void act() {
					String title   = "分享功能测试";
					String content = "欢迎使用示例应用!";
					String imagePath = "http://www.baidu.com/img/bd_logo1.png";
					String targetUrl = "http://www.app.example";
					// Unlike the other items, this one starts no activity here. It hands the
					// title, text, image address and target link to ShareManager.
					ShareManager.getInstance(TestFragment.this.getActivity()).share(title,content,imagePath, targetUrl);
				}
			});
			group.groupItems.add(item);
			
			groups.add(group);

			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null instead of throwing when an index is out of range, a group is null or a
			// group has no items. For example, with five groups (0–4), groupPosition 5 yields
			// null, and getChildView then shows blank text.
			Object child = null;
			
			if (groups == null || groups.size() <= 0 || groupPosition < 0 || groupPosition >= groups.size()) {
				return child;
			}

			Group group = groups.get(groupPosition);
			if (group == null) {
				return child;
			}
			
			List<GroupItem> currentGroupItems = group.groupItems;
			if (currentGroupItems == null || currentGroupItems.size() <= 0 || childPosition < 0 || childPosition >= currentGroupItems.size()) {
				return child;
			}
			
			child = currentGroupItems.get(childPosition);
			
			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are their positions, so they are unique only within one group.
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// This is the view-holder pattern. A newly inflated row looks up its TextViews once
			// and stores them in a holder set as the view's tag, and a recycled row reuses that
			// tag instead of searching again.
			ListViewHolderForChild listViewHolder = null;
			
			if (convertView == null) {
				// Because the parent is null, the layout attributes of the row's root element are
				// not applied.
				convertView = inflater.inflate(R.layout.test_fragment_list_child, null);
				
				listViewHolder = new ListViewHolderForChild();
				listViewHolder.childNameTextView = (TextView)convertView.findViewById(R.id.test_item_title_text);
				listViewHolder.childDetailTextView = (TextView)convertView.findViewById(R.id.test_item_detail_text);
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolderForChild)convertView.getTag();
			}
			
			if (listViewHolder != null) {
				if (listViewHolder.childNameTextView != null) {
					// The defaults are empty strings so that a recycled row never keeps the
					// previous item's text when the item or its name is missing.
					String childName = "";
					GroupItem groupItem = (GroupItem)getChild(groupPosition, childPosition);
					if (groupItem != null && groupItem.itemName != null) {
						childName = groupItem.itemName;
					}
					listViewHolder.childNameTextView.setText(childName);
				}
				
				if (listViewHolder.childDetailTextView != null) {
					// The detail text stays empty until the progress handler fills itemDetail.
					String detailName = "";
					GroupItem groupItem = (GroupItem)getChild(groupPosition, childPosition);
					if (groupItem != null && groupItem.itemDetail != null) {
						detailName = groupItem.itemDetail;
					}
					listViewHolder.childDetailTextView.setText(detailName);
				}				
			}
			
			return convertView;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			Group group = groups.get(groupPosition);
			if (group != null) {
				List<GroupItem> currentGroupItems = group.groupItems;
				if (currentGroupItems != null) {
					count = currentGroupItems.size();
				}
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// Group rows use the same view-holder reuse as child rows, with the tag holding the
			// title and arrow views.
			ListViewHolderForGroup listViewHolder = null;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.test_fragment_list_group, null);
				
				listViewHolder = new ListViewHolderForGroup();
				listViewHolder.groupNameTextView = (TextView)convertView.findViewById(R.id.test_group_title_text);
				listViewHolder.foldingImageView = (ImageView)convertView.findViewById(R.id.test_group_folding);
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolderForGroup)convertView.getTag();
			}
			
			if (listViewHolder != null) {
				if (listViewHolder.groupNameTextView != null) {
					String groupName = "";
					Group group = (Group)getGroup(groupPosition);
					if (group != null && group.groupName != null) {
						groupName = group.groupName;
					}
					
					listViewHolder.groupNameTextView.setText(groupName);
				}
				
				if (listViewHolder.foldingImageView != null) {
					// The arrow image follows the expanded state on every redraw, so a recycled
					// row always shows the right direction.
					int id = isExpanded ? R.drawable.english_word_detail_fold_arrow_pic : R.drawable.english_word_detail_unfold_arrow_pic;
					listViewHolder.foldingImageView.setImageResource(id);
				}
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private class ListViewHolderForChild {
			private TextView childNameTextView = null;
			private TextView childDetailTextView = null;
		}
		
		private class ListViewHolderForGroup {
			private TextView groupNameTextView = null;
			private ImageView foldingImageView = null;
		}
	}
	
	/**
	 * groupItems is created non-null, so loadData can add items straight away.
	 */
	private class Group {
		private String groupName = "";
		private List<GroupItem> groupItems = new LinkedList<GroupItem>();
	}
	
	/**
	 * itemDetail starts empty and is changed only by the progress handler. The constructor sets
	 * only the name and the action.
	 */
	private class GroupItem {
		private String itemName = "";
		private String itemDetail = "";
		private TestAction testAction = null;
		
		GroupItem(String itemName, TestAction testAction) {
			this.itemName = itemName;
			this.testAction = testAction;
		}
		
		/**
		 * Does nothing when the item was built without an action.
		 */
		public void act() {
			if (testAction != null) {
				testAction.act();
			}
		}
	}
	
	/**
	 * This is the callback each list entry runs when its row is tapped.
	 */
	private interface TestAction {
		void act();
	}
	
	// Shows download progress as the detail text of the item whose name matches the title
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only MSG_FOR_DOWNLOAD_PROGRESS is handled; any other message is ignored.
			// handleMessage runs on the looper of the thread that created the fragment, so the
			// list edits and redraw happen there.
			switch (msg.what) {
			case MessageDef.MSG_FOR_DOWNLOAD_PROGRESS:
				Bundle bundle = msg.getData();
				if (bundle != null ) {
					// Missing keys give a null title and sizes of 0. A null title matches no item,
					// because equals(null) is false.
					String title = bundle.getString("title");
					int downloadedSize = bundle.getInt("downloaded_size");
					int totalSize = bundle.getInt("total_size");
					
					if (testListViewAdapter != null) {
						List<Group> groups = testListViewAdapter.groups;
						// Every item whose name equals the title is updated, including duplicates
						// across groups. For example, downloaded_size 2048 and total_size 10240
						// become "2048/10240B".
						for (Group group : groups) {
							for (GroupItem item : group.groupItems) {
								if (item.itemName != null && item.itemName.equals(title)) {
									item.itemDetail = downloadedSize + "/" + totalSize + "B";
								}
							}
						}
						
						// notifyDataSetChanged makes the list redraw its rows, and getChildView
						// then reads the new itemDetail.
						testListViewAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	};
}
