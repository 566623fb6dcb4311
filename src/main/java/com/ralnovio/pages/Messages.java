package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.MessageItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends HttpAdapterViewFragment
{
	public static final int PAGE_ID = 1912345670;
	
	private MessageListAdapter mAdapter;
	private ArrayList<MessageItem> mItems;
	ArrayList<Integer> mMessageIdsRead;
	private int mCategoryId;

	@Override
	protected int getLayoutId()
	{
		return R.layout.messages;
	}
	
	@Override
	protected String getRequestAction()
	{
		return "ACTION_GET_MESSAGES";
	}

	private class MessageListAdapter extends ArrayAdapter<MessageItem>
	{
		private class ViewHolder
		{
			TextView tvDate;
			TextView tvText;
			TextView tvTitle;
		}

		Context context;
		LayoutInflater mInflater;
		Typeface mMarker;
		String[] mMonthNames;

		public MessageListAdapter(Context context, ArrayList<MessageItem> items)
		{
			super(context, R.layout.messagelistitem, items);
			
			// load localized month names
			mMonthNames = new String[] {getString(R.string.month_jan), getString(R.string.month_feb), getString(R.string.month_maa), getString(R.string.month_apr), getString(R.string.month_mei), getString(R.string.month_jun), getString(R.string.month_jul), getString(R.string.month_aug), getString(R.string.month_sep), getString(R.string.month_okt), getString(R.string.month_nov), getString(R.string.month_dec)};
			
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// load message-ids that are already read
			if (mMessageIdsRead == null)
			{
				mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
			}

			// create font
			mMarker = getRalnovioApp().getTitleFont();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.messagelistitem, parent, false);

				holder = new ViewHolder();
				holder.tvDate = (TextView) convertView.findViewById(R.id.date);
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
	
				holder.tvDate.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.tvText.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvTitle.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
				holder.tvTitle.setTextSize(((RalnovioApplication) context.getApplicationContext()).getInt("title_size"));
				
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

			MessageItem item = mItems.get(position);
			final Calendar date = item.getDate();
			holder.tvDate.setText(date.get(Calendar.DAY_OF_MONTH) + "\n" + mMonthNames[date.get(Calendar.MONTH)]);
			holder.tvText.setText(item.getContent());
			holder.tvTitle.setText(item.getTitle());
			
			// bold unread messages
			if (mMessageIdsRead.contains(item.getId()))
			{
				holder.tvDate.setTypeface(null, Typeface.NORMAL);
				holder.tvText.setTypeface(null, Typeface.NORMAL);
				holder.tvTitle.setTypeface(null, Typeface.NORMAL);
			} else
			{
				holder.tvDate.setTypeface(mMarker, Typeface.NORMAL);
				holder.tvText.setTypeface(null, Typeface.BOLD);
				holder.tvTitle.setTypeface(mMarker, Typeface.NORMAL);
			}

			return convertView;
		}
	}

	@Override
	protected MessageListAdapter getAdapter()
	{
		if (mAdapter == null)
			mAdapter = new MessageListAdapter(getActivity(), getItems());
		
		return mAdapter;
	}

	@Override
	protected ArrayList<MessageItem> getItems()
	{
		if (mItems == null)
			mItems = new ArrayList<MessageItem>();
		
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems)
	{
		try
		{
			JSONArray jsonarray;
			if (mCategoryId > 0) {
				jsonarray = jsonItems.getJSONArray("messages");
			} else {
				jsonarray = jsonItems.getJSONArray("items");
			}
			JSONObject tmp;
			for (int i = 0; i < jsonarray.length(); i++)
			{
				tmp = jsonarray.getJSONObject(i);
				mItems.add(new MessageItem(tmp.getInt("id"), tmp.getString("title"), tmp.getString("content"), tmp.getString("date")));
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
		if (savedInstanceState != null)
		{
			mCategoryId = savedInstanceState.getInt("messageCategoryId");
		} else {
			mCategoryId = getArguments().getInt("messageCategoryId");
		}
		setHeaderFooterHack(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("messageCategoryId", mCategoryId);
		super.onSaveInstanceState(outState);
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
				int i = position-1;
				Log.i("Messages", "click!");
				
				// show message
				String messageFragmentTag = "message";
				Bundle tmpArgs = new Bundle();
				tmpArgs.putString("code", getSubAppCode());
				tmpArgs.putString("fragmentTag", messageFragmentTag);
				tmpArgs.putInt("messageId", mItems.get(i).getId());
				tmpArgs.putString("messageTitle", mItems.get(i).getTitle());
				tmpArgs.putString("messageContent", mItems.get(i).getContent());
				Fragment newfragment = Fragment.instantiate(getActivity(), Message.class.getName(), tmpArgs);
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(
				        android.R.anim.slide_in_left,
				        android.R.anim.slide_out_right,
				        android.R.anim.slide_in_left,
				        android.R.anim.slide_out_right
				        );
				
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment, messageFragmentTag);
				transaction.addToBackStack(null);
				transaction.commit();
				
				// fix back-button
				((Main) getActivity()).setBackButton();
			}
		});

		return view;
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

	protected void performHttpRequest()
	{
		// use specific request if category is set
		if (mCategoryId > 0)
		{
			HttpRequestServiceHelper.getMessages(getRalnovioApp(), getSubAppCode(), getPageId(), mCategoryId);
		} else {
			HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(), getSubAppCode(), getPageId(), "ACTION_GET_MESSAGES");
		}
	}
	
	protected int getErrorMessageId()
	{
		return R.string.messages_error;
	}
}
