/*
 * Shows the saved accounts in a five-column grid whose items can be dragged to reorder them
 * through AccountReorderCallback. An info layout stays visible only while the cached entry list
 * holds four or fewer items. The context is captured in onCreate and later used for analytics and
 * the grid layout manager.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.accounts.AccountsAdapter;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.cache.AccountReorderCallback;

import java.util.ArrayList;

public class AccountsListFragment extends Fragment
{

    private View rootView;
    private FirebaseAnalytics analytics;
    /**
     * Set in onCreate, which runs before onCreateView, where it feeds analytics and the layout
     * manager.
     */
    private Context context;
    private AccountsAdapter accountsAdapter;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.fragment_accounts, container, false );
        analytics = FirebaseAnalytics.getInstance( context );
        analytics.logEvent( getString( R.string.event_accounts_fragment ), null );
        accountsAdapter = new AccountsAdapter( getActivity(), false );

        recyclerView = rootView.findViewById( R.id.rvAccounts );

        recyclerView.setLayoutManager( new GridLayoutManager( context, 5 ) );
        // The touch helper is attached to recyclerView so that drag gestures on grid items reach
        // the reorder callback, which holds the same adapter.
        ItemTouchHelper.Callback callback = new AccountReorderCallback( accountsAdapter, getActivity() );
        ItemTouchHelper helper = new ItemTouchHelper( callback );
        helper.attachToRecyclerView( recyclerView );

        recyclerView.setAdapter( accountsAdapter );

        View tvInfoLayout = rootView.findViewById( R.id.layoutTvInfo );

        // Observes with this view's lifecycle owner, so the observer goes with the view; a new
        // view adds its own.
        CacheLiveData.getEntries().observe( getViewLifecycleOwner(), new Observer<ArrayList<MediaRef>>()
        {
            @Override
            public void onChanged( ArrayList<MediaRef> entries )
            {
                // For example, 5 entries hide the info layout, while 4 or fewer, including an
                // empty list, show it.
                if ( entries.size() > 4 )
                    tvInfoLayout.setVisibility( View.GONE );
                else
                    tvInfoLayout.setVisibility( View.VISIBLE );
            }
        } );

        return rootView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Captured before super.onCreate, so the field is already set when onCreateView runs.
        context = getContext();
        super.onCreate( savedInstanceState );
    }

}
