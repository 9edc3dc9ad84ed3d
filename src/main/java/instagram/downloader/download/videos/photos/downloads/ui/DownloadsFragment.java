package instagram.downloader.download.videos.photos.downloads.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.MediaRef;

/**
 * Tabs over three DownloadsFragment2 pages: videos (0), photos (1) and all (2), for every account
 * or, when an account is given, for that account's files only.
 */
public class DownloadsFragment extends Fragment {

    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    // True once a tab has been selected after the first one was shown, by the user or by the
    // videos page switching to the photos tab. The videos page switches only while this is false,
    // so it never moves the user away from a tab they chose.
    public boolean loaded = false;
    private ViewPager2 viewPager;
    private MediaRef account = null;

    /**
     * A null account lists the files of every account.
     */
    public static DownloadsFragment newInstance(MediaRef account) {
        Bundle args = new Bundle();
        // A null account is stored as null and read back as null, which means every account.
        args.putParcelable("account", account);
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here, before onCreateView builds the pages from it.
            account = getArguments().getParcelable("account");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads_tabs, container, false);
        appBarLayout = view.findViewById(R.id.appBarLayout);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);

        // The pages go into the fragment manager that holds this fragment, not into its child
        // manager: a page then has the same parent fragment as this one (none in the main screen,
        // UserDownloadsFragment in the account dialog), which is where it looks for these tabs.
        viewPager.setAdapter(new FragmentStateAdapter(getParentFragmentManager(), getLifecycle()) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The page position is the file list type.
                return DownloadsFragment2.newInstance(position, account);
            }

            @Override
            public int getItemCount() {
                // This must equal the length of titles below. A larger count would index past that
                // array in onConfigureTab.
                return 3;
            }
        });
        // The titles follow the page positions: videos 0, photos 1, all 2.
        final int[] titles = {R.string.tab_videos, R.string.tab_photos, R.string.tab_all};
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(titles[position]);
            }
        }).attach();
        // Added after attach, so selecting the first tab while the tabs are built does not count.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Nothing in this class sets it back to false, so once true it stays true for this
                // fragment.
                loaded = true;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }

    /**
     * Scrolls the page shown to its first file.
     */
    public void scrollCurrentToTop() {
        // FragmentStateAdapter tags each page "f" + its item id, which is its position.
        Fragment page = getParentFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
        // The page may not have been created yet, or its list not yet inflated. In that case
        // nothing scrolls.
        if (page instanceof DownloadsFragment2 && ((DownloadsFragment2) page).recyclerView != null) {
            ((DownloadsFragment2) page).recyclerView.scrollToPosition(0);
        }
    }
}
