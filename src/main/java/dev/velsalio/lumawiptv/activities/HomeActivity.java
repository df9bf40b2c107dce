/*
 * Shows the channels of the playlist that the Realm meta key "current_playlist" points to, as a
 * ViewPager of tabs: HOME, ALL, then one tab per non-empty category. onResume checks which
 * playlist is selected. It rebuilds the tabs when that playlist differs from the loaded one, and
 * opens ManagePlaylistActivity when none is set or it cannot be found. The drawer switches between
 * the tabs, a favorites view held in a separate FrameLayout, and playlist management. The
 * favOpened flag decides where back presses, toolbar clicks and search text go. Channel clicks
 * start PlayerActivity, after an interstitial ad when one is loaded.
 */
package dev.velsalio.lumawiptv.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.adapters.FragmentAdapter;
import dev.velsalio.lumawiptv.fragments.CategoryViewFragment;
import dev.velsalio.lumawiptv.fragments.FavoriteFragment;
import dev.velsalio.lumawiptv.fragments.HomeFragment;
import dev.velsalio.lumawiptv.utils.AppAds;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.List;

/**
 * Fragments call back into this activity through these listener interfaces; seeAllChannels and
 * onClickChannel at the bottom handle those callbacks.
 */
public class HomeActivity extends AppCompatActivity implements
        HomeFragment.OnFragmentInteractionListener,
        CategoryViewFragment.OnFragmentInteractionListener,
        FavoriteFragment.OnFragmentInteractionListener {

    /**
     * Opened in onCreate and closed in onDestroy; every query and RealmCommands call in this
     * activity runs on it.
     */
    Realm realm;

    private AppBarConfiguration mAppBarConfiguration;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentAdapter fragmentAdapter;
    private Button homeFrag, favFrag;
    private FrameLayout frameLayout;
    /**
     * Filled by setupTabs and read by seeAllChannels. Example: with categories "Movies" and
     * "News", Movies maps to 2 and News to 3, because HOME and ALL hold positions 0 and 1.
     */
    HashMap<String, Integer> tabRecord;
    private SearchView searchView;
    /**
     * Null until the first rebuild; onResume compares its first playlist id with the selected one
     * to decide whether the tabs must be rebuilt.
     */
    private RealmResults<Playlist> loadedPlaylist;
    private FavoriteFragment favFragment;
    /**
     * True while favorites replace the tabs; back presses, toolbar navigation clicks and search
     * text then go to the favorites view.
     */
    private boolean favOpened;
    /**
     * Captured in setupNavigation so closeFavorites can put the drawer indicator back after
     * openFavorites swapped in the back arrow.
     */
    private Drawable navigationIcon;
    /**
     * Created in setupNavigation only when an action bar exists; onPostCreate and
     * onConfigurationChanged call it unchecked, so it must be set by then.
     */
    ActionBarDrawerToggle mDrawerToggle;
    private AppAds appAds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Realm must be initialised with a context before getDefaultInstance can return the
        // default instance.
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Non-null here because setSupportActionBar installed the toolbar as the action bar just
        // above.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_drawer));

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        setSupportActionBar(toolbar);

        // Needs the toolbar, drawerLayout and navigationView already found, because it builds the
        // drawer toggle from them and reads the toolbar's navigation icon.
        setupNavigation();

        viewPager = findViewById(R.id.homeViewPager);
        tabLayout = findViewById(R.id.homeTabs);

        homeFrag = findViewById(R.id.homeHomeTab);
        favFrag = findViewById(R.id.homeFavTab);
        frameLayout = findViewById(R.id.homeFrameLayout);

        // The frame layout stays hidden until openFavorites shows it; the two buttons are not
        // shown anywhere in this activity.
        homeFrag.setVisibility(View.GONE);
        favFrag.setVisibility(View.GONE);
        frameLayout.setVisibility(View.GONE);

        // The interstitial is loaded now so onClickChannel can show it later; the banner goes into
        // the bottomBanner view.
        appAds = new AppAds();
        appAds.loadInterstitialAd(this);
        appAds.loadBannerAds(this, findViewById(R.id.bottomBanner));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null){
            if(intent.hasExtra("refresh")){

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        realm.close();
    }

    // Rebuilds the category tabs for the currently selected playlist
    private void setupTabs(){

        // Removes every fragment the manager holds, from earlier tabs or favorites, before
        // building a new adapter for the new playlist.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for(Fragment f: fragments){
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }

        // One channel per distinct category of the selected playlist, sorted ascending by
        // category. The meta value must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        RealmResults<Channel> channels = realm.where(Channel.class).
                equalTo("playlistId", Integer.parseInt(RealmCommands.getMeta(realm, "current_playlist"))).distinct("category").sort("category", Sort.ASCENDING).findAll();


        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        // HOME must stay at position 0 and ALL at 1: the page listener casts position 0 to
        // HomeFragment, and onBackPressed treats position 0 as home.
        fragmentAdapter.addFragment("HOME", HomeFragment.newInstance());
        fragmentAdapter.addFragment("ALL", CategoryViewFragment.newInstance("ALL"));

        tabRecord = new HashMap<>();

        for (int i = 0; i < channels.size(); i++){
            // Channels with an empty category get neither a tab nor a tabRecord entry.
            if(channels.get(i).getCategory().isEmpty()) continue;

            fragmentAdapter.addFragment(channels.get(i).getCategory(), CategoryViewFragment.newInstance(channels.get(i).getCategory()));
            // The stored index is the position of the tab just added, after HOME, ALL and the
            // category tabs before it.
            tabRecord.put(channels.get(i).getCategory(), fragmentAdapter.getCount() - 1);

        }

        viewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Each page change reapplies the stored search text to the page now shown, so the filter
        // follows the user across tabs. The fragment is looked up by the tab layout's selected
        // position.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    ((HomeFragment)fragmentAdapter.getItem(tabLayout.getSelectedTabPosition())).doSearch(Constant.SEARCH_QUERY);
                }else{
                    ((CategoryViewFragment)fragmentAdapter.getItem(tabLayout.getSelectedTabPosition())).doSearch(Constant.SEARCH_QUERY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back closes favorites first, then an open drawer, then returns to tab 0, and leaves the
        // activity only from tab 0.
        if(favOpened){
            closeFavorites();
            return;
        }

        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawers();
        }else {
            if(tabLayout.getSelectedTabPosition() != 0){
                openTab(0);
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null id means no playlist was ever chosen; the else branch at the end handles that
        // case.
        String playlistId = RealmCommands.getMeta(realm, "current_playlist");
        if(playlistId != null){
            RealmResults<Playlist> playlists = RealmCommands.getPlayLists(realm, playlistId);
            if(playlists.size() > 0){
                if(loadedPlaylist != null){
                    // Same playlist id means the current tabs are kept. Example: if playlist 3 is
                    // loaded and the user picks 5, the tabs are rebuilt; picking 3 again leaves
                    // them as they are.
                    if(playlists.get(0).getId() != loadedPlaylist.get(0).getId()) {
                        loadedPlaylist = playlists;
                        setupTabs();
                        return;
                    }
                }else{
                    loadedPlaylist = playlists;
                    setupTabs();
                    return;
                }
            }else{
                // The key points to a playlist that no longer exists, so it is cleared; the next
                // resume then reports that no playlist is selected.
                RealmCommands.deleteMetaData(realm, "current_playlist");
                Toast.makeText(this, "Selected Playlist Not Found!", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ManagePlaylistActivity.class));
                return;
            }
        }else{
            Toast.makeText(this, "No PlayList Selected!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, ManagePlaylistActivity.class));
            return;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state restore makes the drawer indicator match whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_bar_menus, menu);

        searchView = (SearchView)toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only collapses the search view; the filtering already happened as the
                // text changed.
                toolbar.getMenu().findItem(R.id.menu_search).collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored globally so onPageSelected can reapply it to whichever tab is shown next.
                Constant.SEARCH_QUERY = newText;
                if(favOpened){
                    favFragment.doSearch(newText);
                    return false;
                }
                // Dispatches by the runtime type of the current tab's fragment, since HOME and
                // category tabs are different classes.
                if(fragmentAdapter.getItem(tabLayout.getSelectedTabPosition()) instanceof  HomeFragment){
                    ((HomeFragment)fragmentAdapter.getItem(tabLayout.getSelectedTabPosition())).doSearch(newText);
                }else if(fragmentAdapter.getItem(tabLayout.getSelectedTabPosition()) instanceof  CategoryViewFragment) {
                    ((CategoryViewFragment)fragmentAdapter.getItem(tabLayout.getSelectedTabPosition())).doSearch(newText);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_search:
                Toast.makeText(this, "Search", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.menu_setting:
                Toast.makeText(this, "Settings", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.menu_update:
                // Starts the import screen with "reset" set, clears the task and finishes this
                // activity; control then goes on to super.onOptionsItemSelected.
                Intent intent = new Intent(this, ImportPlaylistActivity.class);
                intent.putExtra("reset", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    public void openTab(int tab){
        // favOpened is cleared before closeFavorites runs. closeFavorites calls openTab(0) again,
        // and with the flag already false that nested call only reselects tab 0 and does not
        // recurse. Any tab other than 0 only clears the flag.
        boolean closeFav = favOpened;
        favOpened = false;
        if(tab==0){
            tabLayout.getTabAt(0).select();
            if(closeFav) closeFavorites();
        }
    }

    public void openFavorites(){
        favOpened = true;
        // A new FavoriteFragment is created each time favorites are opened, in place of the last.
        favFragment = FavoriteFragment.newInstance();
        // Favorites take over the screen in the frame layout, while the pager and tabs are hidden.
        frameLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction().replace(R.id.homeFrameLayout, favFragment).commit();

        // The back arrow replaces the drawer icon; the toolbar click listener sees favOpened and
        // calls closeFavorites.
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getResources().getString(R.string.nav_menu_favorite));
    }

    public void closeFavorites(){

        // Goes through openTab so that favOpened is cleared and the HOME tab is selected before
        // the views are restored.
        openTab(0);
        frameLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setTitle(getResources().getString(R.string.app_name));

    }

    private void setupNavigation() {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Invalidating the menu makes it be rebuilt through onCreateOptionsMenu when
                    // the drawer opens or closes.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }

        // Items are added in code, so indices 0, 1 and 2 point at them only if the menu starts
        // empty.
        Menu menu = navigationView.getMenu();
        menu.add(getResources().getString(R.string.nav_menu_home));
        menu.getItem(0).setIcon(R.drawable.ic_home);
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                drawerLayout.closeDrawers();
                openTab(0);
                // Returning false lets the menu's normal item handling continue after this
                // listener.
                return false;
            }
        });

        menu.add(getResources().getString(R.string.nav_menu_favorite));
        menu.getItem(1).setIcon(R.drawable.ic_favorite);
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                drawerLayout.closeDrawers();
                openFavorites();
                return false;
            }
        });

        menu.add(getResources().getString(R.string.nav_menu_playlist));
        menu.getItem(2).setIcon(R.drawable.ic_m3u);
        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                drawerLayout.closeDrawers();
                startActivity(new Intent(HomeActivity.this, ManagePlaylistActivity.class));
                return false;
            }
        });

        // A null tint list keeps each icon's own colours.
        navigationView.setItemIconTintList(null);

        // Read after the toggle is installed, so it holds the drawer indicator that closeFavorites
        // restores.
        navigationIcon = toolbar.getNavigationIcon();
        // Replaces the toolbar's navigation click: it closes favorites when they are open, and
        // otherwise opens the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(favOpened){
                    closeFavorites();
                }else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public void seeAllChannels(String category) {
        // The category must be one setupTabs recorded; a missing key gives null, and unboxing null
        // throws NullPointerException.
        tabLayout.getTabAt(tabRecord.get(category)).select();
    }

    @Override
    public void onClickChannel(final int channelId) {
        // When an ad is ready, the player launch is handed to AppAds as a Runnable and the ad is
        // shown; otherwise the player starts at once. channelId is final so the inner class can
        // capture it.
        if(appAds.isInterstitialLoaded()){
            appAds.setInterstitialListener(this, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
                    intent.putExtra("channelId", channelId);
                    startActivity(intent);
                }
            });
            appAds.showInterstitial();
        }else {
            Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
            intent.putExtra("channelId", channelId);
            startActivity(intent);
        }
    }
}
