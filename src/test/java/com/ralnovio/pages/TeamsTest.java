/*
 * Robolectric tests for the Teams page: list order with favourites, a team's tabbed pager, the
 * favourite star and its dialog, the player pager, and the training and competition fragments.
 * setUp serves sub-app "T", whose three teams differ in which sections they carry. Main is opened
 * lazily by teamsList, so a test can set favourites on the application before the list is built.
 * Helpers open a team by its row, select a pager tab, and read text, reporting views that are not
 * visible as "(hidden)".
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Host;
import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.TeamPlayerPagerActivity;
import com.ralnovio.models.TeamItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

	/**
	 * Two players with different optional fields; the string is also compared verbatim with the
	 * extra the player pager receives.
	 */
	static final String PLAYERS = "[{\"name\":\"P1\",\"age\":\"20\",\"position\":\"Keeper\"},"
			+ "{\"name\":\"P2\",\"height\":\"1.90 m\",\"bio\":\"Tall\"}]";
	/**
	 * Bees carries every section (description, players, program, results, rankings), Ants only an
	 * empty player list, and Cats nothing. Program and results dates use the same digits in
	 * another order (12-03 and 21-03), which the header test depends on.
	 */
	static final String APP = "{\"name\": \"T\", \"style\": \"standard\", \"colors\": {},"
			+ " \"pages\": [{\"pageid\": 1, \"type\": \"Teams\", \"title\": \"Teams\"}],"
			+ " \"teams\": [{\"id\": 1, \"name\": \"Bees\", \"thumbnail\": \"\", \"description\": \"Hive\","
			+ " \"players\": " + PLAYERS + ", \"program\": [{\"date\": \"12-03-2027\", \"teamHome\": \"Bees\", \"time\": \"14:00\"},"
			+ " {\"date\": \"21-03-2027\", \"teamHome\": \"Bees\", \"time\": \"14:00\"}],"
			+ " \"results\": [{\"date\": \"12-03-2026\", \"score\": \"1-0\"}, {\"date\": \"21-03-2026\", \"score\": \"0-1\"}],"
			+ " \"rankings\": [{\"position\": 1, \"team\": \"Bees\", \"played\": 3, \"points\": 9}, {\"position\": 2, \"team\": \"Ants\", \"played\": 3, \"points\": 4}]},"
			+ " {\"id\": 2, \"name\": \"Ants\", \"thumbnail\": \"\", \"players\": []},"
			+ " {\"id\": 3, \"name\": \"Cats\", \"thumbnail\": \"\"}]}";

	/**
	 * The running application, used to set and check favourite team ids.
	 */
	private RalnovioApplication app;
	/**
	 * Null until teamsList opens it, after the test's own setup.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startPortal(Host.dataDir("subapps/T.json", APP));
		// Main is not opened here, so favourites added at the start of a test are in place when
		// the list is first built.
		app = (RalnovioApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	private ListView teamsList() throws Exception {
		if (main == null) {
			main = Host.openMain("T");
		}
		// Tab 0 is the only page, Teams.
		return (ListView) Host.showTab(main, 0).getView().findViewById(R.id.mlist);
	}

	/** The team names in list order, a "|" after a row that shows the border under it. */
	private String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Rows 0 and count-1 are the list's header and footer, so 3 teams give a count of 5 and
		// rows 1 to 3; trim drops the mark after the last name.
		for (int i = 1; i < adapter.getCount() - 1; i++) {
			View row = adapter.getView(i, null, list);
			sb.append(((TeamItem) adapter.getItem(i)).getName());
			sb.append(row.findViewById(R.id.ivBorderBottom).getVisibility() == View.VISIBLE ? "|" : " ");
		}
		return sb.toString().trim();
	}

	private ViewPager openTeam(ListView list, int row) throws Exception {
		// Team rows start after the header, so row 0 is list position 1; the opened page is a
		// fragment tagged "team-" plus the name.
		list.performItemClick(null, row + 1, row + 1);
		Host.settle();
		return (ViewPager) main.getSupportFragmentManager().findFragmentByTag("team-" + ((TeamItem) list.getAdapter().getItem(row + 1)).getName())
				.getView().findViewById(R.id.vpTeamPagePager);
	}

	private Fragment tab(ViewPager pager, int position) throws Exception {
		pager.setCurrentItem(position);
		Host.settle();
		// After setCurrentItem and settle, this returns the fragment the adapter already made for
		// that position, so its view exists.
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private List<String> titles(ViewPager pager) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		return titles;
	}

	private String text(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		// Not visible reads as "(hidden)", so one assertion checks visibility and text together.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "(hidden)";
	}

	@Test
	public void favouritesComeFirstAndALongPressRemovesOne() throws Exception {
		// Cats (id 3) is a favourite before the list exists.
		app.addFavoriteTeamId(3);
		ListView list = teamsList();
		// The favourite comes first with a border under it, then the others alphabetically, not in
		// data order (Bees, Ants).
		assertEquals("Cats|Ants Bees", rows(list));

		// Long-pressing Ants, not a favourite, is not consumed; long-pressing Cats is consumed and
		// removes the favourite, so Cats falls back into alphabetical order.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		assertFalse(app.isFavoriteTeamId(3));
		assertEquals("Ants Bees Cats", rows(list));
	}

	@Test
	public void aTeamShowsATabForEachSectionItHas() throws Exception {
		ListView list = teamsList();
		// With no favourites, row 1 is Bees; the first tab is titled with the team's name,
		// followed by one tab per section.
		ViewPager pager = openTeam(list, 1);
		assertEquals("[Bees, Players, Program, Results, Ranking]", titles(pager).toString());
		assertEquals("Hive", text(tab(pager, 0).getView(), R.id.tvContactInfo));
		// Bees has a description, so the no-information text stays hidden.
		assertEquals("(hidden)", text(tab(pager, 0).getView(), R.id.tvNoInfo));
		// dates with the same digits in another order each get their own header
		for (int section = 2; section <= 3; section++) {
			// Tabs 2 and 3 are Program and Results.
			StickyListHeadersAdapter dates = ((StickyListHeadersListView) tab(pager, section).getView().findViewById(R.id.slhListView)).getAdapter();
			assertTrue(dates.getHeaderId(0) != dates.getHeaderId(1));
		}

		View rankings = tab(pager, 4).getView();
		ListView table = (ListView) rankings.findViewById(R.id.lvRankings);
		// Two ranking rows plus one extra row at position 0, so position 1 is Bees.
		assertEquals(3, table.getAdapter().getCount());
		View first = table.getAdapter().getView(1, null, table);
		assertEquals("1 Bees 3 9", text(first, R.id.tvPosition) + " " + text(first, R.id.tvTeam) + " "
				+ text(first, R.id.tvPlayed) + " " + text(first, R.id.tvPoints));

		main.onBackPressed();
		// Row 0 is Ants, whose empty player list gives no Players tab.
		pager = openTeam(list, 0);
		assertEquals("[Ants]", titles(pager).toString());
		assertEquals("No information about this team yet.", text(tab(pager, 0).getView(), R.id.tvNoInfo));
	}

	@Test
	public void theFavouriteStarAsksFirstAndTheTeamMovesFirst() throws Exception {
		ListView list = teamsList();
		// Row 2 is Cats; the star sits outside the pager, so it is found from the root view.
		View star = openTeam(list, 2).getRootView().findViewById(R.id.ivIconTeamFavorite);
		star.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Toevoegen aan favorieten", shadowOf(dialog).getTitle());
		// Declining closes the dialog and adds nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(dialog.isShowing());
		assertFalse(app.isFavoriteTeamId(3));

		star.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(app.isFavoriteTeamId(3));
		main.onBackPressed();
		Host.settle();
		// After back, the list shows again with Cats moved first and the border under it.
		assertEquals("Cats|Ants Bees", rows(list));
		assertTrue(list.isShown());
	}

	@Test
	public void aPlayerOpensInThePlayerPager() throws Exception {
		ListView list = teamsList();
		// Tab 1 of Bees lists the players, and position 1 holds P2.
		ListView players = (ListView) tab(openTeam(list, 1), 1).getView().findViewById(R.id.lvPlayers);
		assertEquals("P2", text(players.getAdapter().getView(1, null, players), R.id.tvName));
		players.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(TeamPlayerPagerActivity.class.getName(), intent.getComponent().getClassName());
		// The whole player array is passed unchanged, and the pager opens on the clicked player.
		assertEquals(PLAYERS, intent.getStringExtra("jsonPlayers"));

		TeamPlayerPagerActivity activity = (TeamPlayerPagerActivity) Host.next(main);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vpTeamPlayerPager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPrevious).getVisibility());
		// On the last player, only "previous" shows; P2 has no position, so that field is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvNext).getVisibility());
		View page = tab(pager, 1).getView();
		assertEquals("P2", text(page, R.id.tvName));
		assertEquals("(hidden)", text(page, R.id.tvPositie));
		assertEquals("Tall", text(page, R.id.tvBio));

		activity.findViewById(R.id.tvPrevious).performClick();
		Host.settle();
		// Going back to the first player swaps which arrow shows.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvPrevious).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNext).getVisibility());
		assertEquals("Keeper", text(tab(pager, 0).getView(), R.id.tvPositie));
	}

	@Test
	public void ageAndHeightShareARowUnderTheirLabel() throws Exception {
		Intent intent = new Intent(app, TeamPlayerPagerActivity.class);
		// Four players: age and height, age only, height only, and neither.
		intent.putExtra("jsonPlayers", "[{\"age\": \"20\", \"height\": \"1.90 m\"}, {\"age\": \"21\"}, {\"height\": \"1.80 m\"}, {}]");
		TeamPlayerPagerActivity activity = Robolectric.buildActivity(TeamPlayerPagerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vpTeamPlayerPager);
		// The header names whichever value exists, and with both it reads "Age" and the height
		// joins the age. With neither, both views are hidden.
		String[] expected = {"Age: 20, 1.90 m", "Age: 21", "Height: 1.80 m", "(hidden): (hidden)"};
		for (int i = 0; i < expected.length; i++) {
			View page = tab(pager, i).getView();
			assertEquals(expected[i], text(page, R.id.tvAgeHeader) + ": " + text(page, R.id.tvAge));
		}
	}

	@Test
	public void trainingAndCompetitionShowTheirArgs() throws Exception {
		// Called only to open Main; the two fragments are then added straight into the tab content
		// with their arguments.
		teamsList();
		Bundle training = new Bundle();
		training.putString("title", "Training");
		training.putString("trainingType", "weekly");
		// Markup in the content is rendered, so the expected text has no tags.
		training.putString("trainingContent", "<b>Tue</b> 19:00");
		Bundle competition = new Bundle();
		competition.putString("title", "Cup");
		competition.putString("json", "{\"name\": \"Cup\", \"round\": 2}");
		Fragment t = Fragment.instantiate(main, TeamTraining.class.getName(), training);
		Fragment c = Fragment.instantiate(main, TeamCompetition.class.getName(), competition);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.tabcontent, t).add(android.R.id.tabcontent, c).commit();
		// Runs the commit now, so both fragments have views before they are read.
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Training weekly Tue 19:00", text(t.getView(), R.id.tvHeader) + " "
				+ text(t.getView(), R.id.tvSubHeader) + " " + text(t.getView(), R.id.tvContent));
		// The competition shows its title, hides the subheader, and lists "round: 2" from its
		// JSON.
		assertEquals("Cup (hidden) round: 2", text(c.getView(), R.id.tvHeader) + " "
				+ text(c.getView(), R.id.tvSubHeader) + " " + text(c.getView(), R.id.tvContent));
	}
}
