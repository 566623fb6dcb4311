/*
 * Shows one poll page as an HTTP fragment. It fetches the poll, parses its type, question, poll id
 * and, for multiple choice, the answer list, then shows the no-poll message, the open question,
 * the answered note or the multiple-choice list, hiding the rest. The raw response string is kept
 * so the poll can be rebuilt from the saved-state bundle without a new request. onResume then
 * either waits on a running request, re-renders cached state or starts a fetch. Sending an answer
 * shows a blocking progress dialog and posts through HttpRequestServiceHelper; the response
 * callbacks replace the answer controls with a success line or report the failure.
 */
package com.ralnovio.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.Constants;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.PollAnswer;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll extends HttpFragment {
    /**
     * Root returned by the base class's onCreateView; all later view lookups, including those for
     * the rebuilt answer rows, search inside it.
     */
    private LinearLayout mLayoutView;

    /**
     * Alternative panels; every call to updateLayoutForPollType makes one of them VISIBLE and sets
     * the others GONE.
     */
    private View mViewNoPoll;
    private View mViewPollOpen;
    private View mViewPollOpenAnswered;
    private View mViewPollMc;
    private View mViewPollMcAnswered;

    /**
     * Poll kind from the response: "mc" selects the multiple-choice panel, "open" the free-text
     * panel, and any other value the no-poll message.
     */
    private String type;
    /**
     * An empty question counts as no poll loaded; onResume uses that to decide whether to fetch.
     */
    private String question;
    /**
     * Filled only for "mc" polls, in response order; a row's index in this list is recovered from
     * its view id.
     */
    private ArrayList<PollAnswer> answers;
    private int pollid;
    /**
     * Raw body of the last successful poll fetch; it stays null until then, and only a non-null
     * value causes the poll to be written into the saved-state bundle.
     */
    private String mStrResponse;
   
	/**
	 * Server id of the highlighted answer, not its list index; 0 means nothing is chosen and makes
	 * the multiple-choice send button do nothing.
	 */
	private int mcselected;

    /**
     * Set by postPollAnswer and by onResume while a post is running; dismissed on pause and in
     * both post-response callbacks.
     */
    ProgressDialog pollPostingProgressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.poll;
    }

    @Override
    protected String getRequestAction() {
        // onResume compares against the same action name to tell a running fetch from a running
        // post.
        return "ACTION_GET_POLL";
    }

    /**
     * Reuses the existing list when there is one, clearing it so repeated calls never duplicate
     * answers. A null response leaves type, question and pollid unchanged. A JSONException stops
     * parsing where it occurs, and fields read before it keep their new values; for example, an
     * "mc" poll without an "answers" array keeps its question but gets no rows.
     */
    private void addAnswers (JSONObject jsonResponse) {
        try {
            if (answers == null) {
                answers = new ArrayList<PollAnswer>();
            } else {
                answers.clear();
            }
            if (jsonResponse != null) {
                type = jsonResponse.getString("type");
                question = jsonResponse.getString("question");
                pollid = jsonResponse.getInt("pollid");
                // Each multiple-choice entry needs an integer "answerid" and a string "answer".
                if (type.equals("mc")) {
                    JSONArray jsonAnswers = jsonResponse.getJSONArray("answers");
                    for(int i = 0; i < jsonAnswers.length(); i++) {
                        answers.add(new PollAnswer(jsonAnswers.getJSONObject(i).getInt("answerid"), jsonAnswers.getJSONObject(i).getString("answer")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a saved response, the poll is rebuilt by re-parsing that text, so no request is needed.
     * Without one, the fields start empty, and the empty question makes onResume fetch.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Poll state is only saved once a response has been received
        if(savedInstanceState != null && savedInstanceState.getString("strResponse") != null) {
            type = savedInstanceState.getString("type");
            question = savedInstanceState.getString("question");
            // The chosen answer is not part of the JSON, so it can only come back from the bundle.
            mcselected = savedInstanceState.getInt("mcselected");
            pollid = savedInstanceState.getInt("pollid");
            mStrResponse = savedInstanceState.getString("strResponse");
            try {
                JSONObject jsonResponse = new JSONObject(mStrResponse);
                // addAnswers sets type, question and pollid again from the JSON, overriding the
                // values just read from the bundle.
                addAnswers(jsonResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            type = "";
            question = "";
            mcselected = 0;
            pollid = 0;
            answers = new ArrayList<PollAnswer>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // onCreate tests the strResponse key, so that key must be written together with the other
        // fields.
        if(mStrResponse != null) {
            // Save the state of any members as needed
            outState.putString("type", type);
            outState.putString("question", question);
            outState.putInt("mcselected", mcselected);
            outState.putInt("pollid", pollid);
            outState.putString("strResponse", mStrResponse);
          
        }

        // Make sure you call the super's method afterwards
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Three cases, in priority order. A running fetch keeps the spinner. A running answer post
        // gets a new progress dialog, since onPause dismissed the earlier one. Otherwise cached
        // state is shown, or a fetch starts if there is no question yet.
        super.onResume();
        // Check if we're getting data
        if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
            startSpinner();
        } 
       
        else if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), "ACTION_POST_POLL_ANSWER")) {
        		// Indeterminate and not cancelable, so the user waits until a post callback
        		// dismisses it.
        		pollPostingProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.poll_send_title), getString(R.string.poll_send_msg), true, false);
        	
            removeSpinner();
        }
        // Else we may already have a loaded poll, let's see
        else {
        		// A poll whose question came back empty is treated as not loaded and is fetched
        		// again on every resume.
        		if (question.equals("")) {
        			loadData();
        		} else {
        			removeSpinner();
                    // Needed because freshly created views have no answer rows and no panel
                    // visibility set for the loaded poll.
                    updateLayoutForPollType();
        		}
        }
    }

    @Override
    public void onPause() {
        // Dismiss the posting dialog
        if (pollPostingProgressDialog != null && pollPostingProgressDialog.isShowing()) {
            // A dialog still showing when the activity pauses would outlive its window; onResume
            // shows a new one if the post is still running.
            pollPostingProgressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        /**
         * Layout has views for each poll type and a message for when there's no poll
         */
        mLayoutView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        // The no-poll panel and tvNoPoll further down are the same view.
        mViewNoPoll = mLayoutView.findViewById(R.id.empty_list_view_message);
        mViewPollOpen = mLayoutView.findViewById(R.id.svPollOpen);
        mViewPollOpenAnswered = mLayoutView.findViewById(R.id.llPollOpenAnswered);
        mViewPollMc = mLayoutView.findViewById(R.id.svPollMc);
        mViewPollMcAnswered = mLayoutView.findViewById(R.id.llPollMcAnswered);

        /*
        Set Theme
         */

        //TYPEFACE
        Typeface marker = getRalnovioApp().getTitleFont();

        // The question texts, dividers and panels are used without null checks, so the layout must
        // contain them; only the open answer field and the two send buttons are checked for null.
        TextView tvQuestionOpen = (TextView) mLayoutView.findViewById(R.id.question_open);
        tvQuestionOpen.setTypeface(marker);
        tvQuestionOpen.setTextSize(getRalnovioApp().getInt("title_size"));
        tvQuestionOpen.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        EditText etAnswerOpen = (EditText) mLayoutView.findViewById(R.id.answer_open);
        if(etAnswerOpen!=null) {
            etAnswerOpen.setBackgroundResource(getRalnovioApp().getDrawableImage("poll_open_answer"));
            etAnswerOpen.setTextColor(getRalnovioApp().getColor("input_text_color"));
        }

        ImageView ivPollOpenDivider = (ImageView) mLayoutView.findViewById(R.id.poll_open_question_divider);
        ivPollOpenDivider.setImageResource(getRalnovioApp().getDrawableImage("poll_mc_divider"));

        Button btnSendPollOpen = (Button) mLayoutView.findViewById(R.id.btn_send_poll_open);
        if(btnSendPollOpen!=null) {
            btnSendPollOpen.setTypeface(marker);
            btnSendPollOpen.setTextSize(getRalnovioApp().getInt("title_size"));
            btnSendPollOpen.setTextColor(getRalnovioApp().getColor("poll_button_text_color"));
            btnSendPollOpen.setBackgroundResource(getRalnovioApp().getDrawableImage("poll_mc_button"));
            // The listener reads the field at tap time through the root view, so it sends whatever
            // text is there then, including an empty string.
            final View viewToSearch = mLayoutView;
            btnSendPollOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String answer = ((EditText) viewToSearch.findViewById(R.id.answer_open)).getText().toString();
                    	postPollAnswer(answer);
                }
            });
        }

        TextView tvQuestionOpenAnswered = (TextView) mLayoutView.findViewById(R.id.question_open_answered);
        tvQuestionOpenAnswered.setTypeface(marker);
        tvQuestionOpenAnswered.setTextColor(getRalnovioApp().getColor("regular_text_color"));
        tvQuestionOpenAnswered.setTextSize(getRalnovioApp().getInt("title_size"));

        ImageView ivPollOpenAnsweredDivider = (ImageView) mLayoutView.findViewById(R.id.answered_divider);
        ivPollOpenAnsweredDivider.setImageResource(getRalnovioApp().getDrawableImage("poll_mc_divider"));

        TextView tvAnsweredOpen =  (TextView) mLayoutView.findViewById(R.id.answered_open);
        tvAnsweredOpen.setText(getString(R.string.poll_already_answered));
        tvAnsweredOpen.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        TextView tvQuestionMc = (TextView) mLayoutView.findViewById(R.id.question_mc);
        tvQuestionMc.setText(question);
        tvQuestionMc.setTypeface(marker);
        tvQuestionMc.setTextSize(getRalnovioApp().getInt("title_size"));
        tvQuestionMc.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        ImageView ivPollMcQuestionDivider = (ImageView) mLayoutView.findViewById(R.id.poll_mc_question_divider);
        ivPollMcQuestionDivider.setImageResource(getRalnovioApp().getDrawableImage("poll_mc_divider"));

        Button btnSendPollMc = (Button) mLayoutView.findViewById(R.id.btn_send_poll_mc);
        if(btnSendPollMc!=null) {
            btnSendPollMc.setTypeface(marker);
            btnSendPollMc.setTextSize(getRalnovioApp().getInt("title_size"));
            btnSendPollMc.setTextColor(getRalnovioApp().getColor("poll_button_text_color"));
            btnSendPollMc.setBackgroundResource(getRalnovioApp().getDrawableImage("poll_mc_button"));
            btnSendPollMc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   
                    // With nothing chosen the tap is ignored; otherwise the answer id is sent as
                    // decimal text, e.g. id 42 sends "42".
                    if(mcselected!=0) {
                    	postPollAnswer(""+mcselected);
                    	
                    }
                }
            });
        }

        TextView tvNoPoll = (TextView) mLayoutView.findViewById(R.id.empty_list_view_message);
        tvNoPoll.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        // All four poll panels get the app's content-block background; the no-poll message keeps
        // the layout's.
        mViewPollOpen.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollOpenAnswered.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollMc.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollMcAnswered.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());

        mLayoutView.findViewById(R.id.poll_container).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

        mLayoutView.findViewById(R.id.poll_container).setBackgroundResource(getResources().getColor(R.color.transparent));

        return mLayoutView;
    }
    
    /**
     * Shows the blocking dialog first, then queues the post with the current pollid; onResume
     * recognises the running post by the action name ACTION_POST_POLL_ANSWER, and the callbacks
     * handle it by that name.
     */
    public void postPollAnswer(String answer){
    	Log.v("answer", "test"+answer);
    		pollPostingProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.poll_send_title), getString(R.string.poll_send_msg), true, false);
        	HttpRequestServiceHelper.postPollAnswer(getRalnovioApp(), getSubAppCode(), getPageId(), pollid,answer);
    }
    
    /**
     * Removes the multiple-choice list and its send button from their shared parent and appends a
     * success line, leaving no control on this panel to send another answer.
     */
    public void setMcAnswerSend(){
        LinearLayout rootView = (LinearLayout) ((LinearLayout) getView().findViewById(R.id.answers_mc)).getParent();
        rootView.removeView(getView().findViewById(R.id.answers_mc));
        rootView.removeView(getView().findViewById(R.id.btn_send_poll_mc));
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.poll_send_success);
        textView.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10 dp converted to pixels for the current screen, e.g. 20 px at density 2.0, applied to
        // the left and right sides only.
        int margin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        nl.setMargins(margin,0,margin,0);
        textView.setLayoutParams(nl);
        rootView.addView(textView);
    }
    
    /**
     * Same swap for the open panel: the text field and its button are removed from the field's
     * parent, and a success line with 10 dp side margins is appended.
     */
    public void setOpenAnswerSend(){
        LinearLayout rootView = (LinearLayout) ((EditText) getView().findViewById(R.id.answer_open)).getParent();
        rootView.removeView(getView().findViewById(R.id.answer_open));
        rootView.removeView(getView().findViewById(R.id.btn_send_poll_open));
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.poll_send_success);
        textView.setTextColor(getRalnovioApp().getColor("regular_text_color"));

        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        nl.setMargins(margin,0,margin,0);
        textView.setLayoutParams(nl);
        rootView.addView(textView);
    }
    
    // Check which poll type should be displayed
    private void updateLayoutForPollType() {
    	 // The "poll"+pageId preference holds the id of the poll already answered on this page.
    	 // When it equals pollid as text, e.g. "7" for pollid 7, the open-answered panel is shown
    	 // for either poll type. "NOT_ANSWERED" is the default when nothing is stored.
    	 SharedPreferences settings = getRalnovioApp().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    	 String pollanswer = settings.getString("poll"+getPageId(),"NOT_ANSWERED");
    	 Log.i("pollanswer", pollanswer);
    	 if (pollanswer.equals(""+pollid)){
    		 ((TextView) mLayoutView.findViewById(R.id.question_open_answered)).setText(question); 
    		 
             // Hide all views, show answered
    		 mViewNoPoll.setVisibility(View.GONE);
             mViewPollOpen.setVisibility(View.GONE);
             mViewPollOpenAnswered.setVisibility(View.VISIBLE);
             mViewPollMc.setVisibility(View.GONE);
             mViewPollMcAnswered.setVisibility(View.GONE);
    	 } else {
    	
		 if(type.equals("mc")) {
	         ((TextView) mLayoutView.findViewById(R.id.question_mc)).setText(question);
	
	         LinearLayout va = (LinearLayout) mLayoutView.findViewById(R.id.answers_mc);
	         // Old rows are removed first because this method runs on every resume with a loaded
	         // poll and after each fetch.
	         va.removeAllViews();
	         Typeface marker = getRalnovioApp().getTitleFont();
	         LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         for(int i = 0; i < answers.size(); i++) {
	             // Inflated without a parent; the addView call at the end of the loop attaches it.
	             LinearLayout mcItem = (LinearLayout) vi.inflate(R.layout.poll_mc_answer, null, false);
	             
	             ((TextView) mcItem.findViewById(R.id.answer)).setText(answers.get(i).getAnswer());
	             ((TextView) mcItem.findViewById(R.id.answer)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
	             ((TextView) mcItem.findViewById(R.id.number)).setTypeface(marker);
	             ((TextView) mcItem.findViewById(R.id.number)).setTextSize(getRalnovioApp().getInt("title_size"));
	             ((TextView) mcItem.findViewById(R.id.number)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
	             
	             ((ImageView) mcItem.findViewById(R.id.poll_mc_divider)).setImageResource(getRalnovioApp().getDrawableImage("poll_mc_divider"));
	             // Each answer row gets the id 11110 + index + 1, so the click handler can turn
	             // the id back into an index. Only indices 0 to 3 (A to D) get a label.
	             mcItem.setId(11110 + i + 1);
	             // Rows from the fifth onward keep the number text from the row layout.
	             if (i==0) {
	            	 ((TextView) mcItem.findViewById(R.id.number)).setText("A.");
	             }
	             else if (i==1) {
	            	 ((TextView) mcItem.findViewById(R.id.number)).setText("B.");
	             }
	             else if (i==2) {
	            	 ((TextView) mcItem.findViewById(R.id.number)).setText("C.");
	             }
	             else if (i==3) {
	            	 ((TextView) mcItem.findViewById(R.id.number)).setText("D.");
	             }
	             mcItem.setClickable(true);
	             mcItem.setOnClickListener(new View.OnClickListener() {
	           	  @Override
	           	  public void onClick(View v) {
	           		  // Resets every row's colours before highlighting the tapped one. The row's
	           		  // grandparent is the view that encloses the answer list, and each row is
	           		  // found there by its computed id.
	           		  for (int i = 0; i<answers.size(); i++){
	           		  ((TextView)((View)v.getParent().getParent()).findViewById(11110+i+1).findViewById(R.id.number)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
	           		  ((TextView)((View)v.getParent().getParent()).findViewById(11110+i+1).findViewById(R.id.answer)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
	           		  }
	           		  ((TextView)v.findViewById(R.id.number)).setTextColor(getRalnovioApp().getColor("selected_color"));
	        		  ((TextView)v.findViewById(R.id.answer)).setTextColor(getRalnovioApp().getColor("selected_color"));
	           		  // Maps the id back to the index, e.g. id 11112 gives index 1, and stores
	           		  // that answer's server id rather than the index.
	           		  mcselected = answers.get(v.getId()-11110-1).getId();
	           	  }
	           	});
	             va.addView(mcItem);
	             
	         }
	
             // Hide appropriate views, show MC
	         mViewNoPoll.setVisibility(View.GONE);
	         mViewPollOpen.setVisibility(View.GONE);
	         mViewPollOpenAnswered.setVisibility(View.GONE);
	         mViewPollMc.setVisibility(View.VISIBLE);
	         mViewPollMcAnswered.setVisibility(View.GONE);
	     }
	     else if(type.equals("open")) {
         	((TextView) mLayoutView.findViewById(R.id.question_open)).setText(question);
             // Hide appropriate views
             mViewNoPoll.setVisibility(View.GONE);
             mViewPollOpen.setVisibility(View.VISIBLE);
             mViewPollOpenAnswered.setVisibility(View.GONE);
             mViewPollMc.setVisibility(View.GONE);
             mViewPollMcAnswered.setVisibility(View.GONE);
	     }
	     else {
         	// Hide appropriate views
             mViewNoPoll.setVisibility(View.VISIBLE);
             mViewPollOpen.setVisibility(View.GONE);
             mViewPollOpenAnswered.setVisibility(View.GONE);
             mViewPollMc.setVisibility(View.GONE);
             mViewPollMcAnswered.setVisibility(View.GONE);
	     }
    }
}

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {

        Log.i("Poll", "http response success");
        // Only the fetch branch calls the base class; the post branch handles everything here.
        if (requestAction.equals("ACTION_POST_POLL_ANSWER")) {
        		// Both panels are rewritten whatever the poll type, so both answer views must
        		// still be in the hierarchy.
        		setOpenAnswerSend();
        		setMcAnswerSend();
	        pollPostingProgressDialog.dismiss();
	        Toast toast = Toast.makeText(getActivity(), getString(R.string.poll_send_success), Toast.LENGTH_SHORT);
	        toast.show();
       }
        else if (requestAction.equals("ACTION_GET_POLL")){
        
        // Stored before parsing, so the raw text is saved and re-parsed on recreation even if
        // parsing fails here.
        mStrResponse = strResponse;
        addAnswers(jsonResponse);
        updateLayoutForPollType();

        super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
        }
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
    	 Log.i("Poll", "http response error");
    	// A failed post leaves the answer controls in place; failures of any other action go to
    	// the base class.
    	if (requestAction.equals("ACTION_POST_POLL_ANSWER")) {
    		showError();
    		pollPostingProgressDialog.dismiss();
    	} else {
            super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
    	}
    }

    @Override
    protected int getErrorMessageId() {
        // Message resource for a failed poll fetch, supplied through the base-class hook.
        return R.string.poll_get_error;
    }
}
