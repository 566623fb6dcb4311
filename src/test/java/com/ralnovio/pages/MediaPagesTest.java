/*
 * Robolectric tests that drive the media tabs of Main against a local portal: magazine, picture
 * timeline, media grid, albums, video groups, YouTube channels and documents. setUp writes the
 * sub-app, YouTube and album JSON and one picture into a data directory, starts the portal on it
 * and opens Main on sub-app "M". Each test picks a tab by index, clicks rows, and checks either
 * the intents started or the next activity, which Host.next builds. tearDown stops the portal
 * after every test, so each test gets a fresh one. The helpers list and pagerPage locate a page's
 * list or grid, and a pager's page by its title.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnovio.Host;
import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.SocialAuthLogin;
import com.ralnovio.http.HttpRequestService;
import com.ralnovio.models.PictureTimelineItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {

	/**
	 * Written as subapps/M.json, with single quotes swapped for double quotes at load. Pages 1 to
	 * 8 become tabs 0 to 7 in this order, so showTab(mMain, 0) is the Magazine and showTab(mMain,
	 * 7) is Documents. Every "{base}" is expected to come back as mBase in the URLs the pages hand
	 * on, as the later assertions on mBase + "files/p.png" show.
	 */
	private static final String SUBAPP = ("{'name':'Media Club','style':'standard','pages':["
			+ "{'pageid':1,'type':'Magazine','title':'Mag','content':{'items':[{'id':7,'title':'May','numberofpages':2,"
			+ "'images':['{base}files/p.png','{base}files/p.png'],'thumbs':['{base}files/p.png','{base}files/p.png']}]}},"
			+ "{'pageid':2,'type':'PictureTimeline','title':'Pics','content':{'items':[{'id':1,'images':['{base}files/p.png'],"
			+ "'description':'Team','date':'2026-01-02 10:00:00'}]}},"
			+ "{'pageid':3,'type':'Media','title':'Media','content':{'items':["
			+ "{'itemid':1,'type':'image','title':'Field','description':'d','thumbnail':'{base}files/p.png','image':'{base}files/p.png'},"
			+ "{'itemid':2,'type':'video','title':'Goal','description':'d','thumbnail':'{base}files/p.png','video':'vidgoal','rtsp':'rtsp://x'}]}},"
			+ "{'pageid':4,'type':'Albums','title':'Albums','content':{'items':["
			+ "{'id':1,'title':'Cup','type':'facebook','numberofimages':1,'images':[],'coverimage':'{base}files/p.png','albumid':'fb1','username':''},"
			+ "{'id':2,'title':'Day','type':'picasa','numberofimages':1,'images':[],'coverimage':'{base}files/p.png','albumid':'pi1','username':'club'}]}},"
			+ "{'pageid':5,'type':'Video','title':'Videos','content':{'items':[{'type':'youtube_channel','title':'Chan','username':'clubtv'},"
			+ "{'type':'youtube_playlist','title':'List','listid':'PL1'},{'type':'youtube_loose','title':'Loose','videos':['v3','v1']}]}},"
			+ "{'pageid':6,'type':'Ytchannel','title':'YT','content':{'channels':[{'user':'clubtv','title':'TV','thumbnail':'{base}files/p.png'},"
			+ "{'user':'youth','title':'Youth','thumbnail':'{base}files/p.png'}]}},"
			+ "{'pageid':7,'type':'Ytchannel','title':'YT1','content':{'channels':[{'user':'youth','title':'Youth','thumbnail':'{base}files/p.png'}]}},"
			+ "{'pageid':8,'type':'Documents','title':'Docs','content':{'items':["
			+ "{'itemid':1,'type':'image','title':'Form','description':'d','thumbnail':'{base}files/p.png','image':'{base}files/p.png'}]}}"
			+ "]}").replace('\'', '"');
	/**
	 * The expected counts come from these videos. User clubtv has v1 and v2, and user youth has v3
	 * alone. Playlist PL1 holds only v2, so the channel group lists 2 videos and the playlist
	 * group lists 1.
	 */
	private static final String YOUTUBE = ("{'videos':[{'id':'v1','user':'clubtv','title':'One','description':'d','thumbnail':'{base}files/p.png'},"
			+ "{'id':'v2','user':'clubtv','title':'Two','description':'d','thumbnail':'{base}files/p.png'},"
			+ "{'id':'v3','user':'youth','title':'Three','description':'d','thumbnail':'{base}files/p.png'}],"
			+ "'playlists':{'PL1':['v2']}}").replace('\'', '"');
	/**
	 * Photos keyed by album type and albumid: fb1 has two photos, so its gallery counts 2, and pi1
	 * (user club) has one. Their full-size URLs (big1 to big3) differ from the shared thumbnail,
	 * which lets the tests tell which URL a pager receives.
	 */
	private static final String ALBUMS = ("[{'type':'facebook','albumid':'fb1','photos':[{'thumbnail':'{base}files/p.png','image':'{base}files/big1.png'},"
			+ "{'thumbnail':'{base}files/p.png','image':'{base}files/big2.png'}]},"
			+ "{'type':'picasa','albumid':'pi1','username':'club','photos':[{'thumbnail':'{base}files/p.png','image':'{base}files/big3.png'}]}]").replace('\'', '"');
	/**
	 * Base64 bytes that setUp writes as files/p.png, the only file the portal actually serves; the
	 * upload test also reuses them as the start of the picked picture.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	/**
	 * Base URL returned by Host.startPortal, used to build every expected file URL.
	 */
	private String mBase;
	/**
	 * Replaced by the new instance wherever a test calls Host.restart.
	 */
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Data goes in before the portal starts, and Main is opened last, so the portal serves a
		// complete directory from its first request.
		File dir = Host.dataDir("subapps/M.json", SUBAPP, "youtube.json", YOUTUBE, "albums.json", ALBUMS);
		// Files.write does not create parent directories, so without this call writing files/p.png
		// would fail.
		new File(dir, "files").mkdirs();
		Files.write(new File(dir, "files/p.png").toPath(), Base64.getDecoder().decode(PNG));
		mBase = Host.startPortal(dir);
		mMain = Host.openMain("M");
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	@Test
	public void magazineOpensPagerOnItsPages() throws Exception {
		// The list is the inner list of a pull-to-refresh view, so 3 rows are the one issue plus a
		// header and a footer; position 1 is that issue.
		Magazine page = (Magazine) Host.showTab(mMain, 0);
		ListView list = (ListView) list(page);
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 0);
		MagazinePager pager = (MagazinePager) Host.next(mMain);
		// The pager gets one page per image of the clicked issue: two here, matching
		// numberofpages.
		assertEquals(2, ((ViewPager) pager.findViewById(fresh.mavie.R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void pictureTimelineOpensPicturesAndShowsAnUploadedPicture() throws Exception {
		PictureTimeline page = (PictureTimeline) Host.showTab(mMain, 1);
		ListView list = (ListView) list(page);
		// Position 1 is the single timeline entry after the header row; it opens MagazinePager
		// with the entry's image URLs, with {base} resolved.
		list.performItemClick(null, 1, 0);
		Intent pager = shadowOf(mMain).getNextStartedActivity();
		assertEquals(MagazinePager.class.getName(), pager.getComponent().getClassName());
		assertEquals(mBase + "files/p.png", pager.getStringArrayExtra("images")[0]);

		page.getView().findViewById(fresh.mavie.R.id.upload).performClick();
		SocialAuthLogin login = (SocialAuthLogin) Host.next(mMain);
		// The login activity asks for a result through a chooser whose wrapped EXTRA_INTENT is the
		// GET_CONTENT picker.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/5");
		// The PNG bytes with "picked" appended, round-tripped through ISO-8859-1, which maps each
		// byte to one char and back unchanged. The suffix makes the upload differ from p.png, so
		// the later byte comparison proves the picture shown is the uploaded one.
		byte[] picture = (new String(Base64.getDecoder().decode(PNG), "ISO-8859-1") + "picked").getBytes("ISO-8859-1");
		// Lets the content resolver read the fake picked URI.
		shadowOf(login.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Runs the upload's pending work; the login activity is expected to finish once the
		// picture has been handed on.
		Host.settle();
		assertTrue(login.isFinishing());

		page.refreshData();
		Host.settle();
		// the pull-to-refresh list's header and footer, the uploaded picture first, then the other
		assertEquals(1 + 2 + 1, list.getCount());
		// Row 1 is the uploaded picture; its URL is fetched with the application's cookie header,
		// and the bytes must equal the picture exactly.
		HttpURLConnection shown = (HttpURLConnection) new URL(((PictureTimelineItem) list.getAdapter().getItem(1)).getImages()[0]).openConnection();
		shown.setRequestProperty("Cookie", ((RalnovioApplication) mMain.getApplication()).getCookieHeader());
		assertArrayEquals(picture, HttpRequestService.readAll(shown.getInputStream()));

		// a picture that can't be read is not posted
		page.getView().findViewById(fresh.mavie.R.id.upload).performClick();
		login = (SocialAuthLogin) Host.next(mMain);
		// The picked URI points at a file that does not exist, so reading it fails.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("/nonexistent/5.png"))));
		assertTrue(login.isFinishing());
		assertEquals(login.getString(fresh.mavie.R.string.social_upload_error), ShadowToast.getTextOfLatestToast());
		// No service was started, so a failed read never reaches the upload request; the user gets
		// only the error toast.
		assertNull(shadowOf(mMain.getApplication()).peekNextStartedService());
	}

	@Test
	public void mediaImageZoomsAndSharesAndVideoPlaysAndSharesLink() throws Exception {
		Fragment page = Host.showTab(mMain, 2);
		AdapterView<?> grid = list(page);
		// Position 0 is the image item and position 1 the video item, so only the video shows the
		// play overlay.
		View video = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(fresh.mavie.R.id.ivVideoOverlay).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(fresh.mavie.R.id.ivVideoOverlay).getVisibility());
		video.performClick();
		Intent open = shadowOf(mMain).peekNextStartedActivity();
		// The clicked item's index is passed as "position", so the pager opens on it.
		assertEquals(1, open.getIntExtra("position", -1));
		for (String type : new String[] {"image/*", "text/plain"}) {
			ResolveInfo sharer = new ResolveInfo();
			sharer.activityInfo = new ActivityInfo();
			sharer.activityInfo.packageName = "a.sharer";
			sharer.activityInfo.name = "a.sharer.Share";
			shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), sharer);
		}
		// Builds the MediaPager that the click started.
		MediaPager pager = (MediaPager) Host.next(mMain);
		View videoPage = pagerPage(pager, "Goal");
		// a touch that may start a swipe plays nothing; a tap plays the video
		videoPage.findViewById(fresh.mavie.R.id.image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNull(shadowOf(pager).getNextStartedActivity());
		videoPage.findViewById(fresh.mavie.R.id.image).performClick();
		assertEquals("ytv://vidgoal", shadowOf(pager).getNextStartedActivity().getDataString());
		videoPage.findViewById(fresh.mavie.R.id.btnShare).performClick();
		// Sharing starts a chooser; the wrapped intent's text carries a YouTube watch link built
		// from the same id.
		Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.youtube.com/watch?v=vidgoal"));

		View imagePage = pagerPage(pager, "Field");
		imagePage.findViewById(fresh.mavie.R.id.image).performClick();
		// Tapping the image opens a zoom activity with the full image URL in "imageurl".
		assertEquals(mBase + "files/p.png", shadowOf(pager).getNextStartedActivity().getStringExtra("imageurl"));
		// the image's share works once its bitmap has come (the portal's files need the cookie)
		View shareImage = imagePage.findViewById(fresh.mavie.R.id.btnShare);
		// Polls up to 100 times, 50 ms apart (about 5 s), for the listener to be attached. Each
		// Host.settle runs the main-thread work that the finished download posted.
		for (int wait = 0; wait < 100 && !shareImage.hasOnClickListeners(); wait++) {
			Thread.sleep(50);
			Host.settle();
		}
		shareImage.performClick();
		share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The image share attaches the loaded picture as a stream, not as a link.
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		AdapterView<?> documents = list(Host.showTab(mMain, 7));
		documents.getAdapter().getView(0, null, documents).performClick();
		// A Documents item opens the same MediaPager as the Media page.
		assertEquals(MediaPager.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void albumsOpenFacebookAndPicasaGalleriesAndTheirPager() throws Exception {
		Fragment albums = Host.showTab(mMain, 3);
		((ListView) list(albums)).performItemClick(null, 1, 0);
		// Position 1 is the fb1 album after the header row; its gallery is added as a fragment
		// tagged with the albumid.
		Host.settle();
		AlbumGallery facebook = (AlbumGallery) mMain.getSupportFragmentManager().findFragmentByTag("fb1");
		AdapterView<?> grid = list(facebook);
		assertEquals(2, grid.getCount());
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent open = shadowOf(mMain).peekNextStartedActivity();
		// The second photo passes index 1, and AlbumPager opens on that page.
		assertEquals(1, open.getIntExtra("position", -1));
		AlbumPager pager = (AlbumPager) Host.next(mMain);
		assertEquals(1, ((ViewPager) pager.findViewById(fresh.mavie.R.id.viewpager)).getCurrentItem());
		// "items" holds the full-size URLs, not the thumbnails, so index 1 is big2.
		assertEquals(mBase + "files/big2.png", ((ArrayList<String>) open.getSerializableExtra("items")).get(1));

		// the answer for another album leaves this gallery as it is
		Intent other = new Intent().putExtra("albumId", "pi1");
		// Fed directly with an answer tagged for album pi1; the fb1 gallery keeps its 2 photos, so
		// answers are matched to a gallery by albumId.
		facebook.onHttpResponseSuccess("ACTION_GET_ALBUM_PHOTOS", "{}", new JSONObject("{'data':[]}"), other);
		assertEquals(2, grid.getCount());

		// Back pops the fb1 gallery; position 2 is the picasa album pi1, whose single photo opens
		// big3.
		mMain.onBackPressed();
		((ListView) list(albums)).performItemClick(null, 2, 0);
		Host.settle();
		AdapterView<?> picasa = list(mMain.getSupportFragmentManager().findFragmentByTag("pi1"));
		assertEquals(1, picasa.getCount());
		picasa.getAdapter().getView(0, null, picasa).performClick();
		assertEquals(mBase + "files/big3.png", ((ArrayList<String>) shadowOf(mMain).getNextStartedActivity().getSerializableExtra("items")).get(0));
	}

	@Test
	public void videoGroupsOpenTheirVideosAndThePlayer() throws Exception {
		Fragment video = Host.showTab(mMain, 4);
		// Expected first video and count per group. Channel clubtv gives v1 of 2, and playlist PL1
		// gives v2 of 1. The loose list gives v3 of 2 because it keeps its own order v3, v1.
		String[] firstIds = {"v1", "v2", "v3"};
		int[] counts = {2, 1, 2};
		for (int group = 0; group < 3; group++) {
			((ListView) list(video)).performItemClick(null, group, 0);
			Host.settle();
			// The group's videos replace the tab content; back pops them before the next group.
			ListView videos = (ListView) list(mMain.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent));
			assertEquals(counts[group], videos.getCount());
			videos.performItemClick(null, 0, 0);
			assertEquals("ytv://" + firstIds[group], shadowOf(mMain).getNextStartedActivity().getDataString());
			mMain.onBackPressed();
		}

		// the answer for another group leaves the list as it is
		((ListView) list(video)).performItemClick(null, 1, 0);
		Host.settle();
		VideoList list = (VideoList) mMain.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		String answer = "{'data':{'items':[]}}".replace('\'', '"');
		// An answer tagged with groupId 2 carries no items, and the list still shows its 1 video,
		// so answers for other groups are ignored.
		list.onHttpResponseSuccess("ACTION_GET_YOUTUBE_VIDEOS", answer, new JSONObject(answer), new Intent().putExtra("groupId", 2));
		assertEquals(1, list(list).getCount());
	}

	@Test
	public void ytchannelOpensAChannelPageWhoseVideosPlay() throws Exception {
		// restarted before its answer came, the page still shows the channels
		((TabHost) mMain.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// The tab is switched and Main rebuilt at once, before the channel answer has arrived.
		mMain = Host.restart(mMain);
		Host.settle();
		Fragment channels = mMain.getLastTabFragment();
		// Two channels plus header and footer.
		assertEquals(2 + 2, list(channels).getCount());
		((ListView) list(channels)).performItemClick(null, 1, 0);
		Host.settle();
		ListView videos = (ListView) list(mMain.getSupportFragmentManager().findFragmentByTag("youtubepage"));
		assertEquals(2 + 2, videos.getCount());
		videos.performItemClick(null, 2, 0);
		assertEquals("ytv://v2", shadowOf(mMain).getNextStartedActivity().getDataString());
	}

	@Test
	public void ytchannelWithOneChannelOpensItsPageAtOnce() throws Exception {
		// Tab 6 has a single channel (youth), so its page opens without a click, tagged
		// "YtchannelPage".
		Fragment channels = Host.showTab(mMain, 6);
		// the list under the page holds its one channel, as its adapter does
		assertEquals(1 + 2, list(channels).getCount());
		ListView videos = (ListView) list(mMain.getSupportFragmentManager().findFragmentByTag("YtchannelPage"));
		assertEquals(1 + 2, videos.getCount());
		videos.performItemClick(null, 1, 0);
		// youth owns only v3, at position 1 after the header.
		assertEquals("ytv://v3", shadowOf(mMain).getNextStartedActivity().getDataString());

		// back from the player: the page is not opened a second time
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pausing and resuming stands for coming back from the player; one back-stack entry means
		// onResume did not push the page again.
		host.callActivityOnPause(mMain);
		host.callActivityOnResume(mMain);
		Host.settle();
		assertEquals(1, mMain.getSupportFragmentManager().getBackStackEntryCount());

		// nor when Main is rebuilt from its saved state
		mMain = Host.restart(mMain);
		Host.settle();
		assertEquals(1, mMain.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** The page of a pager whose title is the given one. */
	private static View pagerPage(Activity pager, String title) {
		// Only pages the ViewPager has already created are its children, so a title outside them
		// yields null.
		ViewPager vp = (ViewPager) pager.findViewById(fresh.mavie.R.id.viewpager);
		for (int i = 0; i < vp.getChildCount(); i++) {
			TextView text = (TextView) vp.getChildAt(i).findViewById(fresh.mavie.R.id.title);
			if (text.getText().toString().equals(title)) {
				return vp.getChildAt(i);
			}
		}
		return null;
	}

	/** The page's list or grid (the inner list of a pull-to-refresh list). */
	private static AdapterView<?> list(Fragment page) {
		// A pull-to-refresh view is unwrapped to its inner list, whose count includes the header
		// and footer rows.
		View view = page.getView().findViewById(fresh.mavie.R.id.mlist);
		if (view instanceof PullToRefreshListView) {
			return ((PullToRefreshListView) view).getRefreshableView();
		}
		return (AdapterView<?>) view;
	}
}
