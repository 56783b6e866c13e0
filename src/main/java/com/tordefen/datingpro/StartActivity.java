/*
 * Serves as the entry screen for users who are not logged in; if the login check passes, it starts
 * the main activity instead and returns before any view is set up. It wires the register, sign-in
 * and language buttons to activities started by name through Base. The social login fragment is
 * loaded by reflection from the users_connections module, but only when that module is active and
 * at least one of the Facebook, Google or Firebase IDs is non-empty; otherwise its container is
 * hidden. setLangs runs on every resume to relabel the buttons. It tests the same condition, and
 * when it holds it passes the language pages to that fragment through a reflective setLangs call.
 */
package com.tordefen.datingpro;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class StartActivity extends BaseActivity {
    /**
     * The same tag is used to add the fragment in onCreate and to find it again in setLangs.
     */
    private static final String SOCIAL_BOX = "social_box";
    private Button mRegisterView;
    private TextView mSignInView;
    private TextView mLanguageView;

    /**
     * This field is never reassigned, so isActionBar always reports false.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //The user is already logged in
        if (checkUserLogin(true)) {
            Base.getInstance().startApplicationActivity("MainActivity");

            return;
        }

        mRegisterView = (Button) findViewById(R.id.sign_up);
        mRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "RegisterActivity");
            }
        });

        mSignInView = (TextView) findViewById(R.id.sign_in);
        Drawable drawable = mSignInView.getBackground();
        // Drawable alpha ranges from 0 to 255, so 80 leaves the sign-in background about 31%
        // opaque.
        drawable.setAlpha(80);
        mSignInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "LoginActivity");
            }
        });

        mLanguageView = (TextView) findViewById(R.id.language);
        mLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startApplicationActivity("LanguageActivity");
            }
        });

        // The social box is hidden when the module is missing or when all three IDs are empty. For
        // example, with the module active and only a Google ID set, the fragment is added.
        if (!Arrays.asList(Base.getActiveModules()).contains("users_connections") ||
                (
                        Base.getInstance().getFacebookAppId().isEmpty()
                                && Base.getInstance().getGoogleAppId().isEmpty()
                                && Base.getInstance().getFirebaseSignId().isEmpty()
                )) {
            findViewById(R.id.social_box).setVisibility(View.GONE);
        } else {
            try {
                // Resolving the class by name lets this screen build without the module; if lookup
                // or instantiation fails, the error is reported and the box is left without the
                // fragment.
                Class<?> clazz = Class.forName(this.getPackageName() + ".modules.users_connections.SocialLoginFragment");

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The tag check avoids adding a second fragment when the fragment manager has
                // restored one after recreation; the transaction is still committed either way.
                if (getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                    fragmentTransaction.add(R.id.social_box, (Fragment)clazz.newInstance(), SOCIAL_BOX);
                }

                // Because the transaction is on the back stack, Back first pops it before leaving
                // the activity.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (ClassNotFoundException e) {
                Base.reportCrash(e);
            } catch (InstantiationException e) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            }
        }

    }

    @Override
    public int getActivityLayout() {
        // Devices on Lollipop (API 21) or later get content_start; older ones get the kitkat
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_start;
        } else {
            return R.layout.content_start_kitkat;
        }
    }

    @Override
    public boolean isActionBar() {
        return actionBarEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relabels the buttons on every resume, so returning from the language screen started
        // above shows the new language.
        setLangs();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        mRegisterView.setText(langs.get("btn_register", getString(R.string.btn_register)));
        // The sign-in label is upper-cased using the default locale.
        mSignInView.setText(langs.get("btn_login", getString(R.string.btn_login)).toUpperCase());
        mLanguageView.setText(langs.get("btn_change_lang", getString(R.string.link_language)));

        // This is the logical inverse of the hiding test in onCreate, so the reflective call is
        // only attempted when onCreate meant to add the fragment.
        if (Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                (
                    !Base.getInstance().getFacebookAppId().isEmpty()
                    || !Base.getInstance().getGoogleAppId().isEmpty()
                    || !Base.getInstance().getFirebaseSignId().isEmpty()
                )
        ) {
            try {
                Class<?> clazz = Class.forName(this.getPackageName() + ".modules.users_connections.SocialLoginFragment");

                // getDeclaredMethod finds only a setLangs declared on that class itself with
                // exactly one LanguagePages parameter; the reflection failures caught below are
                // ignored and the fragment's labels stay unchanged.
                Method method = clazz.getDeclaredMethod("setLangs", LanguagePages.class);

                Fragment fragment = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);

                method.invoke(fragment, langs);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return langs;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
