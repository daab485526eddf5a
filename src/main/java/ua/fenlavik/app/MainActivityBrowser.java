/*
 * Main screen: a WebView showing the site, with a one-time city picker, a context menu, and a
 * button bar hidden by swiping. onCreate takes the start address from the "url" extra when
 * isSiteUrl accepts it; otherwise it uses the last in-domain page recorded by
 * SimpleWebViewClientImpl, and failing that def_url. If no city is saved, a delayed runnable shows
 * the picker. Choosing a city through a radio button or the autocomplete field stores a code via
 * saveCity and posts it to post_url through AsyncRequest, together with the version, device id and
 * token. The static city and questionWas fields outlive the activity.
 */
package ua.fenlavik.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class MainActivityBrowser extends AppCompatActivity implements JavascriptInterface {

    private static final String TAG = "MainActyvBrws";
    private WebView webView;
    private SimpleWebViewClientImpl webViewClient;
    private ConstraintLayout main;
    private ConstraintLayout cl;
    private ConstraintLayout ButtonsLayout;
    private RelativeLayout rl;
    private RadioGroup radioGroup;
    /**
     * Preferences key under which the chosen city code is stored; MYFirebaseMessagingService reads
     * the same key to filter messages.
     */
    static final String SAVED_TEXT = "nameCity";
    /**
     * Y coordinate of the last touch-down, shared with the touch listener; 0 means no gesture is
     * being tracked.
     */
    private static float positionY;
    /**
     * Set to 1 once the picker has been shown; because it is static, later instances in the same
     * process do not ask again.
     */
    private static int questionWas = 0;
    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * Filled from preferences in onCreate and returned by getCity; saveCity writes only to
     * preferences, so this copy is not updated when a city is picked.
     */
    private static String city = "";
    private String arrCities[];


    public static final int IDM_COPY_LINK = 102;
    public static final int IDM_SHARE = 103;

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_browser);
        webView = findViewById(R.id.webView);
        main = findViewById(R.id.main);
        ButtonsLayout = findViewById(R.id.buttons);

        // The context menu is attached to the whole layout, and onContextItemSelected uses the
        // WebView hit test to find what was pressed.
        registerForContextMenu(main);

        SharedPreferences sPref = getSharedPreferences("vchasSettings", MODE_PRIVATE);
        city = sPref.getString(SAVED_TEXT, "");
        Log.d(TAG, "city check0: " + city);
        // This block only wires up the picker; nothing is shown until the runnable posted below
        // fires.
        if (city.length() == 0 && questionWas == 0) {
            Handler handlerCity = new Handler();

            arrCities = getResources().getStringArray(R.array.arr_cities);
            mAutoCompleteTextView = findViewById(R.id.autoCompleteTextView);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arrCities);
            mAutoCompleteTextView.setAdapter(arrayAdapter);

            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A 2000 ms animation slides the picker 1000 pixels to the left, and the views
                    // are removed from main right after it starts.
                    long startOffset = TimeUnit.SECONDS.toMillis(2);
                    doTranslation(cl, 0, -1000, 0, 0, startOffset);
                    main.removeView(cl);
                    main.removeView(rl);
                    String text = adapterView.getItemAtPosition(i).toString();
                    String code = "";
                    // Finds the picked text in arrCities and builds a code from its position, e.g.
                    // the third entry gives "m2". With duplicate entries the last index wins; when
                    // nothing matches, code stays empty and nothing is saved or sent.
                    for (int x = 0; x < arrCities.length; x++) {
                        if (text == arrCities[x]) {
                            code = "m" + Integer.toString(x);
                        }
                    }
                    Log.d(TAG, "city check: " + code);
                    if (code.length() > 0) {
                        saveCity(code);
                        String token = getString(R.string.token);
                        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        // Form body of four fields joined with "&": city code, app version, device
                        // ANDROID_ID and the token resource.
                        String postData = "city=" + code + "&version=" + BuildConfig.VERSION_NAME + "&id=" + android_id + "&token=" + token;

                        new AsyncRequest().execute(postData);
                    }
                }
            };

            mAutoCompleteTextView.setOnItemClickListener(itemClickListener);
            mAutoCompleteTextView.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // Once the field is focused, the five preset radio buttons are
                                // removed so that only the autocomplete choice remains. The field
                                // is then cleared with filtering enabled.
                                mAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, R.drawable.btn_radio_on_mtrl, 0);

                                RadioGroup radio = findViewById(R.id.radioGroup);
                                RadioButton kiev = findViewById(R.id.kiev);
                                RadioButton kharkov = findViewById(R.id.kharkov);
                                RadioButton dnepr = findViewById(R.id.dnepr);
                                RadioButton odessa = findViewById(R.id.odessa);
                                RadioButton lviv = findViewById(R.id.lviv);
                                radio.removeView(kiev);
                                radio.removeView(kharkov);
                                radio.removeView(dnepr);
                                radio.removeView(odessa);
                                radio.removeView(lviv);
                                mAutoCompleteTextView.setText("", true);
                            }
                        }
                    });

            // Fires 10000 ms after onCreate, so the picker appears only if the user stays about
            // ten seconds.
            handlerCity.postDelayed(new Runnable() {
                @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    // Checked again when the timer fires: a city saved in the meantime, a picker
                    // already shown by another instance, or a destroyed activity each cancel the
                    // prompt.
                    if (city.length() != 0 || questionWas != 0 || isDestroyed()) return;
                    // Set before anything is shown, so a second instance's timer returns at the
                    // check above.
                    questionWas = 1;
                    rl = findViewById(R.id.cityGet);
                    cl = findViewById(R.id.constraintCity);

                    rl.setVisibility(View.VISIBLE);
                    cl.setVisibility(View.VISIBLE);

                    radioGroup = findViewById(R.id.radioGroup);
                    // Cleared before the listener is attached, so this reset cannot trigger a
                    // save.
                    radioGroup.clearCheck();

                    long startOffset = TimeUnit.SECONDS.toMillis(2);
                    // Slides the picker in from 1000 pixels to the left over two seconds.
                    doTranslation(cl, -1000, 0, 0, 0, startOffset);

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup r, int id) {
                            long startOffset = TimeUnit.SECONDS.toMillis(2);
                            doTranslation(cl, 0, -1000, 0, 0, startOffset);
                            main.removeView(cl);
                            main.removeView(rl);
                            // Each button's tag holds its city code. The id -1 from a cleared
                            // group finds no button, so nothing is saved or posted.
                            RadioButton radioButton = r.findViewById(id);
                            Log.d(TAG, "city check: " + (radioButton != null ? radioButton.getTag().toString() : ""));
                            if (radioButton != null) {
                                saveCity(radioButton.getTag().toString());
                                String token = getString(R.string.token);
                                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                String postData = "city=" + radioButton.getTag().toString() + "&version=" + BuildConfig.VERSION_NAME + "&id=" + android_id + "&token=" + token;

                                new AsyncRequest().execute(postData);
                            }
                        }
                    });
                }
            }, 10000);


        }
        Intent intent = getIntent();
        String link = intent.getStringExtra("url");
        Log.d(TAG, "check url: " + link);
        // Links outside the site's domain are discarded, so a notification or launch URI cannot
        // open another site in this WebView.
        if (link != null && !isSiteUrl(link))
            link = null;
        String urlStart;
        if (link == null)
            if (SimpleWebViewClientImpl.getLink().length() == 0) {
                urlStart = getString(R.string.def_url);
            } else {
                urlStart = SimpleWebViewClientImpl.getLink();
            }
        else
            urlStart = link;
        Log.d(TAG, "check url: " + urlStart);

        webViewClient = new SimpleWebViewClientImpl(MainActivityBrowser.this);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as the object HTMLOUT; page scripts can call only
        // methods marked @JavascriptInterface, here processHTML.
        webView.addJavascriptInterface(this, "HTMLOUT");
        // The touch listener returns false, so the WebView still scrolls normally while the
        // listener toggles the buttons.
        webView.setOnTouchListener(touchListenerButton);
        webView.loadUrl(urlStart);
    }


    /**
     * Returns the city loaded in the latest onCreate, or an empty string if none was saved.
     */
    public static String getCity() {
        return city;
    }

    private boolean isSiteUrl(String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
            return false;
        String domain = getString(R.string.domain);
        String domainHost = Uri.parse(domain).getHost();
        if (domainHost == null)
            domainHost = domain;
        host = host.toLowerCase();
        domainHost = domainHost.toLowerCase();
        return host.equals(domainHost) || host.endsWith("." + domainHost);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, IDM_COPY_LINK, 0, getString(R.string.copy_link));
        menu.add(0, IDM_SHARE, 0, getString(R.string.share));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(TAG, item.toString());
        switch (item.getItemId()) {
            case IDM_COPY_LINK:
                // The hit test's extra is the target under the long press, such as a link URL, and
                // may be null; copyToClipboard then falls back to def_url.
                copyToClipboard(webView.getHitTestResult().getExtra());
                break;
            case IDM_SHARE:
                shareLink(webView.getHitTestResult().getExtra());
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A null or empty value is replaced by def_url so there is always something to copy; a
     * centered toast confirms it.
     */
    protected void copyToClipboard(String data) {
        if (data == null || data.length() == 0) {
            data = getString(R.string.def_url);
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); //定义剪贴板

        ClipData clip = ClipData.newPlainText("", data);
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_copy), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Offsets are in pixels relative to the view's laid-out position; setFillAfter keeps the view
     * at its end offset once the animation finishes.
     */
    protected void doTranslation(View v, int oldX, int newX, int oldY, int newY, long delta) {
        TranslateAnimation translationAnimation = new TranslateAnimation(oldX, newX, oldY, newY);
        translationAnimation.setDuration(delta);
        translationAnimation.setFillAfter(true);
        v.startAnimation(translationAnimation);
    }

    /**
     * apply writes asynchronously. The stored value is a city code, either "m" plus an index or a
     * radio button's tag.
     */
    protected void saveCity(String city) {
        Log.d(TAG, "city check2: " + city);
        SharedPreferences sPref = getSharedPreferences("vchasSettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(SAVED_TEXT, city);
        ed.apply();
    }

    /**
     * Runs the POST off the main thread. doInBackground uses only the first argument and always
     * returns "ok", so failures show up only in the log.
     */
    class AsyncRequest extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... post_data) {
            postDataToServer(post_data[0]);
            return "ok";
        }

        protected void postDataToServer(String postData) {
            HttpURLConnection conn = null;
            try {
                // Times out after 15 s while connecting or 10 s while waiting for data; any
                // exception, including no network, is caught and logged.
                URL url = new URL(getString(R.string.post_url));
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", ""
                        + Integer.toString(postData.getBytes().length));

                conn.setDoOutput(true);
                conn.setDoInput(true);
                byte[] outputInBytes = postData.getBytes("UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                os.close();
                // Writing through getOutputStream has already opened the connection, so
                // getResponseCode reads the server's reply to the body written above.
                conn.connect();

                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "sended ok");
                } else {
                    Log.e(TAG, "sended error:" + response);
                }
            } catch (Exception e) {
                Log.e(TAG, "sended error:");
                e.printStackTrace();
                Log.e(TAG, "sended error:end");

            } finally {
                // conn is null only if building the URL or opening the connection failed; in every
                // other case the connection is released here.
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Callable from page JavaScript as HTMLOUT.processHTML; it only logs what it receives.
     */
    @JavascriptInterface
    public void processHTML(String html) {
        Log.d("AWESOME_TAG", "form data: " + html);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private View.OnTouchListener touchListenerButton = new View.OnTouchListener() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Swiping up hides the button bar and swiping down shows it. For example, a touch-down
            // at y=500 followed by a move to y=480 hides it, and a move back to 520 shows it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    positionY = 0;
                    break;
                case MotionEvent.ACTION_DOWN:
                    positionY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (positionY != 0) {
                        if (positionY - event.getY() > 0) {
                            ButtonsLayout.setVisibility(View.INVISIBLE);
                        } else {
                            ButtonsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Opens the system chooser with a plain-text share of the link, or of def_url when none is
     * given.
     */
    protected void shareLink(String data) {
        if (data == null || data.length() == 0) {
            data = getString(R.string.def_url);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    public void onSubmitCopy(View view) {
        copyToClipboard(webView.getUrl());
    }

    public void onSubmitShare(View view) {
        shareLink(webView.getUrl());
    }

    /**
     * Reloads by loading the current URL again.
     */
    public void onSubmitReload(View view) {
        webView.loadUrl(webView.getUrl());
    }

    /**
     * Dismisses the picker without saving a city; questionWas stays 1, so the picker is not
     * offered again in this process.
     */
    public void onSubmit(View view) {
        long startOffset = TimeUnit.SECONDS.toMillis(2);
        doTranslation(cl, 0, -1000, 0, 0, startOffset);
        main.removeView(cl);
        main.removeView(rl);
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }

}
