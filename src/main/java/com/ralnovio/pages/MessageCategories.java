package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.MessageCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCategories extends HttpAdapterViewFragment
{
	public static final int PAGE_ID = 1912345669;
	
	private MessageCategoryListAdapter mAdapter;
	private ArrayList<MessageCategoryItem> mItems;
	ArrayList<Integer> mMessageIdsRead;

	@Override
	protected int getLayoutId()
	{
		return R.layout.messagecategories;
	}
	
	@Override
	protected String getRequestAction()
	{
		return "ACTION_GET_MESSAGE_CATS";
	}

	private class MessageCategoryListAdapter extends ArrayAdapter<MessageCategoryItem>
	{
		private class ViewHolder
		{
			TextView tvMessagesBadge;
			TextView tvTitle;
		}

		Context context;
		LayoutInflater mInflater;
		Typeface mMarker;

		public MessageCategoryListAdapter(Context context, ArrayList<MessageCategoryItem> items)
		{
			super(context, R.layout.messagecategorylistitem, items);
			
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// create font
			mMarker = getRalnovioApp().getTitleFont();

			// load message-ids that are already read
			mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.messagecategorylistitem, parent, false);

				holder = new ViewHolder();
				holder.tvMessagesBadge = (TextView)convertView.findViewById(R.id.tv_messages_badge);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvTitle.setTextSize(((RalnovioApplication) context.getApplicationContext()).getInt("title_size"));
				holder.tvTitle.setTypeface(mMarker, Typeface.NORMAL);

				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// stateful background
			GradientDrawable backgroundEven = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			GradientDrawable backgroundOdd = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));
			
			StateListDrawable statesEven = new StateListDrawable();
			statesEven.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			statesEven.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			statesEven.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			statesEven.addState(new int[] { }, backgroundEven);
	
			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			statesOdd.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			statesOdd.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			statesOdd.addState(new int[] { }, backgroundOdd);
			
			if (position % 2 == 0)
			{
				convertView.setBackgroundDrawable(statesEven);
			} else
			{
				convertView.setBackgroundDrawable(statesOdd);
			}

			MessageCategoryItem item = mItems.get(position);
			holder.tvTitle.setText(item.getTitle());
			
			int numUnreadMessages = 0;
			for (int i : item.getMessageIds())
			{
				if (!mMessageIdsRead.contains(Integer.valueOf(i)))
				{
					numUnreadMessages++;
				}
			}
			if (numUnreadMessages > 0) {
				((RalnovioApplication) getActivity().getApplicationContext()).styleMessagesBadge(holder.tvMessagesBadge);
				holder.tvMessagesBadge.setText(String.valueOf(numUnreadMessages));
				holder.tvMessagesBadge.setVisibility(View.VISIBLE);
			} else {
				holder.tvMessagesBadge.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	@Override
	protected MessageCategoryListAdapter getAdapter()
	{
		if (mAdapter == null)
			mAdapter = new MessageCategoryListAdapter(getActivity(), getItems());
		
		return mAdapter;
	}

	@Override
	protected ArrayList<MessageCategoryItem> getItems()
	{
		if (mItems == null)
			mItems = new ArrayList<MessageCategoryItem>();
		
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems)
	{
		try
		{
			JSONArray jsonarray = jsonItems.getJSONArray("categories");
			JSONObject tmp;
			HashSet<Integer> allMessageIds = new HashSet<Integer>();
			for (int i = 0; i < jsonarray.length(); i++)
			{
				tmp = jsonarray.getJSONObject(i);
				JSONArray jsonArrayMessageIds = tmp.getJSONArray("messageids");
				ArrayList<Integer> arrayListMessageIds = new ArrayList<Integer>();
				for (int n=0; n<jsonArrayMessageIds.length(); n++) {
					try {
						int id = jsonArrayMessageIds.getInt(n);
						arrayListMessageIds.add(Integer.valueOf(id));
						allMessageIds.add(Integer.valueOf(id));
					} catch (JSONException error) {}
				}
				
				mItems.add(new MessageCategoryItem(tmp.getInt("id"), tmp.getString("title"), arrayListMessageIds));
			}

			// update messages total
			FavoritesItem fi = getRalnovioApp().getFavoriteByCode(getSubAppCode());
			
			// drop read ids of messages that are no longer on the server
			ArrayList<Integer> messagesRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
			ArrayList<Integer> newMessagesRead = new ArrayList<Integer>();
			for (Integer id : messagesRead)
			{
				if (allMessageIds.contains(id))
					newMessagesRead.add(id);
			}

			// store message-ids read
			getRalnovioApp().writeMessageIdsRead(getSubAppCode(), newMessagesRead);
			
			if (fi.getNumMessages() != allMessageIds.size())
			{
				fi.setNumMessages(allMessageIds.size());
				getRalnovioApp().writeFavoritesItem(fi);
			}
			
			if (jsonarray.length() == 1) {
				// remove list divider
				((ListView)getAdapterView()).setDividerHeight(0);
				mItems.add(new MessageCategoryItem(0, "", new ArrayList<Integer>()));
				showMessages(jsonarray.getJSONObject(0).getInt("id"), true);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setPageId(PAGE_ID);
		setHeaderFooterHack(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
			{
				showMessages(mItems.get(position-1).getId(), false);
			}
		});

		return view;
	}
	
	private void showMessages(int categoryId, boolean removeCategoriesFromBackstack) {
		// show messages
		String messagesFragmentTag = "messages";
		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("code", getSubAppCode());
		tmpArgs.putString("fragmentTag", messagesFragmentTag);
		tmpArgs.putInt("messageCategoryId", categoryId);
		Fragment newfragment = Fragment.instantiate(getActivity(), Messages.class.getName(), tmpArgs);
		Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
		
		if (removeCategoriesFromBackstack)
			getActivity().getSupportFragmentManager().popBackStack();
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(
		        android.R.anim.slide_in_left,
		        android.R.anim.slide_out_right,
		        android.R.anim.slide_in_left,
		        android.R.anim.slide_out_right
		        );

		// no backstack for categories
		if (removeCategoriesFromBackstack)
		{
			transaction.remove(curFragment);
			transaction.hide(((Main) getActivity()).getLastTabFragment());
		} else {
			transaction.hide(curFragment);
		}
		
		transaction.add(android.R.id.tabcontent, newfragment, messagesFragmentTag);
		transaction.addToBackStack(null);
		transaction.commit();

		// fix back-button
		((Main) getActivity()).setBackButton();
	}

	@Override
	public void onResume()
	{
		((Main) getActivity()).setSubTabFragment(this);

		super.onResume();
	}
	
	public void onFragmentResumeFromBackStack()
	{
		((Main) getActivity()).setSubTabFragment(this);
		
		// refresh local data from file instead of server
		mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		getAdapter().notifyDataSetChanged();
		
		// also try to refresh data
		refreshData();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent)
	{
		if (requestAction.equals(getRequestAction()))
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent)
	{
		if (requestAction.equals(getRequestAction()))
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
	}
	
	protected int getErrorMessageId()
	{
		return R.string.message_categories_error;
	}
}
