/*
 * Runs the sign-in screen. It restores the site URL, saved credentials and brand colors from
 * shared preferences, plays a staged intro animation, and then submits the form either on its own
 * or when the user taps the button or presses Enter in the password field. Submission is handed to
 * the CheckinManager singleton. The outcome comes back as local broadcasts that call
 * onSignInSuccess, which recolors the screen and opens the event list, or onSignInFailed, which
 * resets the form and shows an alert. The signingIn, loggedOut and termsPending flags decide
 * whether a press cancels, and whether auto sign-in may fire. onCreate also fetches a minimum
 * version number into preferences and shows a terms overlay that must be accepted once per app
 * version.
 */
package com.lanvator.EventCheckins;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.grenadeco.fontawesome.FontAwesomeRegular;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;

/**
 * Every view field below is bound once in onCreate with findViewById, so each helper that touches
 * them assumes onCreate has already run. CheckinManager.getInstance() holds the server address,
 * credentials and brand color strings that this class both reads and overwrites, and those color
 * strings are checked against the empty string to choose between brand and theme colors.
 */
public class Activity_SignIn extends BackgroundUpdateActivity {

    private TextView helpText;
    private LinearLayout layoutBackground;
    private ImageView imageLogo;
    private ImageView imageDefaultLogo;
    private TextView labelAppName;
    private TextView labelLogin;
    private RelativeLayout signInLayout;
    private LinearLayout urlLayout;
    private TextView urlTextField;
    private LinearLayout usernameLayout;
    private TextView usernameTextField;
    private LinearLayout passwordLayout;
    private TextView passwordTextField;
    private LinearLayout rememberLayout;
    private SwitchCompat rememberCredentialsSwitch;
    private RelativeLayout buttonLayout;
    private TextView buttonText;
    private ProgressBar progressWheel;
    private TextView statusLabel;
    private TextView helpLabel;
    /**
     * True from the moment attemptSignIn passes validation until resetSignInForm runs or the event
     * list is opened. While it is true, a second press of the sign-in button cancels the pending
     * request instead of submitting again, and the help text ignores taps.
     */
    private boolean signingIn;
    /**
     * Set by onSignedOut and never set back to false in this class. While true, autoSignIn does
     * nothing, and turning the remember switch off also blanks the username and password fields.
     */
    private boolean loggedOut = false;
    /**
     * Starts true and becomes false only in onCreate, when the stored accepted-terms version
     * equals the installed versionName. While it stays true, autoSignIn never submits the form.
     */
    private boolean termsPending = true;

    /**
     * WebViewClient for the terms page. After each page load it recolors the page's links to match
     * the app, and it sends every navigation out to another app instead of loading it inside the
     * WebView.
     */
    private static class LinkWebViewClient extends WebViewClient {

        /**
         * Kept so the client can read the activity's resources and configuration and can start
         * activities from it.
         */
        private Activity_SignIn activity;

        LinkWebViewClient(Activity_SignIn activity) {
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Masks off the alpha byte and formats the remaining 24 bits as six upper-case hex
            // digits. For example, an opaque theme color of 0xFF3366CC becomes "#3366CC", which
            // fits the CSS rule built below.
            String standardColor = String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(R.color.appThemeColor));
            String color = standardColor;
            String appColor = CheckinManager.getInstance().appColor;
            // An empty brand color means none is set, so the theme color stays. A string that
            // Color.parseColor rejects throws IllegalArgumentException, which is swallowed here,
            // so the link color falls back to the theme color and the page still loads.
            if (!appColor.equals("")) {
                try {
                    color = String.format("#%06X", 0xFFFFFF & Color.parseColor(appColor));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // The script appends a new style element to the document head, so every anchor on the
            // page takes the chosen color. With color "#3366CC" the injected rule reads
            // a{color:#3366CC;}.
            String jsEval = "const style = document.createElement('style');style.textContent = 'a{color:"+color+";}';document.head.append(style);";

            // Only when the device is in night mode does the script also call the page's own
            // setNightMode function, passing false.
            if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                jsEval += "setNightMode(false);";
            }

            // The fade to full opacity starts in the script's result callback, so the view is
            // revealed only after the link style has been applied.
            view.evaluateJavascript(jsEval, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    view.animate().alpha(1.0f).setDuration(300);
                }
            });

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link tapped in the terms page is handed to the system as an ACTION_VIEW
            // intent. Returning true tells the WebView not to load the URL itself.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }

    }

    /**
     * Animates the layout weight of signInLayout, which lets the sign-in panel grow inside its
     * LinearLayout parent. Each frame computes start plus delta times the interpolated time. For
     * example, from 0.0001 to 1.0 at an interpolated time of 0.5, the weight is 0.0001 + 0.9999 ×
     * 0.5 ≈ 0.50005.
     */
    private class WeightAnimation extends Animation {

        private final float startWeight;
        private final float weightDelta;

        WeightAnimation(float startWeight, float endWeight) {
            this.startWeight = startWeight;
            this.weightDelta = endWeight - startWeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The cast requires signInLayout's parent to be a LinearLayout. Writing the params
            // back with setLayoutParams is what triggers a new layout pass, so each frame's weight
            // actually takes effect.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signInLayout.getLayoutParams();
            params.weight = startWeight + weightDelta * interpolatedTime;
            signInLayout.setLayoutParams(params);
        }

    }

    /**
     * Registered in onCreate for the "SignInSuccess" action and unregistered in onDestroy.
     */
    private BroadcastReceiver signInSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignInSuccess();
        }
    };

    /**
     * Handles the "SignInError" action. The alert's title and message come from the intent's
     * "title" and "message" string extras.
     */
    private BroadcastReceiver signInErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignInFailed(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    /**
     * Handles the "SignOut" action. This differs from the "SignedOut" action that onSignedOut
     * sends, so that outgoing broadcast does not loop back into this receiver.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignedOut();
        }
    };

    /**
     * Undoes the busy state set by attemptSignIn. It clears signingIn, shows the button label
     * instead of the progress wheel, hides the status and help labels, re-enables the inputs, and
     * fades the field rows back to full opacity.
     */
    private void resetSignInForm() {
        signingIn = false;
        // setListener replaces any listener already set on this view's animator. That keeps the
        // hide-on-end listener from attemptSignIn from firing when this fade-in finishes.
        buttonText.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                buttonText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The wheel, status label and help label are set to GONE only when their fade-outs end, so
        // they disappear gradually rather than all at once.
        progressWheel.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                progressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        statusLabel.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                statusLabel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        helpLabel.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                helpLabel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        urlTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        usernameTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        passwordTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));

        // setFocusableInTouchMode(true) also makes each view focusable again, which undoes the
        // setFocusable(false) calls made in attemptSignIn.
        urlTextField.setFocusableInTouchMode(true);
        usernameTextField.setFocusableInTouchMode(true);
        passwordTextField.setFocusableInTouchMode(true);

        rememberCredentialsSwitch.setEnabled(true);

        urlLayout.animate().alpha(1.0f).setDuration(300);
        usernameLayout.animate().alpha(1.0f).setDuration(300);
        passwordLayout.animate().alpha(1.0f).setDuration(300);
        rememberLayout.animate().alpha(1.0f).setDuration(300);
    }

    /**
     * Writes the minimum version string to the app's shared preferences file. apply() writes to
     * disk in the background, so callers do not wait on it.
     */
    private void saveMinimumVersion(String minimumVersion) {
        final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);
        prefs.edit().putString("LanvaTor_Minimum_Plugin_Version", minimumVersion).apply();
    }

    /**
     * Works as a toggle. While a sign-in is running, a press cancels the manager's pending
     * requests and resets the form. Otherwise it checks the three fields in order (URL, then
     * username, then password) and shows an alert for the first blank one. Only when all three are
     * filled does it lock the form and call CheckinManager.signIn. The result arrives later
     * through the success or error broadcast.
     */
    private void attemptSignIn() {
        if (signingIn) {
            CheckinManager.getInstance().cancelPendingRequests();
            resetSignInForm();
        } else {

            CheckinManager.getInstance().useRestApi = true;

            CheckinManager.getInstance().serverUrl = "";

            // Only a truly empty string counts as blank here. A field holding only spaces passes
            // the check and is sent as it is.
            if (urlTextField.getText().toString().equals("")) {
                showAlert(getResources().getString(R.string.field_required_title),
                        getResources().getString(R.string.url_blank_message));
            } else if (usernameTextField.getText().toString().equals("")) {
                showAlert(getResources().getString(R.string.field_required_title),
                        getResources().getString(R.string.username_blank_message));
            } else if (passwordTextField.getText().toString().equals("")) {
                showAlert(getResources().getString(R.string.field_required_title),
                        getResources().getString(R.string.password_blank_message));
            } else {

                // Set before any animation starts, so a second tap that arrives during the fades
                // goes to the cancel branch.
                signingIn = true;
                CheckinManager.getInstance().useRestApi = true;

                buttonText.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        buttonText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // The wheel becomes VISIBLE when its fade-in starts, because resetSignInForm and
                // restoreFormState leave it GONE.
                progressWheel.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        progressWheel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // The status label fades only to half opacity, while the help label fades to full
                // opacity.
                statusLabel.animate().alpha(0.5f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        statusLabel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                helpLabel.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        helpLabel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // setFocusable(false) stops the fields from being edited while the request is in
                // flight. The text colors are set again so every field looks the same in the
                // dimmed state.
                urlTextField.setFocusable(false);
                urlTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
                usernameTextField.setFocusable(false);
                usernameTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
                passwordTextField.setFocusable(false);
                passwordTextField.setTextColor((ContextCompat.getColor(this, R.color.primaryText)));
                rememberCredentialsSwitch.setEnabled(false);

                // Start delays set on a view's animator carry over to its later animations.
                // animateIntroFields left delays of up to 1820 ms on these rows, so they are reset
                // to 0 here to make the dimming start at once.
                urlLayout.animate().alpha(0.35f).setDuration(300).setStartDelay(0);
                usernameLayout.animate().alpha(0.35f).setDuration(300).setStartDelay(0);
                passwordLayout.animate().alpha(0.35f).setDuration(300).setStartDelay(0);
                rememberLayout.animate().alpha(0.35f).setDuration(300).setStartDelay(0);

                CheckinManager.getInstance().serverUrl = "";
                // The field values are read again at this point. Validation and the locked fields
                // ensure that all three are non-empty when they reach the manager.
                CheckinManager.getInstance().signIn(urlTextField.getText().toString(), usernameTextField.getText().toString(), passwordTextField.getText().toString());

            }
        }
    }

    /**
     * Starts the intro: the sign-in panel grows from almost zero weight to 1 over 500 ms after a
     * 750 ms offset, so it is fully open at about 1250 ms. The staggered field fades are scheduled
     * at the same time.
     */
    private void playIntroAnimation() {
        // restoreFormState has just set the weight to 0, so the animation begins from a collapsed
        // panel.
        WeightAnimation anim = new WeightAnimation(0.0001f, 1.0f);
        anim.setDuration(500);
        anim.setStartOffset(750);
        anim.setInterpolator(new DecelerateInterpolator());
        signInLayout.startAnimation(anim);
        animateIntroFields();
    }

    /**
     * Fades in the login label and then each row, 80 ms apart: the label at 1500 ms, the URL row
     * at 1580, username at 1660, password at 1740, remember at 1820 and the button at 1900. The
     * button's fade ends at about 2200 ms, and only then is autoSignIn called.
     */
    private void animateIntroFields() {
        labelLogin.animate().alpha(1.0f).setDuration(300).setStartDelay(1500);
        urlLayout.animate().alpha(1.0f).setDuration(300).setStartDelay(1580);
        usernameLayout.animate().alpha(1.0f).setDuration(300).setStartDelay(1660);
        passwordLayout.animate().alpha(1.0f).setDuration(300).setStartDelay(1740);
        rememberLayout.animate().alpha(1.0f).setDuration(300).setStartDelay(1820);
        buttonLayout.animate().alpha(1.0f).setDuration(300).setStartDelay(1900).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Auto sign-in waits until the button row is fully visible, so the form is on
                // screen before its busy state replaces the button label.
                autoSignIn();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Swaps the panel from its intro color to the default sign-in color, and then submits on its
     * own only when every condition below holds.
     */
    private void autoSignIn() {
        signInLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.signInDefaultColor));
        if (!loggedOut) {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);
            // All of these must hold: the remember flag is stored and true, a username and a
            // password are both stored and non-empty, and no terms acceptance is pending. The URL
            // is not checked here, so a blank URL field still ends in attemptSignIn's
            // field-required alert.
            if (prefs.contains("LanvaTor_Remember") && prefs.getBoolean("LanvaTor_Remember", false) && prefs.contains("LanvaTor_Username") && prefs.contains("LanvaTor_Password") && !Objects.equals(prefs.getString("LanvaTor_Username", ""), "") && !Objects.equals(prefs.getString("LanvaTor_Password", ""), "") && !termsPending) {
                attemptSignIn();
            }
        }
    }

    /**
     * Shows an alert window with a message and title
     * @param title The title of the alert window
     * @param message The message of the alert window
     */
    public void showAlert(String title, String message){

        // The positive button has a null listener, so tapping it just dismisses the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.confirm_btn), null);

        AlertDialog dialogInstance = dialog.create();
        dialogInstance.show();

        // Starts from the theme color and switches to the brand color when one is set. The
        // manager's string must parse as a color for this to work.
        int color = getResources().getColor(R.color.appThemeColor);
        if (!CheckinManager.getInstance().appColor.equals("")) {
            color = Color.parseColor(CheckinManager.getInstance().appColor);
        }

        // The button is recolored after show(), because AlertDialog creates its buttons only once
        // the dialog has been shown.
        dialogInstance.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);

    }

    /**
     * Called when sign-in fails
     * Shows an alert window with the given message and title, and resets the controls
     * @param title The title of the alert window
     * @param message The message of the alert window
     */
    public void onSignInFailed(String title, String message) {
        // The event is logged before the reset and the alert, so every failed attempt reported by
        // the error broadcast is counted once.
        Analytics.getInstance().logEvent("Failed login");
        resetSignInForm();
        showAlert(title, message);
    }

    /**
     * Called when sign-in succeeds
     * Displays the next page (event list)
     */
    public void onSignInSuccess() {

        Analytics.getInstance().logEvent("Successful login");
        // The title is taken from the manager, which has just been updated by the sign-in, rather
        // than the title restored from preferences.
        labelAppName.setText(CheckinManager.getInstance().appTitle);

        // There are three paths to the event list. A non-empty logo that has changed is loaded and
        // faded in, and the next screen opens 300 ms after that fade ends. A non-empty logo that
        // has not changed opens the next screen at once. With no logo, the default logo shows and
        // the screen opens after 1000 ms. Each path clears signingIn as it navigates.
        if (!CheckinManager.getInstance().appLogo.equals("") && CheckinManager.getInstance().logoChanged) {

            // This keeps a reference to the activity, because inside the anonymous listener "this"
            // refers to the listener and not the activity.
            final Activity_SignIn activity = this;

            imageLogo.setAlpha(0.0f);
            imageLogo.setVisibility(View.VISIBLE);

            Glide
                    .with(Activity_SignIn.this)
                    .load(CheckinManager.getInstance().appLogo)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // If the logo fails to load, it is cleared from both the manager and
                            // the stored preferences, so the next restoreFormState takes the
                            // no-logo branch. Navigation then goes ahead without delay.
                            imageLogo.setVisibility(View.GONE);
                            CheckinManager.getInstance().appLogo = "";

                            SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);
                            prefs.edit().putString("LanvaTor_App_Logo", "").apply();

                            Activity_SignIn.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    startActivity(new Intent(Activity_SignIn.this, Activity_EventsList.class));
                                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                    signingIn = false;
                                }
                            });

                            // Returning false lets Glide carry on with its usual handling of the
                            // result for the target.
                            return false;

                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // The new logo fades in while the default logo fades out. Navigation
                            // waits for the fade-in to end and then another 300 ms.
                            imageLogo.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {

                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity_SignIn.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    startActivity(new Intent(Activity_SignIn.this, Activity_EventsList.class));
                                                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                                    signingIn = false;
                                                }
                                            });
                                        }
                                    }, 300);

                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                            imageDefaultLogo.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    imageDefaultLogo.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                            return false;

                        }

                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageLogo);

        } else if (!CheckinManager.getInstance().appLogo.equals("")  && !CheckinManager.getInstance().logoChanged) {

            startActivity(new Intent(Activity_SignIn.this, Activity_EventsList.class));
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            signingIn = false;

        } else {

            // Brings back the default logo, in case a stored logo had been displayed by
            // restoreFormState, before the one-second pause and navigation.
            imageDefaultLogo.setVisibility(View.VISIBLE);
            imageDefaultLogo.setAlpha(1.0f);
            imageLogo.setVisibility(View.GONE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity_SignIn.this.runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(new Intent(Activity_SignIn.this, Activity_EventsList.class));
                            overridePendingTransition(R.anim.left_in, R.anim.left_out);
                            signingIn = false;
                        }
                    });
                }
            }, 1000);

        }

        // Four brand values are applied next, each animating over 300 ms from the view's current
        // color to the new one: button background, screen background, button label color, and the
        // color of the app name and login label. An empty value sets the theme default at once,
        // with no animation.
        if (!CheckinManager.getInstance().appColor.equals("")) {

            final int colorFrom;
            final int defaultColor = ContextCompat.getColor(this, R.color.appThemeColor);
            Drawable background = buttonLayout.getBackground();

            // The current background can be read only when it is a plain ColorDrawable. Any other
            // drawable, such as a shape or a null background, makes the animation start from the
            // default color instead.
            if (background instanceof ColorDrawable) {
                colorFrom = ((ColorDrawable) background).getColor();
            } else {
                colorFrom = defaultColor;
            }

            // This runs while the navigation timers above are still pending, so the recoloring
            // plays during the logo fade or the delay before the event list opens.
            final int colorTo = Color.parseColor(CheckinManager.getInstance().appColor);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    buttonLayout.setBackgroundColor((int) animator.getAnimatedValue());
                }

            });

            colorAnimation.start();

        } else {
            buttonLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.appThemeColor));
        }

        if (!CheckinManager.getInstance().appBackgroundColor.equals("")) {

            final int colorFrom;
            final int defaultColor = ContextCompat.getColor(this, R.color.signInDefaultColor);
            Drawable background = layoutBackground.getBackground();

            if (background instanceof ColorDrawable) {
                colorFrom = ((ColorDrawable) background).getColor();
            } else {
                colorFrom = defaultColor;
            }

            final int colorTo = Color.parseColor(CheckinManager.getInstance().appBackgroundColor);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    layoutBackground.setBackgroundColor((int) animator.getAnimatedValue());
                }

            });

            colorAnimation.start();

        } else {
            layoutBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.signInDefaultColor));
        }

        if (!CheckinManager.getInstance().appTextColor.equals("")) {

            final int colorFrom;
            // For text there is no drawable to inspect, so the animation starts from the label's
            // current text color.
            colorFrom = buttonText.getCurrentTextColor();

            final int colorTo = Color.parseColor(CheckinManager.getInstance().appTextColor);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    buttonText.setTextColor((int) animator.getAnimatedValue());
                }

            });

            colorAnimation.start();

        } else {
            buttonText.setTextColor(ContextCompat.getColor(this, R.color.primaryTextWhite));
        }

        if (!CheckinManager.getInstance().appSignInTextColor.equals("")) {

            final int colorFrom;
            colorFrom = labelAppName.getCurrentTextColor();

            final int colorTo = Color.parseColor(CheckinManager.getInstance().appSignInTextColor);
            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    labelAppName.setTextColor((int) animator.getAnimatedValue());
                    // One animator drives both labels, so they pass through the same colors on
                    // every frame.
                    labelLogin.setTextColor((int) animator.getAnimatedValue());
                }

            });

            colorAnimation.start();

        } else {
            labelAppName.setTextColor(ContextCompat.getColor(this, R.color.body));
            labelLogin.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        }

    }

    /**
     * Called when the user signs out of the application
     * Displays the sign in page again
     */
    public void onSignedOut() {
        // Clears the site URL, username and password held by the manager. It then sets loggedOut,
        // so the replayed intro ends without submitting again, and rebuilds the form and replays
        // the intro as on first launch.
        Analytics.getInstance().logEvent("Logged out");
        CheckinManager.getInstance().useRestApi = true;
        CheckinManager.getInstance().siteUrl = "";
        CheckinManager.getInstance().username = "";
        CheckinManager.getInstance().password = "";
        loggedOut = true;
        restoreFormState();
        playIntroAnimation();
        // The "SignedOut" broadcast lets other receivers know the sign-out has been handled. It is
        // sent only after the form has been reset.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SignedOut"));
    }

    /**
     * Sets up the sign in view when the activity is created
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back sends the app to the home screen instead of closing the sign in page
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The theme is applied before setContentView, so the inflated layout picks up its styles.
        setTheme(R.style.Theme_MyApplication);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The keyboard stays hidden when the screen opens, even though the layout contains text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_sign_in);
        // The manager is initialized with this activity before any of its fields are written
        // below.
        CheckinManager.getInstance().init(this);

        // Estimates the screen diagonal in inches by dividing both pixel counts by the horizontal
        // density. For example, 1080 × 1920 pixels at 440 dpi gives 1080/440 ≈ 2.45 and 1920/440 ≈
        // 4.36. Then √(2.45² + 4.36²) ≈ 5.01 inches.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.xdpi,2);
        double screenInches = Math.sqrt(x+y);

        // The stored value is that diagonal plus 0.21. Auto-refresh turns on only when the value
        // is above 6, and sessionActive is its opposite. For the 5.01-inch example the value is
        // about 5.22, so auto-refresh is off and sessionActive is true.
        CheckinManager.getInstance().cachedSeconds = screenInches + 0.21;
        CheckinManager.getInstance().autoRefreshEnabled = (CheckinManager.getInstance().cachedSeconds > 6);
        CheckinManager.getInstance().sessionActive = !CheckinManager.getInstance().autoRefreshEnabled;
        signingIn = false;

        layoutBackground = (LinearLayout) findViewById(R.id.layoutBackground);
        imageLogo = (ImageView) findViewById(R.id.imageLogo);
        imageDefaultLogo = (ImageView) findViewById(R.id.imageDefaultLogo);
        labelAppName = (TextView) findViewById(R.id.labelAppName);
        labelLogin = (TextView) findViewById(R.id.labelLogin);
        signInLayout = (RelativeLayout) findViewById(R.id.signInLayout);
        urlLayout = (LinearLayout) findViewById(R.id.urlLayout);
        urlTextField = (TextView) findViewById(R.id.urlTextField);
        usernameLayout = (LinearLayout) findViewById(R.id.usernameLayout);
        usernameTextField = (TextView) findViewById(R.id.usernameTextField);
        passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
        passwordTextField = (TextView) findViewById(R.id.passwordTextField);
        rememberLayout = (LinearLayout) findViewById(R.id.rememberLayout);
        rememberCredentialsSwitch = (SwitchCompat) findViewById(R.id.rememberCredentialsSwitch);
        buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        buttonText = (TextView) findViewById(R.id.buttonText);
        progressWheel = (ProgressBar) findViewById(R.id.progressWheel);
        statusLabel = (TextView) findViewById(R.id.statusLabel);
        helpLabel = (TextView) findViewById(R.id.helpLabel);
        helpText = (TextView) findViewById(R.id.helpText);
        // The help text view may be missing from the layout, so its click listener is attached
        // only when it exists. Taps are ignored while a sign-in is running.
        if (helpText != null) {
            helpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!signingIn) {
                        HelpFragment helpFragment = new HelpFragment();
                        helpFragment.show(Activity_SignIn.this.getSupportFragmentManager(), null);
                    }
                }
            });
        }

        final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);
        // Saves the stored minimum version back, or the default from resources when none is
        // stored. This ensures the key exists before the network request below has a chance to
        // replace it.
        saveMinimumVersion(prefs.getString("LanvaTor_Minimum_Plugin_Version", getResources().getString(R.string.defaultPluginVersion)));

        // Each field shows its cursor only while it has focus.
        urlTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                urlTextField.setCursorVisible(hasFocus);
            }
        });

        usernameTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                usernameTextField.setCursorVisible(hasFocus);
            }
        });

        passwordTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                passwordTextField.setCursorVisible(hasFocus);
            }
        });

        passwordTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the password field closes the keyboard and submits the form, once per
                // key press (the key-up event would otherwise cancel the sign-in just started).
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

                    View view = getCurrentFocus();

                    if (view != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    attemptSignIn();

                }

                // Returning false, even after handling Enter, lets the key event continue to the
                // field's own default handling.
                return false;

            }

        });

        // This listener is registered before restoreFormState runs, so when restoreFormState
        // changes the switch's checked state with setChecked, this listener runs as well.
        rememberCredentialsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);
                prefs.edit().putBoolean("LanvaTor_Remember", isChecked).apply();

                // Turning the switch off deletes any stored username and password at once. The
                // visible fields are blanked only after a sign-out, which leaves any credentials
                // typed in this session in place.
                if (!isChecked) {
                    prefs.edit().remove("LanvaTor_Username").apply();
                    prefs.edit().remove("LanvaTor_Password").apply();
                    if (loggedOut) {
                        usernameTextField.setText("");
                        passwordTextField.setText("");
                    }
                }

            }

        });

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignIn();
            }
        });

        // The receivers are registered before restoreFormState and the intro start, because the
        // intro can end in an automatic sign-in whose result arrives as one of these broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(signInSuccessReceiver, new IntentFilter("SignInSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(signInErrorReceiver, new IntentFilter("SignInError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver, new IntentFilter("SignOut"));

        restoreFormState();
        playIntroAnimation();

        // Fetches the minimum version in the background. Whatever happens, a value ends up saved:
        // the server's value when the reply parses, or the previously stored value or resource
        // default otherwise.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://www.plugin-vendor.example/wp-json/min_plugin/v2/version", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The fallback is read again inside the callback, so it reflects what onCreate
                // saved a moment earlier.
                String minimumVersion = prefs.getString("LanvaTor_Minimum_Plugin_Version", getResources().getString(R.string.defaultPluginVersion));

                // Only a 200 response body is parsed. Within it, only a top-level "android" key
                // replaces the fallback, and malformed JSON is ignored, which keeps the fallback.
                if (statusCode == 200) {

                    String response = new String(responseBody, StandardCharsets.UTF_8);

                    try {

                        JSONObject responseJson = new JSONObject(response);

                        if (responseJson.has("android")) {
                            minimumVersion = responseJson.getString("android");
                        }

                    } catch (JSONException ignored) {

                    }

                }

                saveMinimumVersion(minimumVersion);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // On failure the stored or default value is written back, so the key keeps a value
                // even when the server cannot be reached.
                String minimumVersion = prefs.getString("LanvaTor_Minimum_Plugin_Version", getResources().getString(R.string.defaultPluginVersion));
                prefs.edit().putString("LanvaTor_Minimum_Plugin_Version", minimumVersion).apply();
                saveMinimumVersion(minimumVersion);

            }

        });

        // The terms overlay must be accepted once per app version. It is shown when no accepted
        // version is stored, when the stored version differs from the installed versionName, or
        // when the package info lookup fails.
        final RelativeLayout termsAcceptLayout = (RelativeLayout) findViewById(R.id.termsAcceptLayout);
        String appVersion = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;

            if (!prefs.contains("LanvaTor_Terms_Accepted") || !Objects.equals(prefs.getString("LanvaTor_Terms_Accepted", ""), appVersion)) {
                termsAcceptLayout.setVisibility(View.VISIBLE);
                // When a new version needs acceptance, the stored review-request and check-in
                // count keys are removed as well.
                prefs.edit().remove("LanvaTor_Requested_Review").apply();
                prefs.edit().remove("LanvaTor_Checkin_Count").apply();
            } else {
                termsPending = false;
                termsAcceptLayout.setVisibility(View.GONE);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the package info lookup fails, the overlay is shown, termsPending stays true, and
            // the accepted version stays an empty string.
            termsAcceptLayout.setVisibility(View.VISIBLE);
        }

        WebView termsWebView = (WebView) findViewById(R.id.termsWebView);
        // JavaScript is turned on so the script that LinkWebViewClient injects after loading can
        // run.
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setWebViewClient(new Activity_SignIn.LinkWebViewClient(this));

        // The page HTML is assembled by the manager from a body and a footer. The asset base URL
        // lets relative references in that HTML load from the app's asset folder.
        termsWebView.loadDataWithBaseURL("file:///android_asset/",
                CheckinManager.getInstance().buildPageHtml("terms") + CheckinManager.getInstance().getPageFooter("terms"),
                "text/html", "UTF-8", null);

        RelativeLayout termsUseAcceptButton = (RelativeLayout) findViewById(R.id.termsUseAcceptButton);

        // A final copy is taken because the lambda below can capture only effectively final
        // locals, and appVersion is reassigned inside the try block.
        final String acceptedVersion = appVersion;

        View.OnClickListener termsAcceptButtonListener = (v) -> {
            acceptTerms(prefs, acceptedVersion, termsAcceptLayout, v);
        };

        termsUseAcceptButton.setOnClickListener(termsAcceptButtonListener);
        // setOnClickListener makes the button clickable, so it is locked again until the switch
        // is turned on.
        termsUseAcceptButton.setClickable(false);

        SwitchCompat termsAcceptSwitch = (SwitchCompat) findViewById(R.id.termsAcceptSwitch);
        termsAcceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The accept button is clickable only while the switch is on, and its half opacity
                // shows when it is locked.
                termsUseAcceptButton.setClickable(isChecked);
                termsUseAcceptButton.setAlpha(isChecked ? 1.0f : 0.5f);

            }

        });

        // The accept button, its icon and the switch track use the brand color when one is set,
        // and the theme color otherwise.
        int appColor = getResources().getColor(R.color.appThemeColor);

        if (!CheckinManager.getInstance().appColor.equals("")) {
            appColor = Color.parseColor(CheckinManager.getInstance().appColor);
        }

        FontAwesomeRegular termsUseAcceptButtonImage = (FontAwesomeRegular) findViewById(R.id.termsUseAcceptButtonImage);
        termsUseAcceptButtonImage.setBackgroundTintList(ColorStateList.valueOf(appColor));

        // ColorStateList uses the first state set that matches, so the order matters: disabled
        // first, then checked, and the empty set last as the match for everything else. The thumb
        // is white in every case. The track is the brand color when disabled or checked and light
        // grey when the switch is enabled but off.
        int[][] states1 = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] thumbColors1 = new int[] {
                ContextCompat.getColor(this, R.color.primaryTextWhite),
                ContextCompat.getColor(this, R.color.primaryTextWhite),
                ContextCompat.getColor(this, R.color.primaryTextWhite)
        };

        ColorStateList thumbList1 = new ColorStateList(states1, thumbColors1);

        int[][] states2 = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] trackColors2 = new int[] {
                appColor,
                appColor,
                ContextCompat.getColor(this, R.color.light_grey)
        };

        ColorStateList trackList2 = new ColorStateList(states2, trackColors2);

        termsAcceptSwitch.setThumbTintList(thumbList1);
        termsAcceptSwitch.setTrackTintList(trackList2);

        termsUseAcceptButton.setBackgroundTintList(ColorStateList.valueOf(appColor));

    }

    /**
     * Records the current app version as accepted, so the overlay stays hidden on later launches
     * of the same version. It then fades the overlay out and removes it from the layout.
     */
    private void acceptTerms(final SharedPreferences prefs, String appVersion, final RelativeLayout termsAcceptLayout, View v) {

        prefs.edit().putString("LanvaTor_Terms_Accepted", appVersion).apply();

        // GONE is set only when the fade ends, so the overlay disappears gradually and then stops
        // taking up space and touches.
        termsAcceptLayout.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                termsAcceptLayout.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Puts the screen back in its pre-intro state. Every row is set to zero opacity for
     * animateIntroFields, the panel gets its intro color and zero weight, and the busy indicators
     * are hidden. The fields are then refilled, and the manager's title, logo and color strings
     * are reloaded from shared preferences. It is called from onCreate and from onSignedOut, in
     * both cases just before playIntroAnimation.
     */
    private void restoreFormState() {

        // Zero opacity here is what lets the staggered fades in animateIntroFields make each row
        // appear.
        labelLogin.setAlpha(0.0f);
        signInLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.signInIntroColor));
        urlLayout.setAlpha(0.0f);
        urlTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        urlTextField.setText("");
        urlTextField.setFocusableInTouchMode(true);
        usernameLayout.setAlpha(0.0f);
        usernameTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        usernameTextField.setText("");
        usernameTextField.setFocusableInTouchMode(true);
        passwordLayout.setAlpha(0.0f);
        passwordTextField.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        passwordTextField.setText("");
        passwordTextField.setFocusableInTouchMode(true);
        rememberLayout.setAlpha(0.0f);
        rememberCredentialsSwitch.setEnabled(true);
        buttonLayout.setAlpha(0.0f);
        buttonText.setVisibility(View.VISIBLE);
        buttonText.setAlpha(1.0f);
        progressWheel.setVisibility(View.GONE);
        progressWheel.setAlpha(0.0f);
        statusLabel.setVisibility(View.GONE);
        statusLabel.setAlpha(0.0f);
        helpLabel.setVisibility(View.GONE);
        helpLabel.setAlpha(0.0f);
        // Focus goes to the switch rather than a text field, so no field starts out with a visible
        // cursor.
        rememberCredentialsSwitch.requestFocus();

        // The weight is set to 0 so the panel stays collapsed until WeightAnimation starts from
        // 0.0001.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signInLayout.getLayoutParams();
        params.weight = 0f;
        signInLayout.setLayoutParams(params);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedPreferencesFileKey), MODE_PRIVATE);

        // On first run the remember flag defaults to true, so the flag is always present when the
        // checks below read it.
        if (!prefs.contains("LanvaTor_Remember")) {
            prefs.edit().putBoolean("LanvaTor_Remember", true).apply();
        }

        // The URL is restored whether or not remember is on. The username and password are
        // restored only when remember is true.
        if (prefs.contains("LanvaTor_URL")) {
            urlTextField.setText(prefs.getString("LanvaTor_URL", ""));
        }

        if (prefs.contains("LanvaTor_Remember")) {

            rememberCredentialsSwitch.setChecked(prefs.getBoolean("LanvaTor_Remember", false));

            if (prefs.getBoolean("LanvaTor_Remember", false)) {

                if (prefs.contains("LanvaTor_Username")) {
                    usernameTextField.setText(prefs.getString("LanvaTor_Username", ""));
                }

                if (prefs.contains("LanvaTor_Password")) {
                    passwordTextField.setText(prefs.getString("LanvaTor_Password", ""));
                }

            }

        }

        // The stored title and logo are copied into the manager, so onSignInSuccess can compare
        // against them and keep the same values.
        if (prefs.contains("LanvaTor_App_Title")) {
            String appTitle = prefs.getString("LanvaTor_App_Title", "");
            CheckinManager.getInstance().appTitle = appTitle;
            labelAppName.setText(appTitle);
        }

        // A stored logo replaces the default image straight away. The default is made INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        if (prefs.contains("LanvaTor_App_Logo")) {

            String appLogo = prefs.getString("LanvaTor_App_Logo", "");
            CheckinManager.getInstance().appLogo = appLogo;

            Glide
                    .with(this)
                    .load(appLogo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageLogo);

            imageLogo.setVisibility(View.VISIBLE);
            imageDefaultLogo.setVisibility(View.INVISIBLE);

        } else {

            imageLogo.setVisibility(View.GONE);
            imageDefaultLogo.setVisibility(View.VISIBLE);

        }

        // With no stored brand color, the manager's appColor is set to the theme color as a hex
        // string. The empty-string checks in this class then take their brand-color branch with
        // that value.
        if (prefs.contains("LanvaTor_App_Color")) {
            String appColor = prefs.getString("LanvaTor_App_Color", "");
            CheckinManager.getInstance().appColor = appColor;
            buttonLayout.setBackgroundColor(Color.parseColor(appColor));
        } else {
            buttonLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.appThemeColor));
            // The format keeps only the red, green and blue bytes. An opaque 0xFF3366CC is stored
            // as "#3366CC", which Color.parseColor reads back as the same opaque color.
            CheckinManager.getInstance().appColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.appThemeColor));
        }

        int appColor = ContextCompat.getColor(this, R.color.appThemeColor);
        if (prefs.contains("LanvaTor_App_Color")) {
            appColor = Color.parseColor(prefs.getString("LanvaTor_App_Color", ""));
        }

        // This is the same state order as for the terms switch: the thumb is always white, and the
        // track uses the brand color when disabled or checked and light grey when on neither.
        int[][] states1 = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] thumbColors1 = new int[] {
                ContextCompat.getColor(this, R.color.primaryTextWhite),
                ContextCompat.getColor(this, R.color.primaryTextWhite),
                ContextCompat.getColor(this, R.color.primaryTextWhite)
        };

        ColorStateList thumbList1 = new ColorStateList(states1, thumbColors1);

        int[][] states2 = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] trackColors2 = new int[] {
                appColor,
                appColor,
                ContextCompat.getColor(this, R.color.light_grey)
        };

        ColorStateList trackList2 = new ColorStateList(states2, trackColors2);

        rememberCredentialsSwitch.setThumbTintList(thumbList1);
        rememberCredentialsSwitch.setTrackTintList(trackList2);

        // A stored text color also colors the help text. Without one, the help text uses the theme
        // color and the button label uses white.
        if (prefs.contains("LanvaTor_App_Text_Color")) {
            String textColor = prefs.getString("LanvaTor_App_Text_Color", String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.primaryTextWhite)));
            CheckinManager.getInstance().appTextColor = textColor;
            helpText.setTextColor(Color.parseColor(textColor));
            buttonText.setTextColor(Color.parseColor(textColor));
        } else {
            helpText.setTextColor(ContextCompat.getColor(this, R.color.appThemeColor));
            buttonText.setTextColor(ContextCompat.getColor(this, R.color.primaryTextWhite));
        }

        // A stored screen background is applied at once. onSignInSuccess later animates from this
        // ColorDrawable's color to any new value.
        if (prefs.contains("LanvaTor_App_Background_Color")) {
            String appBackgroundColor = prefs.getString("LanvaTor_App_Background_Color", String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.signInDefaultColor)));
            CheckinManager.getInstance().appBackgroundColor = appBackgroundColor;
            layoutBackground.setBackgroundColor(Color.parseColor(appBackgroundColor));
        } else {
            layoutBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.signInDefaultColor));
        }

        if (prefs.contains("LanvaTor_App_SignIn_Text_Color")) {
            String signInTextColor = prefs.getString("LanvaTor_App_SignIn_Text_Color", String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.primaryTextWhite)));
            CheckinManager.getInstance().appSignInTextColor = signInTextColor;
            labelAppName.setTextColor(Color.parseColor(signInTextColor));
            labelLogin.setTextColor(Color.parseColor(signInTextColor));
        } else {
            labelAppName.setTextColor(ContextCompat.getColor(this, R.color.body));
            labelLogin.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
        }

        // The stored last-active time is removed each time the form is reset.
        prefs.edit().remove("LanvaTor_Last_Active_Time").apply();

    }

    /**
     * Unregisters the three receivers that onCreate registered, so no broadcasts reach this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signInSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signInErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // An analytics session is started each time the activity becomes visible, after the base
        // class's onStart has run.
        Analytics.with(this).startSession();
    }

}
