/*
 * Drives the Home screen of a small stored playlist through its tab pager, toolbar search,
 * favourites, navigation drawer, back key and player. Each test starts from openHome, which stores
 * the playlist and builds HomeActivity. Helpers then find the page in front, select tabs by label
 * and tap drawer entries, calling idle after each step so that queued main-looper work has run
 * before the lists are read. Lists are compared as the " | "-joined strings the assertions spell
 * out.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.PlayerActivity;
import dev.velsalio.lumawiptv.fragments.CategoryViewFragment;
import dev.velsalio.lumawiptv.fragments.FavoriteFragment;
import dev.velsalio.lumawiptv.fragments.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 15 to 21: the Home screen of a selected playlist, its tabs, search, favourites and player. */
public class HomeTest extends AppTestCase {

    /**
     * Built fresh for each test by openHome; tabs is its tab strip, ordered HOME, ALL, then one
     * tab per category.
     */
    private HomeActivity home;
    private TabLayout tabs;

    @Before
    public void openHome() {
        // The "Blank|||US" entry, with empty fields where the others have a category, adds no tab
        // and no Home row, as the first test's expected strings show, which leaves only News and
        // Sports.
        storePlaylist("tv", "BBC News|News|UK", "CNN|News|US", "Blank|||US", "ESPN|Sports|US", "Sky Sports|Sports|UK");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        tabs = home.findViewById(R.id.homeTabs);
    }

    /**
     * Several pager pages can be attached at once, so the menu-visible flag picks the one in
     * front; it throws when no Home or category page is found.
     */
    private Fragment page() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if ((f instanceof HomeFragment || f instanceof CategoryViewFragment) && f.isMenuVisible()) return f;
        }
        throw new AssertionError("no page shown");
    }

    private RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Compared with contentEquals because tab text is a CharSequence. An unknown label selects
     * nothing, and a later page() call then returns whichever page is still in front.
     */
    private void select(String tab) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tab.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        idle();
    }

    @Test
    public void homeTabShowsOneRowPerCategoryAndSeeAllOpensItsTab() {
        assertEquals("HOME ALL News Sports", tabText(tabs));
        RecyclerView rows = list(page(), R.id.homeFragRecyclerView);
        assertEquals("News | See all | BBC News | CNN | Sports | See all | ESPN | Sky Sports", texts(rows));

        // Child 0 of the outer list is the News row, so child 1 is Sports, and its See all selects
        // the Sports tab.
        rows.getChildAt(1).findViewById(R.id.homeItemSeeAll).performClick();
        idle();
        assertEquals("Sports", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void categoryTabHasCountryTabsAndListGridToggle() {
        select("Sports");
        Fragment sports = page();
        RecyclerView channels = list(sports, R.id.fragRecyclerView);
        assertEquals("ESPN | Sky Sports", texts(channels));
        TabLayout countries = sports.getView().findViewById(R.id.fragTabLayout);
        assertEquals("ALL UK US", tabText(countries));

        // Country tab 1 is UK, so the Sports list narrows to its one UK channel.
        countries.getTabAt(1).select();
        assertEquals("Sky Sports", texts(channels));

        // The sort button switches between grid and list and writes the shared
        // Constant.DEFAULT_GRID; in list mode each row also shows its category, as in "Sports
        // Channel".
        sports.getView().findViewById(R.id.fragBtnSort).performClick();
        assertFalse(Constant.DEFAULT_GRID);
        assertEquals("Sky Sports | Sports Channel", texts(channels));
    }

    @Test
    public void toolbarSearchNarrowsTheShownTab() {
        select("News");
        page().getView().findViewById(R.id.fragBtnSort).performClick();
        select("HOME");
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // Typing sky on HOME leaves only the Sports row, holding the single matching channel,
        // which shows that case is ignored.
        search.setQuery("sky", false);
        assertEquals("Sports | See all | Sky Sports", texts(list(page(), R.id.homeFragRecyclerView)));

        select("ALL");
        assertEquals("the grid built before the switch is filtered", "Sky Sports", texts(list(page(), R.id.fragRecyclerView)));
    }

    @Test
    public void longPressTogglesFavouriteShownInTheDrawersFavourites() {
        select("News");
        RecyclerView channels = list(page(), R.id.fragRecyclerView);
        texts(channels);
        // Child 1 of the News list is CNN, which comes after BBC News.
        channels.getChildAt(1).performLongClick();
        popupClick("Add to Favorites");

        // Favourites open in homeFrameLayout over the pager, which is why the fragment is looked
        // up by that container id.
        clickDrawerItem("Favorites");
        FavoriteFragment favourites = (FavoriteFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeFrameLayout);
        RecyclerView favList = list(favourites, R.id.fragRecyclerView);
        assertEquals("CNN", texts(favList));
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("bbc", false);
        assertEquals("the search filters the favourites", "", texts(favList));
        favourites.getView().findViewById(R.id.fragBtnSort).performClick();
        assertEquals("the list shown after the toggle keeps the search", "", texts(favList));
        // A second toggle returns the layout to its starting mode before the search is cleared.
        favourites.getView().findViewById(R.id.fragBtnSort).performClick();
        search.setQuery("", false);
        assertEquals("CNN", texts(favList));

        // Removing the only favourite from inside the favourites page empties the shown list at
        // once.
        favList.getChildAt(0).performLongClick();
        popupClick("Remove from Favorites");
        assertEquals("", texts(favList));
    }

    @Test
    public void drawerAndBackStepHomeWard() {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        select("Sports");
        clickDrawerItem("Favorites");
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFrameLayout).getVisibility());

        // Back from the favourites hides their frame and lands on tab 0, HOME, not on the Sports
        // tab that was selected before.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.homeFrameLayout).getVisibility());
        assertEquals(0, tabs.getSelectedTabPosition());
        clickDrawerItem("Favorites");
        clickDrawerItem("Home");
        assertEquals("the drawer's Home closes the favourites", View.GONE, home.findViewById(R.id.homeFrameLayout).getVisibility());

        select("News");
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertEquals("the open drawer takes the first back", 2, tabs.getSelectedTabPosition());
        drawer.closeDrawer(GravityCompat.START, false); // the close animation never settles here
        // With the drawer closed, back moves from News to HOME, and a further back on HOME
        // finishes the activity.
        home.onBackPressed();
        assertEquals(0, tabs.getSelectedTabPosition());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void tappedChannelPlaysWithItsRelatedChannels() {
        RecyclerView rows = list(page(), R.id.homeFragRecyclerView);
        texts(rows);
        ((RecyclerView) rows.getChildAt(0).findViewById(R.id.homeItemRV)).getChildAt(0).performClick();
        PlayerActivity player = next(home, PlayerActivity.class);
        VideoView video = player.findViewById(R.id.playerVideoView);
        assertEquals("http://stream.invalid/BBC News", shadowOf(video).getVideoURIString());

        RecyclerView related = player.findViewById(R.id.playerRelatedChannels);
        // The related list holds channels of the playing channel's category and leaves out the
        // channel itself, so BBC News gets only CNN.
        assertEquals("CNN | News Channel", texts(related));
        // Tapping a related channel changes the stream of the same VideoView that was read above.
        related.getChildAt(0).performClick();
        assertEquals("http://stream.invalid/CNN", shadowOf(video).getVideoURIString());
        assertTrue(((FrameLayout) player.findViewById(R.id.bottomBanner)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void bannerSitsAtTheBottomOfHome() {
        assertTrue(((FrameLayout) home.findViewById(R.id.bottomBanner)).getChildAt(0) instanceof AdView);
    }

    /**
     * Opens the drawer without animation, then runs the item's action through MenuBuilder so that
     * the NavigationView's listener reacts as it would to a tap; a title with no match does
     * nothing before idle runs.
     */
    private void clickDrawerItem(String title) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (title.contentEquals(nav.getMenu().getItem(i).getTitle())) {
                ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
                ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(i), 0);
            }
        }
        idle();
    }

    /**
     * Joins tab labels with single spaces, for example "HOME ALL News Sports".
     */
    private static String tabText(TabLayout tabs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) out.append(i > 0 ? " " : "").append(tabs.getTabAt(i).getText());
        return out.toString();
    }
}
