/*
 * Shows Google and Facebook sign-in buttons and turns a provider sign-in into a login against the
 * users-connections API, or into the registration screen when that API answers with onRegister.
 * Configuration picks the Google flow. A GoogleApiClient flow runs when a Google app id is set;
 * otherwise a Firebase-credential flow runs when a Firebase sign id is set. Each flow launches an
 * external activity and resumes in onActivityResult, which routes by request code and hands any
 * other code to the Facebook callback manager. Login success re-runs Base.init and opens the next
 * activity; registration passes a Bundle of profile fields to RegisterActivity.
 */
package com.tordefen.datingpro.modules.users_connections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import com.tordefen.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.tordefen.datingpro.modules.users_connections.models.Service;
import com.tordefen.datingpro.modules.users_connections.models.services.Facebook;
import com.tordefen.datingpro.modules.users_connections.models.services.Google;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in attemptGoogleLogin needs a
 * listener, and this fragment passes itself.
 */
public class SocialLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    private Button googleButton;
    private Button facebookButton;
    /**
     * Static and public, so every instance of the fragment shares it. It is built on the first
     * Google login and reused after that, which keeps it auto-managed by the activity that was
     * current at that first call.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * This code and RC_FIREBASE_SIGN_IN tell the two Google flows apart in onActivityResult. Any
     * request code matching neither is treated as a Facebook result.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1;
    private static final int RC_FIREBASE_SIGN_IN = 2;
    /**
     * Replaced on every Facebook attempt and null until the first one, so onActivityResult
     * forwards nothing to Facebook before then.
     */
    private CallbackManager callbackManager;

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The Facebook SDK is initialised before any LoginManager call below, including the logOut
        // at the end of this method.
        FacebookSdk.sdkInitialize( Base.getInstance().getApplicationContext() );

        View view = inflater.inflate( R.layout.social_login_fragment, container, false );

        googleButton = view.findViewById( R.id.google_sign_in );
        googleButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                // A non-empty Google app id wins. When both ids are configured, this button never
                // reaches the Firebase flow.
                if ( !Base.getInstance().getGoogleAppId().isEmpty() ) {
                    attemptGoogleLogin( view );
                } else if ( !Base.getInstance().getFirebaseSignId().isEmpty() ) {
                    attemptGoogleLoginFirebase( view );
                }
            }
        } );

        facebookButton = view.findViewById( R.id.facebook_sign_in );
        facebookButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                attemptFacebookLogin( view );
            }
        } );

        // The Google button is hidden only when neither Google id is configured, which matches the
        // case where its click handler would do nothing.
        if ( Base.getInstance().getGoogleAppId().isEmpty() && Base.getInstance().getFirebaseSignId().isEmpty() ) {
            googleButton.setVisibility( View.GONE );
        }
        if ( Base.getInstance().getFacebookAppId().isEmpty() ) {
            facebookButton.setVisibility( View.GONE );
        }
        try {
            // Clears any earlier Facebook session so each visit starts logged out. Failures are
            // only printed and do not stop the view from being built.
            LoginManager.getInstance().logOut();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // The Firebase client and FirebaseAuth exist only when a Firebase sign id is configured.
        // The requested id token is what firebaseAuthWithGoogle later turns into a Firebase
        // credential.
        if ( !Base.getInstance().getFirebaseSignId().isEmpty() ) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken( Base.getInstance().getFirebaseSignId() )
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient( view.getContext(), gso );
            mAuth = FirebaseAuth.getInstance();
        }

        return view;
    }


    /**
     * Both fields stay null unless onCreateView saw a Firebase sign id. The click handler reaches
     * attemptGoogleLoginFirebase only in that configuration.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;

    /**
     * Shows progress and opens the Google account picker. The result comes back to
     * onActivityResult under RC_FIREBASE_SIGN_IN.
     */
    private void attemptGoogleLoginFirebase( View view ) {
        ((BaseActivity) getActivity()).showProgress( true );
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult( signInIntent, RC_FIREBASE_SIGN_IN );
    }


    /**
     * Shows progress and, on the first call only, builds the shared client with email, profile and
     * id scopes. enableAutoManage ties the client's connection to the activity lifecycle. The
     * picker result returns under RC_GOOGLE_SIGN_IN.
     */
    private void attemptGoogleLogin( View view ) {
        ((BaseActivity) getActivity()).showProgress( true );

        if ( mGoogleApiClient == null ) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder( view.getContext() )
                    .enableAutoManage( getActivity(), this )
                    .addApi( Auth.GOOGLE_SIGN_IN_API, gso )
                    .build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( mGoogleApiClient );
        startActivityForResult( signInIntent, RC_GOOGLE_SIGN_IN );

    }

    /**
     * Starts a Facebook login with email, photos and public profile permissions. The callback can
     * be registered after logInWithReadPermissions because the result only arrives later, when
     * onActivityResult forwards it to the new callbackManager.
     */
    private void attemptFacebookLogin( View view ) {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress( true );

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions( this, Arrays.asList( "email", "user_photos", "public_profile" ) );
        LoginManager.getInstance().registerCallback( callbackManager, new FacebookCallback< LoginResult >() {
            @Override public void onSuccess( final LoginResult loginResult ) {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The account is identified to the backend by the Facebook service gid and the
                // Facebook user id from the access token.
                Service service = new Service();

                service.setGID( Facebook.getGid() );
                service.setUserId( accessToken.getUserId() );

                // login reports one of three outcomes. onSuccess means a linked account exists,
                // onRegister means registration is needed, and onFailure carries server messages.
                UsersConnectionsApiClient.getInstance().login( service, new UsersConnectionsResponseHandler() {
                    @Override public void onSuccess() {
                        // MainActivity opens whether or not Base.init succeeds. An init failure is
                        // only tracked as an event.
                        Base.getInstance().init( new MobileResponseHandler() {
                            @Override public void onSuccess() {
                                activity.showProgress( false );
                                Base.getInstance().startApplicationActivity( "MainActivity" );
                            }

                            @Override public void onFailure( String[] messages ) {
                                Base.getInstance().trackEvent( "Event", "Failure init after facebook registration" );
                                activity.showProgress( false );
                                Base.getInstance().startApplicationActivity( "MainActivity" );
                            }
                        } );
                    }

                    @Override public void onRegister() {
                        // Fetches the Facebook profile, limited to the fields set at the
                        // parameters below, and converts it into the Bundle that RegisterActivity
                        // receives.
                        GraphRequest request = GraphRequest.newMeRequest( accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override public void onCompleted( JSONObject jsonObject, GraphResponse response ) {
                                Log.d( "Facebook", "FB jsonObject = " + jsonObject.toString() );

                                Bundle params = new Bundle();
                                params.putBoolean( "social", true );
                                params.putString( "service_gid", Facebook.getGid() );
                                params.putString( "service_token", accessToken.getToken() );
                                // Stores the token expiry as epoch milliseconds taken from the
                                // access token's expiry date.
                                params.putLong( "service_token_expires", accessToken.getExpires().getTime() );
                                params.putString( "service_token_secret", "" );

                                // Optional fields are copied only when present. last_name becomes
                                // second_name, birthday becomes birth_date, and location keeps
                                // only its nested name. JSONObject.get throws JSONException when a
                                // key is missing. In that case the remaining puts are skipped and
                                // the crash is reported, but RegisterActivity still opens with the
                                // fields gathered so far.
                                try {
                                    params.putString( "service_user_id", Utils.toString( jsonObject.get( "id" ) ) );
                                    if( jsonObject.has( "email" ) ) {
                                        params.putString( "email", Utils.toString( jsonObject.get( "email" ) ) );
                                    }
                                    if( jsonObject.has( "gender" ) ) {
                                        params.putString( "gender", Utils.toString( jsonObject.get( "gender" ) ) );
                                    }
                                    if( jsonObject.has( "first_name" ) ) {
                                        params.putString( "first_name", Utils.toString( jsonObject.get( "first_name" ) ) );
                                    }
                                    if( jsonObject.has( "last_name" ) ) {
                                        params.putString( "second_name", Utils.toString( jsonObject.get( "last_name" ) ) );
                                    }
                                    if( jsonObject.has( "birthday" ) ) {
                                        params.putString( "birth_date", Utils.toString( jsonObject.get( "birthday" ) ) );
                                    }
                                    if( jsonObject.has( "location" ) ) {
                                        params.putString( "location", Utils.toString( ( (JSONObject) jsonObject.get( "location" ) ).get( "name" ) ) );
                                    }
                                    // Builds the avatar URL from the Facebook id using the public
                                    // large-picture endpoint.
                                    params.putString( "icon", "http://graph.facebook.com/" + Utils.toString( jsonObject.get( "id" ) ) + "/picture?type=large" );
                                }catch (JSONException e){
                                    Base.reportCrash( e );
                                }

                                activity.showProgress( false );
                                Base.getInstance().startModuleActivity( "users", "RegisterActivity", params );
                            }
                        } );
                        // Tracked as soon as the request is set up, before the profile response
                        // arrives.
                        Base.getInstance().trackEvent( "Event", "Facebook registration" );

                        Bundle parameters = new Bundle();
                        parameters.putString( "fields", "id,first_name,last_name,email,gender,birthday,location" );
                        request.setParameters( parameters );
                        // executeAsync returns immediately. Progress is hidden and
                        // RegisterActivity is started later, inside onCompleted.
                        request.executeAsync();
                    }

                    // Unlike the Google paths, a Facebook login failure also shows the server's
                    // messages to the user.
                    @Override public void onFailure( String[] messages ) {
                        Base.getInstance().trackEvent( "Event", "Failure login after facebook registration" );
                        activity.showProgress( false );
                        activity.showMessages( messages );
                    }
                } );
            }

            @Override public void onCancel() {
                activity.showProgress( false );
            }

            @Override public void onError( FacebookException exception ) {
                Base.getInstance().trackEvent( "Event", "Error facebook registration via callback" );
                activity.showProgress( false );
                // SDK errors are shown to the user as a single generic message.
                activity.showMessages( new String[]{ "Error" } );
            }
        } );
    }

    /**
     * Dispatches returning sign-in activities by request code. The two Google codes are handled
     * here, and every other code is passed to the Facebook callback manager if one exists.
     */
    @Override public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if ( requestCode == RC_GOOGLE_SIGN_IN ) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data );
            handleSignInResult( result );
        } else if ( requestCode == RC_FIREBASE_SIGN_IN ) {
            BaseActivity activity = (BaseActivity) getActivity();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( data );
            try {
                // getResult throws ApiException when the Google sign-in failed or was cancelled.
                // In that case progress is hidden and nothing else happens.
                GoogleSignInAccount account = task.getResult( ApiException.class );
                firebaseAuthWithGoogle( account );
            } catch ( ApiException e ) {
                activity.showProgress( false );
            }
        } else if ( callbackManager != null ) {
            callbackManager.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Exchanges the Google id token for a Firebase credential and signs in with it. On success it
     * logs into the app backend with the Google gid and the Google account id, not the Firebase
     * user. Passing getActivity() scopes the listener to that activity.
     */
    private void firebaseAuthWithGoogle( GoogleSignInAccount acct ) {
        final GoogleSignInAccount account = acct;
        AuthCredential credential = GoogleAuthProvider.getCredential( account.getIdToken(), null );
        mAuth.signInWithCredential( credential )
                .addOnCompleteListener( getActivity(), new OnCompleteListener< AuthResult >() {
                    @Override
                    public void onComplete( @NonNull Task< AuthResult > task ) {
                        BaseActivity activity = ((BaseActivity) getActivity());
                        if ( task.isSuccessful() ) {
                            mAuth.getCurrentUser();

                            Service service = new Service();
                            service.setGID( Google.getGid() );
                            service.setUserId( account.getId() );

                            final BaseActivity finalActivity = activity;
                            UsersConnectionsApiClient.getInstance().login( service, new UsersConnectionsResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    Base.getInstance().init( new MobileResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            finalActivity.showProgress( false );
                                            // After a successful Firebase-path login and init,
                                            // this path opens LikeMeActivity in the like_me
                                            // module. If init fails it falls back to MainActivity.
                                            Base.getInstance().startModuleActivity( "like_me", "LikeMeActivity" );
                                        }

                                        @Override
                                        public void onFailure( String[] messages ) {
                                            finalActivity.showProgress( false );
                                            Base.getInstance().startApplicationActivity( "MainActivity" );
                                        }
                                    } );
                                }

                                @Override
                                public void onRegister() {
                                    Bundle params = new Bundle();
                                    params.putBoolean( "social", true );
                                    params.putString( "service_user_id", account.getId() );
                                    params.putString( "service_gid", Google.getGid() );
                                    // Both service_user_id and service_token carry the Google
                                    // account id. The expiry is the current time in milliseconds.
                                    params.putString( "service_token", account.getId() );
                                    params.putString( "service_token_secret", "" );
                                    params.putLong( "service_token_expires", new Date().getTime() );
                                    params.putString( "email", account.getEmail() );

                                    // icon is always present in the Bundle and is empty when the
                                    // account has no photo. birth_date and location below are
                                    // always empty strings.
                                    Uri uri = account.getPhotoUrl();
                                    if ( uri != null ) {
                                        params.putString( "icon", uri.toString() );
                                    } else {
                                        params.putString( "icon", "" );
                                    }
                                    params.putString( "birth_date", "" );
                                    params.putString( "location", "" );
                                    String name = account.getDisplayName();
                                    // Split the display name into first and second name
                                    if ( name != null && !name.isEmpty() ) {
                                        // Tokens are split on single spaces. With more than two
                                        // tokens, the second-to-last token decides the split. If
                                        // it is longer than 2 characters it stays in the first
                                        // name: "Mary Ann Smith" gives "Mary Ann" / "Smith". If it
                                        // is 2 or fewer characters it joins the second name: "Ana
                                        // Maria da Costa" gives "Ana Maria" / "da Costa". A single
                                        // token becomes first_name only, with no second_name.
                                        String[] results = name.split( " " );
                                        if ( results.length > 2 ) {
                                            if ( results[ results.length - 2 ].length() > 2 ) {
                                                params.putString( "first_name", TextUtils.join( " ", Arrays.copyOfRange( results, 0, results.length - 1 ) ) );
                                                params.putString( "second_name", TextUtils.join( " ", Arrays.copyOfRange( results, results.length - 1, results.length ) ) );
                                            } else {
                                                params.putString( "first_name", TextUtils.join( " ", Arrays.copyOfRange( results, 0, results.length - 2 ) ) );
                                                params.putString( "second_name", TextUtils.join( " ", Arrays.copyOfRange( results, results.length - 2, results.length ) ) );
                                            }
                                        } else if ( results.length == 2 ) {
                                            params.putString( "first_name", results[ 0 ] );
                                            params.putString( "second_name", results[ 1 ] );
                                        } else {
                                            params.putString( "first_name", name );
                                        }
                                    }

                                    Base.getInstance().trackEvent( "Event", "Google registration" );
                                    finalActivity.showProgress( false );
                                    Base.getInstance().startModuleActivity("users", "RegisterActivity", params);
                                }

                                // A failed backend login on this path is tracked and progress is
                                // hidden. The server messages are not displayed.
                                @Override public void onFailure( String[] messages ) {
                                    Base.getInstance().trackEvent( "Event", "Failure login after google registration" );
                                    finalActivity.showProgress( false );
                                }
                            } );
                        }

                        // Runs after the if, so progress is hidden as soon as Firebase sign-in
                        // completes, whether it succeeded or failed, and before the backend login
                        // has answered.
                        activity.showProgress( false );
                    }
                } );
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( mAuth != null ) {
            mAuth.getCurrentUser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Facebook app-event activation is paired with deactivation in onPause, following the
        // fragment's resume/pause cycle.
        AppEventsLogger.activateApp( getActivity() );
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp( getActivity() );
    }

    /**
     * Handles the GoogleApiClient flow's result. The backend login and the registration Bundle
     * mirror the Firebase path, except that a successful login always goes to MainActivity.
     */
    private void handleSignInResult( GoogleSignInResult result ) {
        BaseActivity activity = ( BaseActivity ) getActivity();

        // A failed or cancelled sign-in is tracked and only hides progress, with no message shown.
        if ( result.isSuccess() ) {
            final GoogleSignInAccount acct = result.getSignInAccount();

            Service service = new Service();
            service.setGID( Google.getGid() );
            service.setUserId( acct.getId() );

            final BaseActivity finalActivity = activity;
            UsersConnectionsApiClient.getInstance().login( service, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    Base.getInstance().init( new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            finalActivity.showProgress( false );
                            // MainActivity opens whether or not Base.init succeeds.
                            Base.getInstance().startApplicationActivity( "MainActivity" );
                        }

                        @Override
                        public void onFailure( String[] messages ) {
                            finalActivity.showProgress( false );
                            Base.getInstance().startApplicationActivity( "MainActivity" );
                        }
                    } );
                }

                @Override public void onFailure( String[] messages ) {
                    Base.getInstance().trackEvent( "Event", "Failure login after google registration" );
                    finalActivity.showProgress( false );
                }

                @Override public void onRegister() {
                    Bundle params = new Bundle();
                    params.putBoolean( "social", true );
                    params.putString( "service_user_id", acct.getId() );
                    params.putString( "service_gid", Google.getGid() );
                    // As in the Firebase path, the token field holds the account id and the expiry
                    // is the current time in milliseconds.
                    params.putString( "service_token", acct.getId() );
                    params.putString( "service_token_secret", "" );
                    params.putLong( "service_token_expires", new Date().getTime() );
                    params.putString( "email", acct.getEmail() );

                    Uri uri = acct.getPhotoUrl();
                    if ( uri != null ) {
                        params.putString( "icon", uri.toString() );
                    } else {
                        params.putString( "icon", "" );
                    }
                    params.putString( "birth_date", "" );
                    params.putString( "location", "" );
                    String name = acct.getDisplayName();
                    // Split the display name into first and second name
                    if ( name != null && !name.isEmpty() ) {
                        // Same split rule as the Firebase path. For example, "Maria de Souza" has
                        // 3 tokens and "de" has 2 characters, so first_name is "Maria" and
                        // second_name is "de Souza". "Ana Li" has exactly 2 tokens and maps one to
                        // one.
                        String[] results = name.split( " " );
                        if ( results.length > 2 ) {
                            if ( results[ results.length - 2 ].length() > 2 ) {
                                params.putString( "first_name", TextUtils.join( " ", Arrays.copyOfRange( results, 0, results.length - 1 ) ) );
                                params.putString(
                                        "second_name",
                                        TextUtils.join( " ", Arrays.copyOfRange( results, results.length - 1, results.length ) ) );
                            } else {
                                params.putString( "first_name", TextUtils.join( " ", Arrays.copyOfRange( results, 0, results.length - 2 ) ) );
                                params.putString( "second_name",
                                                  TextUtils.join( " ", Arrays.copyOfRange( results, results.length - 2, results.length ) ) );
                            }
                        } else if ( results.length == 2 ) {
                            params.putString( "first_name", results[ 0 ] );
                            params.putString( "second_name", results[ 1 ] );
                        } else {
                            params.putString( "first_name", name );
                        }
                    }

                    Base.getInstance().trackEvent( "Event", "Google registration" );
                    finalActivity.showProgress( false );
                    Base.getInstance().startModuleActivity( "users", "RegisterActivity", params );
                }
            } );
        } else {
            Base.getInstance().trackEvent( "Event", "Failure registration via Google Sign-In" );
            activity.showProgress( false );
        }
    }

    @Override public void onConnectionFailed( @NonNull ConnectionResult connectionResult ) {

    }

    /**
     * Applies translated button labels, falling back to the bundled string resources when a key is
     * missing. It must be called after onCreateView, because both buttons are only assigned there.
     */
    public void setLangs( LanguagePages langs ) {
        googleButton.setText( langs.get( "login_google", getString( R.string.login_google ) ) );
        facebookButton.setText( langs.get( "login_facebook", getString( R.string.login_facebook ) ) );
    }
}
