/*
 * Shows the account card above the settings list, with a login/logout button, the signed-in
 * username and a rounded profile picture. Login opens BrowserActivity, and logout clears all
 * WebView cookies and resets the card once it sees the user signed out. Account info comes from
 * the username saved in SettingsStore if there is one, or else from fetchProfileInfo while logged
 * in. Network callbacks post to the main looper and check getActivity before touching views.
 * onPause records the login state in lastLoginState and onResume compares against it, so a login
 * finished in the browser starts a fetch on return.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.NetworkClient;
import instagram.downloader.download.videos.photos.cache.NetworkUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.BrowserActivity;

import java.io.File;

public class AccountSettingsFragment extends Fragment
{
    private Button loginLogoutButton;
    private View loginInfoLayout;
    private View logoutLayout;

    private ImageView profilePic;
    private TextView usernameText;
    private View profileLayout;

    /**
     * Username of the shown account, which is also the file name of its cached picture and the
     * profile opened on tap; null when no account is known.
     */
    private String savedProfilePicName;
    /**
     * Refreshed in every onResume and cleared by a successful logout; it decides whether the
     * button logs in or out.
     */
    private boolean loggedIn = false;
    /**
     * -1 means no pending check, 0 means logged out at the last pause and 1 means logged in at the
     * last pause; onResume acts on 0 only and then resets it to -1.
     */
    private int lastLoginState = -1;

    private void startLogin()
    {
        String event = getActivity().getString( R.string.event_click_log_in );
        FirebaseAnalytics.getInstance( getActivity() ).logEvent( event, null );

        Intent intent = new Intent( getActivity(), BrowserActivity.class );
        // On API 23 (M) and up the login URL is opened; below that the canonical home URL is
        // opened instead.
        intent.putExtra( "url", getString( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                R.string.instagram_login_url :
                R.string.instagram_home_canonical_url ) );
        intent.putExtra( "source", getString( R.string.source_login_card ) );
        startActivity( intent );
    }

    private void fetchAccountInfo()
    {
        // The id of the signed-in user comes from InstagramLinks and is the key for the profile
        // fetch.
        String uid = InstagramLinks.getLoggedInUserId( getContext() );

        InstagramLinks.fetchProfileInfo( uid, getContext(), new InstagramLinks.DownloadCallback()
        {
            @Override
            public void onSuccess( MediaRef mediaRef )
            {
                // fetched account info, put on UI thread
                new Handler( Looper.getMainLooper() ).post( () -> onUserLoaded( mediaRef ) );
            }

            // Returns if the fragment is detached. Saving the username means the next onCreateView
            // takes the saved-username path instead of fetching again, and setting
            // savedProfilePicName gives onProfilePicSaved the name of the file to load.
            private void onUserLoaded( MediaRef result )
            {
                if ( getActivity() == null )
                    return;

                SettingsStore.setUsername( getActivity(), result.username );

                savedProfilePicName = result.username;

                usernameText.setText( result.username );
            }

            @Override
            public void onFailure()
            {
                new Handler( Looper.getMainLooper() ).post( () -> showUpdateError() );
            }

            private void showUpdateError()
            {
                if ( getActivity() != null )
                {
                    Toast.makeText( getActivity(), getActivity().getString( R.string.couldnt_update_your_info ), Toast.LENGTH_SHORT ).show();

                    NetworkClient.cleanup( getActivity() );
                }
            }

            @Override
            public void onComplete()
            {
                // profile picture downloaded, show it on the UI thread
                new Handler( Looper.getMainLooper() ).post( () -> onProfilePicSaved() );

            }

            // Runs on the main thread. If savedProfilePicName is still null here, loadProfilePic
            // returns and no picture is shown.
            private void onProfilePicSaved()
            {
                loadProfilePic( savedProfilePicName );

                if ( getActivity() != null )
                {
                    Bundle b = new Bundle();
                    b.putString( getActivity().getString( R.string.event_key_source ), getActivity().getString( R.string.source_uid ) );
                    FirebaseAnalytics.getInstance( getActivity() )
                            .logEvent( getActivity().getString( R.string.event_profile_pic_downloaded ), b );
                }
            }
        } );
    }

    /**
     * Shows the picture from the cached file when it exists; otherwise it downloads the picture
     * and loads the same file afterwards. A null username or a detached fragment does nothing.
     */
    private void loadProfilePic( String username )
    {
        if ( username == null )
            return;

        if ( getActivity() == null )
            return;

        // Pictures are cached in the profile pictures directory under the username; a cached file
        // is shown without a download.
        File thumbFile = new File( MediaFileUtils.getProfilePicsDir( getActivity() ), username );

        if ( thumbFile.exists() )
        {
            Glide.with( getActivity() )
                    .load( thumbFile )
                    .transform( new RoundedCorners( getActivity().getResources().getDimensionPixelSize( R.dimen.profile_pic_corner_radius ) ) )
                    .dontAnimate()
                    .into( profilePic );
        }
        else
        {
            // Only onComplete is handled, and it loads thumbFile, the same path checked above;
            // success and failure callbacks are ignored.
            InstagramLinks.downloadProfilePicture( username, getActivity(), false, new InstagramLinks.DownloadCallback()
            {
                @Override
                public void onSuccess( MediaRef mediaRef )
                {

                }

                @Override
                public void onFailure()
                {

                }

                @Override
                public void onComplete()
                {
                    // Checked on the callback thread, and again in the posted runnable, since the
                    // activity can still go away before it runs.
                    if ( getActivity() != null )
                    {
                        new Handler( Looper.getMainLooper() ).post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( getActivity() == null )
                                    return;

                                Glide.with( getActivity() )
                                        .load( thumbFile )
                                        .transform( new RoundedCorners( getActivity().getResources().getDimensionPixelSize( R.dimen.profile_pic_corner_radius ) ) )
                                        .dontAnimate()
                                        .into( profilePic );

                            }
                        } );
                    }
                }
            } );
        }
    }

    private void logout()
    {

        // Captured before the removal so that the callback resets the card only on a real change
        // from logged in to logged out; if the user was not logged in, or still is afterwards,
        // nothing changes and loggedIn keeps its value.
        final boolean loggedInBefore = InstagramLinks.isLoggedIn( getContext() );

        CookieManager.getInstance().removeAllCookies( new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue( Boolean value )
            {
                // called when removal operation is a success or failure
                if ( loggedInBefore && !InstagramLinks.isLoggedIn( getContext() ) )
                {
                    Toast.makeText( getContext(), getString( R.string.message_successfully_logged_out_instagram ), Toast.LENGTH_LONG ).show();
                    loginInfoLayout.setVisibility( View.VISIBLE );
                    loginLogoutButton.setText( getString( R.string.title_button_log_in ) );
                    usernameText.setVisibility( View.GONE );

                    // An empty name makes the next onCreateView skip the saved-username path.
                    SettingsStore.setUsername( getContext(), "" );

                    if ( savedProfilePicName != null )
                    {
                        // Removing the cached file means a later login with the same username
                        // downloads the picture again instead of showing the old one.
                        File picFile = new File( MediaFileUtils.getProfilePicsDir( getActivity() ), savedProfilePicName );
                        picFile.delete();
                    }

                    profilePic.setImageResource( R.drawable.ic_account );
                    savedProfilePicName = null;
                    loggedIn = false;
                }
            }
        } );

        // Logged as soon as cookie removal starts, whatever its outcome.
        String event = getActivity().getString( R.string.event_click_log_out );
        FirebaseAnalytics.getInstance( getActivity() ).logEvent( event, null );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_settings_container, container, false );

        // The settings list goes into settingsContainer through the activity's fragment manager
        // and is replaced each time this view is created.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace( R.id.settingsContainer, new SettingsFragment() );
        fragmentTransaction.commit();

        loginInfoLayout = view.findViewById( R.id.layoutInstagramLoginInfo );
        logoutLayout = view.findViewById( R.id.layoutInstagramLoginLogout );
        loginLogoutButton = view.findViewById( R.id.btnInstagramLoginLogout );
        loginLogoutButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Both login and logout need the network, so without it only a toast is shown.
                if ( !NetworkUtils.isNetworkAvailable( getContext() ) )
                {
                    Toast.makeText( getContext(), getString( R.string.message_no_network_connection ), Toast.LENGTH_LONG ).show();
                    return;
                }

                if ( loggedIn )
                    logout();
                else
                    startLogin();
            }
        } );

        profileLayout = view.findViewById( R.id.layoutProfile );
        profilePic = view.findViewById( R.id.ivProfilePic );
        usernameText = view.findViewById( R.id.tvUsername );

        // A saved username is shown at once, and its picture is loaded from cache or the network;
        // only when none is saved, and the user is logged in, is the profile fetched.
        String savedUsername = SettingsStore.getUsername( getContext() );

        if ( !savedUsername.isEmpty() )
        {
            savedProfilePicName = savedUsername;
            usernameText.setText( savedUsername );
            loadProfilePic( savedUsername );
        }
        else if ( InstagramLinks.isLoggedIn( getContext() ) )
        {
            fetchAccountInfo();
        }

        profileLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Tapping the profile does nothing until a username is known.
                if ( savedProfilePicName != null )
                    InstagramLinks.openProfile( savedProfilePicName, getString( R.string.source_my_account ), getActivity() );
            }
        } );
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Re-read on every resume, since login happens in BrowserActivity and the cookies can
        // change while this fragment is paused.
        loggedIn = InstagramLinks.isLoggedIn( getContext() );

        if ( loggedIn )
        {
            loginInfoLayout.setVisibility( View.GONE );
            usernameText.setVisibility( View.VISIBLE );
            loginLogoutButton.setText( getString( R.string.title_button_log_out ) );
        }
        else
        {
            loginInfoLayout.setVisibility( View.VISIBLE );
            loginLogoutButton.setText( getString( R.string.title_button_log_in ) );
            usernameText.setVisibility( View.GONE );
        }

        // For example, leaving for the browser while logged out makes onPause store 0; returning
        // logged in passes this check, and the fetch runs once, with -1 stopping a repeat until
        // the next pause records the state again.
        if ( lastLoginState == 0 && loggedIn )
        {
            lastLoginState = -1;

            fetchAccountInfo();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // remember the login state so onResume can detect a login made meanwhile
        lastLoginState = InstagramLinks.isLoggedIn( getContext() ) ? 1 : 0;
    }
}
