/*
 * Shows the help page in an expanded bottom sheet. The sheet has a close button, a button that
 * opens a fixed help article in another app, and a WebView that loads CheckinManager's "about"
 * page and its footer. Both buttons take the app colour, or mainText when none is set.
 * HelpWebViewClient applies the link colour and night mode script once the page loads and hands
 * each link tap to an outside app.
 */
package com.lanvator.EventCheckins;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.grenadeco.fontawesome.FontAwesomeSolid;

public class HelpFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expands the sheet fully when shown; skipCollapsed with hideable makes a downward drag
        // hide it rather than leave it at peek height.
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bsDialog = (BottomSheetDialog)dialog;

                FrameLayout bottomSheet = bsDialog.findViewById(R.id.design_bottom_sheet);

                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setHideable(true);
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate because setStyle has no effect once the dialog exists.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_help, container, true);

        int mainTextColor = getResources().getColor(R.color.mainText);
        // mainText is used when no app colour is set; a non-empty appColor must parse.
        int primaryColor = CheckinManager.getInstance().appColor.equals("") ? mainTextColor : Color.parseColor(CheckinManager.getInstance().appColor);

        FontAwesomeSolid closeButton = view.findViewById(R.id.closeDialogButton);
        closeButton.setTextColor(primaryColor);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button visitButton = view.findViewById(R.id.visitArticleButton);
        // The visit button takes the same colour as a background tint.
        visitButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));

        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed help article with an ACTION_VIEW intent, so a browser or other
                // app shows it outside the sheet.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://help.vendor.example/docs/topics/check-ins-apps"));
                startActivity(intent);
            }
        });

        WebView webView = view.findViewById(R.id.helpWebView);

        // JavaScript must be on for the script the client runs when the page finishes.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpWebViewClient(getActivity()));

        webView.loadDataWithBaseURL("file:///android_asset/",
                CheckinManager.getInstance().buildPageHtml("about") + CheckinManager.getInstance().getPageFooter("about"), "text/html", "UTF-8", null);

        return view;
    }

    private static class HelpWebViewClient extends WebViewClient {
        /**
         * Activity context, used for resources and for starting link intents.
         */
        private Context context;

        HelpWebViewClient(Context context) {
            this.context = context;
        }

        // Tints links with the app colour and switches the page to night mode when the system uses it
        @Override
        public void onPageFinished(WebView view, String url) {
            // Masking off alpha keeps six hex digits, so 0xFF222222 becomes "#222222".
            int intColor = context.getResources().getColor(R.color.mainText) & 0x00ffffff;
            String hexColor = String.format("#%06X", intColor);

            String colorTag = CheckinManager.getInstance().appColor.equals("") ? hexColor : CheckinManager.getInstance().appColor;

            String javascriptRef = "const style = document.createElement('style');" +
                    "style.textContent = 'a{color:" + colorTag + ";}';" +
                    "document.head.append(style);";

            boolean nightModeOn = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            if (nightModeOn) {
                javascriptRef += "setNightMode(true);";
            }

            // The WebView fades to full opacity over 300 ms after the script runs.
            view.evaluateJavascript(javascriptRef, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    view.animate().alpha(1).setDuration(300);
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens in an outside app through ACTION_VIEW, and returning true keeps the
            // WebView on the help page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            context.startActivity(intent);

            return true;
        }
    }
}
