/*
 * Shows a full-screen WebView page opened from a Unity game and reports back through
 * UnitySendMessage. onCreate reads the URL, layout, reload scene, game name and orientation from
 * the intent extras, then setupWebView styles and loads the page. Pages talk back either through
 * the NwJavascriptBridge object or by navigating to npsusl URLs, which PageViewClient intercepts;
 * both can change reloadScene. Every exit path sends reloadScene to Unity's OnResult and finishes.
 * pageUrl, updated on each page start, decides whether a page shares the opening URL's origin and
 * may steer the game.
 */
package com.tortara.games.NwAndroidPlugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NwWebViewActivity extends Activity {

    ProgressBar progressBar;
    ProgressBar indicatorView;
    WebView webView;
    /**
     * Address the activity was opened with; isGamePage compares the current page against it.
     */
    String url;
    // 지금 보이는 페이지의 주소, 페이지가 시작될 때마다 바뀜
    String pageUrl;
    String layout = "";
    /**
     * Value sent to Unity's OnResult on close. It starts as the RELOAD extra and is replaced by a
     * ChangeScene message or a reload query from a game page.
     */
    String reloadScene = "";
    String orientation = "";
    String gameName = "";

    ImageButton exitButton;

    TextView titleView;

    /*
    * 델리게이트용 문자열 상수
    *
    * */
    private static final String UNITY_GAME_OBJECT_PLUGIN = "AndroidManager";
    private static final String UNITY_FUNC_RESULT = "OnResult";
    private static final String UNITY_FUNC_MESSAGE = "NwJavascriptBridgeOnMessage";

    void setupWebView()
    {
        // The theme is set before setContentView so it applies to the inflated layout.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setContentView(R.layout.nwwebview_event);
        webView = findViewById(R.id.nwWebView_webView);
        progressBar = findViewById(R.id.nwWebView_progressBar);
        indicatorView = findViewById(R.id.nwWebView_indicatorView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // 웹페이지 캐쉬 사용하지 않도록 처리함
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The game-name prefix picks the page background and the tint for layer 2 of the progress
        // drawable. This assumes the layout's progress drawable is a LayerDrawable with at least
        // three layers. Any other name gets a separate default pair.
        if(gameName.startsWith("Poker")) {
            webView.setBackgroundColor(Color.parseColor("#1F253D"));
            Drawable full = ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
            full.setColorFilter(Color.parseColor("#1F253D"), PorterDuff.Mode.SRC_IN);
        } else if(gameName.startsWith("Matgo")) {
            webView.setBackgroundColor(Color.parseColor("#222430"));
            Drawable full = ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
            full.setColorFilter(Color.parseColor("#222430"), PorterDuff.Mode.SRC_IN);
        } else if(gameName.startsWith("Sudda")) {
            webView.setBackgroundColor(Color.parseColor("#302011"));
            Drawable full = ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
            full.setColorFilter(Color.parseColor("#302011"), PorterDuff.Mode.SRC_IN);
        } else {
            webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            Drawable full = ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
            full.setColorFilter(Color.parseColor("#33B5E5"), PorterDuff.Mode.SRC_IN);
        }

        // js측과 NwJavascriptBridge 클래스 연결함
        webView.addJavascriptInterface(new NwJavascriptBridge(), "NwJavascriptBridge");

        // 웹뷰 오버스크롤 효과 사용하지 않도록 처리
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);


        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageViewClient());

        webView.requestFocus(View.FOCUS_DOWN);
        // pageUrl is primed before loading so isGamePage has a value even before the first
        // onPageStarted.
        pageUrl = url;
        webView.loadUrl(url);

        exitButton = findViewById(R.id.nwWebView_buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWebViewClose();
            }
        });

        titleView = findViewById(R.id.nwWebView_txt_title);
        // kGuide and kEvent pick fixed titles, and kNoTopView hides the whole top bar. A null or
        // empty layout falls back to the event title, and any other value is shown as the title
        // text itself.
        if("kGuide".equals(layout)) {
            titleView.setText(this.getString(R.string.title_guide));
        } else if("kEvent".equals(layout)) {
            titleView.setText(this.getString(R.string.title_event));
        } else if("kNoTopView".equals(layout)) {
            findViewById(R.id.nwWebView_topView).setVisibility(View.GONE);
        } else if(layout == null || layout.isEmpty()){
            titleView.setText(this.getString(R.string.title_event));
        } else {
            titleView.setText(layout);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be read before setupWebView, which uses url, layout and gameName.
        url = this.getIntent().getExtras().getString("URL");

        layout = this.getIntent().getExtras().getString("LAYOUT");
        reloadScene = this.getIntent().getExtras().getString("RELOAD");
        gameName = this.getIntent().getExtras().getString("GAMENAME");

        // 웹 디버깅은 디버그 빌드에서만 허용함
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        orientation = this.getIntent().getExtras().getString("ORIENTATION");
        // P or p forces portrait; every close path later switches to landscape rather than
        // restoring an earlier orientation.
        if(orientation != null && orientation.toLowerCase().equals("p")) {
            // Portrait 확인
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history. Only when there is none does it report reloadScene
        // to Unity and finish, as onWebViewClose does, but on the current thread.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(orientation != null && orientation.toLowerCase().equals("p")) {
                // Portrait일 경우 Landscape로 전환
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_PLUGIN, UNITY_FUNC_RESULT, reloadScene);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exposed to page scripts under the name NwJavascriptBridge. WebView calls its methods on a
     * background thread, so the Unity call and the close are posted to the UI thread.
     */
    public class NwJavascriptBridge {
        @JavascriptInterface
        public void OnMessage(final String message, boolean needClose) {
            // 게임의 페이지가 아니면 무시함
            if(!isGamePage()) {
                return;
            }
            //Unity 메시지 전달
            try
            {
                // Invalid JSON is only logged, and the raw message is still forwarded. For
                // example, {"ChangeScene":"Lobby"} sets reloadScene to Lobby before forwarding.
                JSONObject tempObj = new JSONObject(message);

                if(tempObj.has("ChangeScene"))
                {
                    reloadScene = tempObj.getString("ChangeScene");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_PLUGIN, UNITY_FUNC_MESSAGE, message);
                }
            });

            // The forward and the close are posted from this thread in that order, so Unity
            // receives the message before OnResult.
            if(needClose) {
                onWebViewClose();
            }
        }
    }
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and drives the bar directly.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
    private class PageViewClient extends WebViewClient {

        /**
         * 리다이렉트 처리용 오버라이드 구현 함수
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // 다음 페이지 로드하기전에 로딩 중지함
            view.stopLoading ();


            // Every branch returns true, so WebView never loads a URL by itself; ordinary
            // addresses are loaded through view.loadUrl, which also triggers onPageStarted.
            // Exceptions in the npsusl and intent branches fall through to the final return true.
            if(url.contains("npsusl")) {
                try {
                    Uri incomingUri = Uri.parse(url);

                    // A URL that contains npsusl only elsewhere, or one with an unknown host, is
                    // swallowed.
                    if( incomingUri.getScheme().equals("npsusl")) {
                        if(incomingUri.getHost().equals("onWebViewClose")) {

                            // The reload value is honoured only when the current page passes
                            // isGamePage; the close happens either way.
                            String reloadValue = incomingUri.getQueryParameter("reload");
                            if(reloadValue != null && !reloadValue.isEmpty() && isGamePage()) {
                                reloadScene = incomingUri.getQueryParameter("reload");
                            }
                            onWebViewClose();
                            return true;

                        } else if(incomingUri.getHost().equals("onOpenBrowser")) {

                            String query = incomingUri.getQuery(); // url=https://www.naver.com?set=1&set2=2
                            String[] splitStr = query.split("url=");

                            if(splitStr[1] != null && !splitStr[1].isEmpty()) {
                                onOpenBrowser(splitStr[1]);
                            }
                            return true;

                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(url.contains("market://details?id=")) {
                // 앱스토어링크 처리, 스토어 앱이 없으면 무시함
                try {
                    // A missing store app is logged and ignored, and the link is still consumed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true ;

            } else if(url.contains("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Clearing the component and selector reduces the parsed intent to a
                    // browsable, package-level request. If the package has no launch intent, a
                    // store details link for that package opens instead.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        // 앱 미설치일시 구글플레이로 이동
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each finished page the whole cache, disk files included, is cleared, working
            // together with LOAD_NO_CACHE.
            super.onPageFinished(view, url);

            // page 로딩이 끝나면 loading화면 visible gone 처리함
            view.clearCache(true);

            progressBar.setVisibility(View.GONE);
            indicatorView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Tracked on every start, including redirects and history moves, so isGamePage judges
            // the page now loading.
            pageUrl = url;

            // page 로딩이 시작되면 loading화면 visible로 바꿈
            progressBar.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.VISIBLE);
        }

        /**
         * 페이지 진입에러시 수행, progressBar는 visible gone 처리함
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            // page 로딩이 되지 않으면 loading화면을 gone처리함.
            Log.d("Unity", "NwAndroidPlugin. onReceivedError. " + errorCode + " " + description + " "+ failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
            indicatorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    public void onOpenBrowser(final String url) {
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The page opens only in the browser package named here; if that package has no
                // launch intent, a long toast is shown and nothing opens.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.chrome");
                if (launchIntent != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage("com.android.chrome");
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(),"크롬 브라우저에서만 이벤트 참여가 가능합니다.\n크롬 앱을 설치하고 사용 설정을 확인해 주세요",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // 게임이 연 주소와 scheme, host, port가 같은 페이지만 게임의 페이지로 봄
    boolean isGamePage() {
        Uri game = Uri.parse(url);
        Uri page = Uri.parse(pageUrl);
        return TextUtils.equals(game.getScheme(), page.getScheme()) && TextUtils.equals(game.getAuthority(), page.getAuthority());
    }

    public void onWebViewClose() {
        // Posted to the UI thread so it can also be called from the JavaScript bridge thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(orientation != null && orientation.toLowerCase().equals("p")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_PLUGIN, UNITY_FUNC_RESULT, reloadScene);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // 포커스를 다시 얻으면 시스템 UI를 다시 숨김 처리함
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }

    }
}
