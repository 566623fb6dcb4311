/*
 * Lets the user swipe through team players, one page each. onCreate parses the players from the
 * jsonPlayers extra and opens the pager at the position extra. A state-saving fragment adapter
 * gives each page one player, re-serialised as JSON. The page listener keeps curPosition in step
 * with the pager, and setScrollButtonsVisibility and onClick rely on it to show and move the
 * previous and next arrows.
 */
package com.ralnovio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.ralnovio.models.TeamPlayer;
import com.ralnovio.pages.TeamPlayerPage;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TeamPlayerPagerActivity extends FragmentActivity {
	Context context;
    TeamPlayerAdapter mTeamPlayerAdapter;
    ViewPager mTeamPlayerPager;
    
    private View tvPrevious;
    private View tvNext;
    
    private ArrayList<TeamPlayer> mPlayers;
    
    /**
     * Index of the shown page. It starts from the "position" extra, or 0 if that is absent, and is
     * updated on every page change.
     */
    private int curPosition;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.team_player_pager);
        
        context =  this;
        
        tvPrevious = findViewById(R.id.tvPrevious);
        tvNext = findViewById(R.id.tvNext);
       
        curPosition = getIntent().getIntExtra("position", 0);
        
        mPlayers = new ArrayList<TeamPlayer>();
        
        try{
	        String jsonPlayers = getIntent().getStringExtra("jsonPlayers");	        
	        if(jsonPlayers != null){
	        	JSONArray players = new JSONArray(jsonPlayers);
	        	if(players != null){
	        		for(int i = 0; i < players.length(); i++){
	        			// A malformed player entry is logged and skipped, so later entries still
	        			// load. A malformed array as a whole leaves the list empty.
	        			try{
	        				mPlayers.add(new TeamPlayer(players.getJSONObject(i)));
	        				Log.i("players", "added" + i);
	        			}catch(JSONException e){
	        				e.printStackTrace();
	        				continue;
	        			}
	        		}
	        	}
	        }
        }catch(JSONException e){
        	e.printStackTrace();
        }
        
        mTeamPlayerPager = (ViewPager) findViewById(R.id.vpTeamPlayerPager);
        mTeamPlayerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				setScrollButtonsVisibility();				
			}        	
        });
        mTeamPlayerAdapter = new TeamPlayerAdapter(getSupportFragmentManager());
        mTeamPlayerPager.setAdapter(mTeamPlayerAdapter);
        // Called after setAdapter so the pager has pages to move to; the arrows are then set for
        // that start page.
        mTeamPlayerPager.setCurrentItem(curPosition);
        setScrollButtonsVisibility();
    }
    
    private void setScrollButtonsVisibility(){
    	tvPrevious.setVisibility(View.VISIBLE);
        tvNext.setVisibility(View.VISIBLE);
        
        // Both checks run, so a single player hides both arrows, and with three players position 2
        // hides only next.
        if(curPosition == 0){
        	tvPrevious.setVisibility(View.INVISIBLE);
        }
        if(curPosition+1 == mPlayers.size()){
        	tvNext.setVisibility(View.INVISIBLE);
        }
    }
    
    public void onClick(View v) {
    	int id = v.getId();
    	
		// Any view other than the previous arrow is treated as next. The move goes through the
		// pager, whose listener then updates curPosition and the arrows.
		if (id == R.id.tvPrevious) {
			mTeamPlayerPager.setCurrentItem(curPosition-1);
		} else { // Next arrow
			mTeamPlayerPager.setCurrentItem(curPosition+1);
		}
	}
    
    private class TeamPlayerAdapter extends FragmentStatePagerAdapter {
        public TeamPlayerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Each page gets its index and its player as a JSON string in the arguments bundle,
        	// built anew whenever the adapter asks for that page.
        	Fragment f = new TeamPlayerPage();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putString("jsonPlayer", mPlayers.get(position).toJSONString());
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return mPlayers.size();
        }
    }	
}
