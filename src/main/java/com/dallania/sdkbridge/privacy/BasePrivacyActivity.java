/*
 * Gates entry to the game screen behind a privacy-policy consent dialog. check() reads a stored
 * consent flag. With consent, it refreshes the dialog texts in the background and opens
 * BasePlayerActivity at once. Without consent, it fetches a group file and then a per-channel
 * config, and shows the consent dialog built from them; a failed fetch shows a no-network retry
 * dialog instead. Parsed texts go into static DialogInfo fields and privacyJson, which
 * setSpannedString turns into tappable links to WebViewActivity. Agreeing stores the flag and
 * enters the game, declining ends the process, and a changed policy version clears stored consent.
 */
package com.dallania.sdkbridge.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.R;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.privacy.https_task.RequestPrivacyInfo;
import com.dallania.sdkbridge.util.LogUtil;
import com.dallania.sdkbridge.util.NetStateUtil;
import com.dallania.sdkbridge.util.SPUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePrivacyActivity extends Activity {
    private String TAG = "privacy";
    private String SP_PRIVACY = "sp_privacy";
    private String CURRENT_VERSION = "current_version";
    /**
     * Filled by parseGroup from the group file's "configUrl"; it is the address of the second
     * request in getPrivacyData.
     */
    String configUrl;
    /**
     * The "assets" array from the parsed config, set only by a successful parseConfig;
     * setSpannedString and getPrivacyJsonInfo both call length() on it, so a config must be parsed
     * before either runs.
     */
    JSONArray privacyJson;
    /**
     * Assigned in onCreate, so it holds the running screen once one exists.
     */
    private static BasePrivacyActivity mInstance;
    private static boolean isCheckPrivacy = false;
    /**
     * True once a config parse succeeded; showPrivacy uses it to choose between building the
     * dialog and falling back to the bundled config.
     */
    private boolean hasData;
    /**
     * Default group file address, replaced in getPrivacyData by a non-empty "privacyUrl"
     * parameter.
     */
    String groupUrl = "https://pages.example/SDKProtocolGroup/config.json";
    String channelName;
    String urlParam = "";
    /**
     * Key looked up in the group file's "group" object to pick the channel name.
     */
    String channelId = "chilly";

    /**
     * Returns the screen stored by onCreate, or creates an instance if none has been stored yet.
     */
    public synchronized static BasePrivacyActivity getInstance() {
        if (null == mInstance) {
            mInstance = new BasePrivacyActivity();
        }
        return mInstance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the title and fullscreen
        // setup runs before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideActionStatusBar();
        hideBottomStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);
        mInstance = this;
        // Decides between entering the game directly and showing the consent flow.
        check();
    }

    public void check() {
        // A missing stored value defaults to false, so a first launch is treated as not yet
        // consented.
        isCheckPrivacy = (boolean) SPUtil.get(BasePrivacyActivity.this, SP_PRIVACY, false);
        if (isCheckPrivacy) {
            getPrivacyData(false);//发送请求，后台自行更新数据无需等请求返回
            enterActivity();//no dialog ,enter activity
        } else {
            // A network type of 0 leads to the retry dialog, so no request is sent.
            if (NetStateUtil.checkNetworkType(BasePrivacyActivity.this) == 0) {
                showNoNetWorkDialog(this);
            } else {
                getPrivacyData(true);//request for privacy Task
            }
        }
    }

    /**
     * Reuses the consent dialog layout with fixed notice texts. Exit ends the process. Retry
     * reruns check(), which rereads consent and network state, so retrying while still offline
     * opens a fresh copy of this dialog.
     */
    public void showNoNetWorkDialog(Context context) {
        PrivacyDialog dialog = new PrivacyDialog(context);
        TextView tv_note = dialog.findViewById(R.id.tv_note);
        TextView tv_privacy_tips = dialog.findViewById(R.id.tv_privacy_tips);
        tv_privacy_tips.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView btnExit = dialog.findViewById(R.id.btn_exit);
        TextView rightButton = dialog.findViewById(R.id.btn_enter);
        tv_note.setText("注意");
        btnExit.setText("退出");
        rightButton.setText("重试");
        tv_privacy_tips.setText("网络异常,请确认网络连接后重试，或者联系QQ客服：800000000");
        dialog.show();
        // Sizes the dialog window to its content and centers it after it is shown.
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
                System.exit(0);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                check();
            }
        });
    }

    /**
     * 有数据时弹出隐私政策对话框，否则先加载本地默认数据
     */
    public void showPrivacy(Context context) {
        LogUtil.Log(TAG, "showPrivacy");
        // A one-element array lets the anonymous click listener change it between clicks, because
        // Java locals captured by anonymous classes must be effectively final. The first revoke
        // tap shows a warning; the second tap ends the app.
        boolean[] canExit = {false};//自行否定结束程序
        if (hasData) {
            LogUtil.Log(TAG, "showPrivacy hasData");
            PrivacyDialog dialog = new PrivacyDialog(context);
            TextView tv_note = dialog.findViewById(R.id.tv_note);
            TextView tv_privacy_tips = dialog.findViewById(R.id.tv_privacy_tips);
            tv_privacy_tips.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView btnExit = dialog.findViewById(R.id.btn_exit);
            TextView rightButton = dialog.findViewById(R.id.btn_enter);
            tv_note.setText(DialogInfo.dialogTitle);
            btnExit.setText(DialogInfo.exitButton);
            rightButton.setText(DialogInfo.agreeButton);
            // With consent already stored, the left button only closes the dialog and the right
            // button starts revoking, so both get other labels and colors.
            if ((boolean) SPUtil.get(context, SP_PRIVACY, false)) {
                btnExit.setText(DialogInfo.cancelButton);
                btnExit.setTextColor(getResources().getColor(R.color.colorOrange));
                rightButton.setText(DialogInfo.disagreeButton);
                rightButton.setTextColor(getResources().getColor(R.color.colorGray));
            }

            dialog.show();
            // Appending a newline keeps the text non-empty, so setSpannedString's null branch is
            // not reached from here.
            SpannableString spannedTips = setSpannedString(context, DialogInfo.dialogDesc + "\n");
            tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);//背景点击事件修改
            // Replaces the scrolling method set above, because the ClickableSpans only get taps
            // through LinkMovementMethod, which still scrolls.
            tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
            tv_privacy_tips.setText(spannedTips);
            dialog.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consented users only close the dialog here; otherwise declining clears the
                    // flag and ends the process.
                    if ((boolean) SPUtil.get(BasePrivacyActivity.this, SP_PRIVACY, false)) {
                        dialog.dismiss();
                    } else {//exit
                        dialog.dismiss();
                        SPUtil.put(BasePrivacyActivity.this, SP_PRIVACY, false);
                        finish();
                        System.exit(0);
                        Process.killProcess(Process.myPid());
                    }
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Revoking takes two taps: the first swaps in the warning text, and the second
                    // clears consent and exits.
                    if ((boolean) SPUtil.get(BasePrivacyActivity.this, SP_PRIVACY, false)) {
                        if (!canExit[0]) {
                            //自行否定是否-->true
                            tv_note.setText("警告");
                            tv_note.setTextColor(getResources().getColor(R.color.colorRed));
                            tv_privacy_tips.setText("如您撤销同意《隐私政策》，将自动退出本游戏，待您再次同意《隐私政策》前，我们将不再收集、处理您的个人信息，是否确认执行撤回操作？");
                            rightButton.setText("撤销并退出");
                            canExit[0] = true;
                        } else {//true
                            dialog.dismiss();
                            SPUtil.put(BasePrivacyActivity.this, SP_PRIVACY, false);
                            finish();
                            System.exit(0);
                            Process.killProcess(Process.myPid());
                        }
                    } else {//false->true save
                        // First agreement: store consent before entering, so the next check()
                        // skips the dialog.
                        dialog.dismiss();
                        SPUtil.put(BasePrivacyActivity.this, SP_PRIVACY, true);
                        enterActivity();
                    }
                }
            });

        } else {
            LogUtil.Log(TAG, "showPrivacy hasNotData");
            // Loads the bundled config and calls showPrivacy again with it.
            setDefaultData(context);
        }
    }

    /**
     * Starts the game screen and finishes this one, so Back does not return to the consent screen.
     */
    public void enterActivity() {
        // Once finishing, this screen has entered the game already and starts it no second time.
        if (isFinishing()) return;
        Intent intent = new Intent(this, BasePlayerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This is a two-step fetch: the group file gives configUrl and the channel mapping, and then
     * the config gives the dialog texts. With isFirstEnter, any failure shows the retry dialog.
     * Without it, check() has entered the game already and no dialog shows.
     */
    public void getPrivacyData(boolean isFirstEnter) {
        // Reread on every call; an empty parameter keeps the current groupUrl.
        urlParam = SdkConfig.getInstance().preReadParam("privacyUrl", this);
        LogUtil.Log(TAG, "http quest");
        if (!TextUtils.isEmpty(urlParam)) {
            groupUrl = urlParam;
        }
        // First request, for the group file. An empty response counts as failure, and so does any
        // later empty step.
        new RequestPrivacyInfo() {
            @Override
            protected void onPostExecute(String groupJson) {
                // parse the group id
                LogUtil.Log(TAG, "group response, json = " + groupJson);
                if (!TextUtils.isEmpty(groupJson)) {
                    // On a JSON error parseGroup sets nothing, so the configUrl test below decides
                    // whether the second request is made.
                    parseGroup(groupJson);
                    if (!TextUtils.isEmpty(configUrl)) {
                        new RequestPrivacyInfo() {
                            @Override
                            protected void onPostExecute(String configJson) {
                                LogUtil.Log(TAG, "config response, json=" + configJson);
                                if (!TextUtils.isEmpty(configJson)) {
                                    // Success fills DialogInfo. On first entry the dialog appears
                                    // now; in the background refresh the new texts are only stored
                                    // for later use.
                                    if (parseConfig(configJson)) {
                                        hasData = true;
                                        if (isFirstEnter) {
                                            showPrivacy(BasePrivacyActivity.this);
                                        }
                                    } else {
                                        // On first entry a bad config shows the retry dialog.
                                        // Otherwise enterActivity is called, which returns at once
                                        // if check() has already finished this screen.
                                        if (isFirstEnter) {
                                            showNoNetWorkDialog(BasePrivacyActivity.this);
                                        } else {
                                            LogUtil.Log(TAG, "parseConfig Failed");
                                            hasData = false;
                                            enterActivity();
                                        }
                                    }
                                } else {
                                    if (isFirstEnter) {
                                        showNoNetWorkDialog(BasePrivacyActivity.this);
                                    } else {
                                        LogUtil.Log(TAG, "configJson not found");
                                        hasData = false;
                                        enterActivity();
                                    }
                                }
                            }
                        }.startRequestPrivacyTask(BasePrivacyActivity.this, configUrl);
                    } else {
                        if (isFirstEnter) {
                            showNoNetWorkDialog(BasePrivacyActivity.this);
                        } else {
                            LogUtil.Log(TAG, "configUrl not found");
                            hasData = false;
                            enterActivity();
                        }
                    }
                } else {
                    if (isFirstEnter) {
                        showNoNetWorkDialog(BasePrivacyActivity.this);
                    } else {
                        LogUtil.Log(TAG, "groupJson not found");
                        hasData = false;
                        enterActivity();
                    }
                }
            }
        }.startRequestPrivacyTask(BasePrivacyActivity.this, groupUrl);
    }

    /**
     * Expects {"configUrl": ..., "group": {channelId: channelName}}. For example, a group of
     * {"chilly":"main"} with channelId "chilly" gives channelName "main". A JSON error is
     * swallowed, leaving fields as they were.
     */
    private void parseGroup(String json) {
        LogUtil.Log(TAG, "parseGroup = " + json);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            configUrl = jsonObject.getString("configUrl");
            JSONObject group = jsonObject.getJSONObject("group");
            if (group.has(getChannelId())) channelName = group.getString(getChannelId());
            // A missing or empty mapping falls back to the "chilly" channel.
            if (TextUtils.isEmpty(channelName)) channelName = "chilly";
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the object under channelName and requires "assets", "title", "text" and four button
     * strings. A missing key returns false, but fields assigned before that key keep their new
     * values.
     */
    private boolean parseConfig(String json) {
        LogUtil.Log(TAG, "parseConfig = " + json);
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONObject jsonObject = new JSONObject(json).getJSONObject(channelName);
            // Runs before the other fields are read, so a version change clears consent even if
            // the rest of the parse fails.
            if (jsonObject.has("version")) compareVersion(jsonObject.getString("version"));
            DialogInfo.privacyJson = jsonObject.getJSONArray("assets");
            privacyJson = DialogInfo.privacyJson;
            DialogInfo.dialogTitle = jsonObject.getString("title");
            DialogInfo.dialogDesc = jsonObject.getString("text");
            DialogInfo.exitButton = jsonObject.getString("exitButton");
            DialogInfo.cancelButton = jsonObject.getString("cancelButton");
            DialogInfo.agreeButton = jsonObject.getString("agreeButton");
            DialogInfo.disagreeButton = jsonObject.getString("disagreeButton");
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * A stored "0" means no version is saved yet. For example, stored "0" and config "3" stores
     * "3" and leaves consent alone. Stored "3" and config "4" clears consent and stores "4", so
     * the next check() shows the dialog again.
     */
    void compareVersion(String version) {
        if (SPUtil.get(BasePrivacyActivity.this, CURRENT_VERSION, "0").equals("0")) {
            SPUtil.put(BasePrivacyActivity.this, CURRENT_VERSION, version);//首次进入进行赋值
        } else if (!SPUtil.get(BasePrivacyActivity.this, CURRENT_VERSION, "0").equals(version) && version != null) {
            //新值与本地储存不一致，断定协议修改，需重新弹窗
            SPUtil.put(BasePrivacyActivity.this, SP_PRIVACY, false);
            SPUtil.put(BasePrivacyActivity.this, CURRENT_VERSION, version);
        }
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Each asset entry holds "key", a field named by that key's value with the display name, and
     * "url". The first occurrence of the name in the text becomes blue, 16dp and tappable. An
     * entry whose name is not in the text gives indexOf -1; setSpan then throws, the throw is
     * caught, and that entry is skipped.
     */
    private SpannableString setSpannedString(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < privacyJson.length(); i++) {
            String key = "";
            String name = "";
            String url = "";
            try {
                // The display name is stored under the field whose name is the key's value, e.g.
                // {"key":"k","k":"Name","url":"..."}.
                key = privacyJson.getJSONObject(i).getString("key");
                name = privacyJson.getJSONObject(i).getString(key);
                url = privacyJson.getJSONObject(i).getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                int indexStart = text.indexOf(name);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), indexStart, indexStart + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // The true flag makes the size 16 density-independent pixels rather than raw
                // pixels.
                spannableString.setSpan(new AbsoluteSizeSpan(16, true), indexStart, indexStart + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                String finalName = name;
                String finalUrl = url;
                String finalKey = key;
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BasePrivacyActivity.this, WebViewActivity.class);
                        intent.putExtra("name", finalName);
                        intent.putExtra("url", finalUrl);
                        intent.putExtra("key", finalKey);
                        // An empty url shows a toast instead of opening the web page.
                        if (TextUtils.isEmpty(finalUrl)) {
                            Toast.makeText(context, "网络异常，请切换网络重试", Toast.LENGTH_SHORT).show();
                        } else {
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {//去掉下划线
                        ds.setUnderlineText(false);
                    }
                }, indexStart, indexStart + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }
        }

        return spannableString;
    }

    //读取本地json
    public static String readLocalJson(Context context, String jsonSrc) {
        StringBuilder jsonString = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().getAssets().open(jsonSrc);
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                jsonString.append(line);
            }
            br.close();
            isr.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonString.toString();
    }

    public void setDefaultData(Context context) {
        LogUtil.Log(TAG, "setDefaultData");
        // The bundled file has no group mapping, so the default channel name is forced before
        // parsing.
        channelName = "chilly";
        hasData = parseConfig(readLocalJson(context, "privacyConfig.json"));
        showPrivacy(context);
    }

    private void hideActionStatusBar() {                //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flag hides the status bar; the action bar is hidden separately when the
        // theme provides one.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null)
            getActionBar().hide();
    }

    //隐藏虚拟按键，并且全屏
    protected void hideBottomStatusBar() {
        // API levels 12 to 18 can only hide the navigation bar. From 19, fullscreen plus
        // immersive-sticky lets a swipe show the bars briefly before they hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Returns the JSON text of the asset entry whose "key" equals value. With duplicate keys the
     * last match wins, and no match returns an empty string. An entry without "key" throws
     * JSONException.
     */
    public String getPrivacyJsonInfo(String value) throws JSONException {
        String info = "";
        for (int i = 0; i < privacyJson.length(); i++) {
            if (privacyJson.getJSONObject(i).getString("key").equals(value)) {
                info = privacyJson.getJSONObject(i).toString();
            }
        }
        return info;
    }

}
