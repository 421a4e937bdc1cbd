/*
 * Exercises the privacy gate activity end to end under Robolectric against an in-process HTTP
 * server on a free local port. Before each test the server serves a group file whose configUrl
 * points at a config file for official, and tests replace or remove those files through the shared
 * map. Each test launches through PrivacyLauncher, which idles the main looper until a dialog
 * shows or an activity starts, then checks the latest dialog's texts and link spans, the consent
 * flag and version stored through SPUtil, and the next started activity.
 */
package com.dallania.sdkbridge.privacy;

import static com.dallania.sdkbridge.privacy.PrivacyLauncher.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.R;
import com.dallania.sdkbridge.util.SPUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric simulates Android, so dialogs, toasts, started intents and the looper are inspected
 * through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePrivacyActivityTest {
    /**
     * Prompt text served in every config; each of its two bracketed names equals an asset's
     * display value, so link can find styled spans on it.
     */
    private static final String TEXT = "请阅读《用户协议》和《隐私政策》";
    /**
     * Request path to response body; concurrent because the server thread reads it while the test
     * thread writes it.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Scheme, host and port of the running server without a trailing slash; set in startHost
     * before any file body is built.
     */
    private String base;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with no body, which the request task turns into an empty
            // result.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A length of -1 tells HttpServer no body follows; 0 would mean chunked encoding
            // instead.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Read after start, once the system has chosen the port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The group object maps chilly to official, the key config uses below, and %s becomes base
        // so configUrl points at this server.
        files.put("/group.json", json("{'configUrl':'%s/config.json','group':{'chilly':'official'}}"));
        // Default config: official at version 1, which tests overwrite before launching.
        files.put("/config.json", config("official", "1"));
    }

    @After
    public void stopHost() {
        // Delay 0 closes the server at once so the next test can open its own.
        server.stop(0);
    }

    private String json(String singleQuoted) {
        // Single quotes keep the literals readable; after %s is filled, every ' becomes ", so
        // texts must not contain apostrophes or a stray percent sign.
        return String.format(singleQuoted, base).replace('\'', '"');
    }

    /**
     * Builds a config keyed by channel, e.g. config("official", "1") gives
     * {"official":{"version":"1",...}}. Each asset names by key the field holding its display
     * text; the agreement has a page on this server while the policy's url is empty, which drives
     * the toast case.
     */
    private String config(String channel, String version) {
        return json("{'" + channel + "':{'version':'" + version + "','title':'隐私政策','text':'" + TEXT + "',"
                + "'exitButton':'退出','cancelButton':'取消','agreeButton':'同意','disagreeButton':'不同意',"
                + "'assets':[{'key':'u','u':'《用户协议》','url':'%s/u.html'},{'key':'p','p':'《隐私政策》','url':''}]}}");
    }

    /**
     * Returns once a dialog shows or an activity starts, or after ten seconds.
     */
    private BasePrivacyActivity launch() {
        return PrivacyLauncher.launch(base + "/group.json");
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence text(int id) {
        return ((TextView) dialog().findViewById(id)).getText();
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
    }

    /**
     * Defaults to false when consent was never written.
     */
    private boolean consent() {
        return (boolean) SPUtil.get(app, "sp_privacy", false);
    }

    private static ClickableSpan link(String name) {
        Spanned tips = (Spanned) text(R.id.tv_privacy_tips);
        int start = tips.toString().indexOf(name);
        int end = start + name.length();
        // Each style must cover exactly the name's range once, so a missing, duplicated or
        // misaligned span fails here.
        for (Class<?> type : new Class<?>[]{ForegroundColorSpan.class, AbsoluteSizeSpan.class, ClickableSpan.class}) {
            Object[] spans = tips.getSpans(start, end, type);
            assertEquals(name + " " + type.getSimpleName(), 1, spans.length);
            assertEquals(start, tips.getSpanStart(spans[0]));
            assertEquals(end, tips.getSpanEnd(spans[0]));
        }
        return tips.getSpans(start, end, ClickableSpan.class)[0];
    }

    /** Closing the app calls System.exit: a security manager turns it into an exception. */
    private static void assertExits(Runnable action) {
        // Saved so whatever manager was installed before is restored afterwards.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets this manager be installed and the rest of the
            // action run.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing stops System.exit before the JVM ends; the exception unwinds out of the
                // click into the catch below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only when the action returned without trying to exit.
            fail("the app did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Restored in every outcome so later tests are unaffected.
            System.setSecurityManager(previous);
        }
    }

    private static String startedActivity(Activity activity) {
        // Pops the next started intent, so a second call sees only later starts; null means none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsThePromptFromTheFetchedConfig() {
        launch();
        assertTrue(dialog().isShowing());
        assertEquals("隐私政策", text(R.id.tv_note).toString());
        // The tips text is the config text followed by one newline.
        assertEquals(TEXT + "\n", text(R.id.tv_privacy_tips).toString());
        link("《用户协议》");
        link("《隐私政策》");
        assertEquals("退出", text(R.id.btn_exit).toString());
        assertEquals("同意", text(R.id.btn_enter).toString());
    }

    @Test
    public void agreeStoresConsentAndEntersTheGame() {
        // Agreeing stores consent, starts BasePlayerActivity and finishes the gate.
        BasePrivacyActivity activity = launch();
        click(R.id.btn_enter);
        assertTrue(consent());
        assertEquals(BasePlayerActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOnTheFirstPromptStoresNoConsentAndCloses() {
        BasePrivacyActivity activity = launch();
        assertExits(() -> click(R.id.btn_exit));
        // The true default proves consent was stored as false, not merely left unwritten.
        assertFalse((boolean) SPUtil.get(app, "sp_privacy", true));
        assertTrue(activity.isFinishing());
        assertNull(startedActivity(activity));
    }

    @Test
    public void withoutNetworkTheErrorDialogRetriesTheWholeCheck() {
        // Saves the active network, then clears it so NetStateUtil reports no connection.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        launch();
        // The error dialog replaces the prompt, with its own title, network message and an exit
        // button.
        assertEquals("注意", text(R.id.tv_note).toString());
        assertEquals("网络异常,请确认网络连接后重试，或者联系QQ客服：800000000", text(R.id.tv_privacy_tips).toString());
        assertEquals("退出", text(R.id.btn_exit).toString());
        // Restored before the retry so the second check can fetch.
        connectivity.setActiveNetworkInfo(network);
        // The error dialog's enter button reruns the whole check; the fetch is asynchronous, so
        // the test waits for the prompt title.
        click(R.id.btn_enter);
        idleUntil(() -> "隐私政策".contentEquals(text(R.id.tv_note)));
        assertEquals("隐私政策", text(R.id.tv_note).toString());
    }

    @Test
    public void failedFetchesOnFirstLaunchShowTheErrorDialogWhoseExitCloses() {
        String group = files.get("/group.json");
        String config = files.get("/config.json");
        // Each pair is the served group and config, null meaning a 404: no group, a group without
        // configUrl, no config, a config whose title key is renamed, and a config lacking
        // official. Each must end on the error dialog.
        String[][] cases = {
                {null, config},
                {json("{'group':{'chilly':'official'}}"), config},
                {group, null},
                {group, config.replace("\"title\"", "\"name\"")},
                {group, config("other", "1")},
        };
        for (String[] served : cases) {
            files.clear();
            if (served[0] != null) files.put("/group.json", served[0]);
            if (served[1] != null) files.put("/config.json", served[1]);
            launch();
            // The served bodies form the failure message, so a failing case names itself.
            assertEquals(served[0] + served[1], "注意", text(R.id.tv_note).toString());
            // Compared by identity; every dialog but the last is dismissed so the last stays the
            // latest and its exit is tested.
            if (served != cases[cases.length - 1]) dialog().dismiss();
        }
        assertExits(() -> click(R.id.btn_exit));
    }

    @Test
    public void returningUserEntersAtOnceAndANewVersionClearsConsent() {
        // Stored consent and version make the gate start the game at once, without waiting for the
        // fetch.
        SPUtil.put(app, "sp_privacy", true);
        SPUtil.put(app, "current_version", "1");
        // The server now reports version 2.
        files.put("/config.json", config("official", "2"));
        BasePrivacyActivity activity = launch();
        assertEquals(BasePlayerActivity.class.getName(), startedActivity(activity));
        assertNull(dialog());
        // Waits for the background fetch to parse the config.
        idleUntil(() -> activity.privacyJson != null);
        // A newer version is recorded and consent cleared, so the next launch prompts again.
        assertEquals("2", SPUtil.get(app, "current_version", "0"));
        assertFalse(consent());

        SPUtil.put(app, "sp_privacy", true);
        files.clear();
        // With consent set again and nothing served, the game still starts at once.
        BasePrivacyActivity offline = launch();
        assertEquals(BasePlayerActivity.class.getName(), startedActivity(offline));
        // The failed fetch is only logged under the tag privacy.
        idleUntil(() -> ShadowLog.getLogsForTag("privacy").stream().anyMatch(log -> log.msg.equals("groupJson not found")));
        // The game's start was already popped, so null means nothing else was started after the
        // failure.
        assertNull(startedActivity(offline));
    }

    @Test
    public void theFirstVersionIsRecordedAndTheSameVersionKeepsConsent() {
        SPUtil.put(app, "sp_privacy", true);
        // The first pass records version 1 where none was stored, the second sees the same
        // version; consent survives both.
        for (int i = 0; i < 2; i++) {
            BasePrivacyActivity activity = launch();
            idleUntil(() -> activity.privacyJson != null);
            assertEquals("1", SPUtil.get(app, "current_version", "0"));
            assertTrue(consent());
        }
    }

    @Test
    public void aLinkedNameOpensItsPageOrToastsWithoutUrl() {
        BasePrivacyActivity activity = launch();
        TextView tips = dialog().findViewById(R.id.tv_privacy_tips);
        // Clicking the agreement link starts a page whose intent carries the asset's display name
        // and url.
        link("《用户协议》").onClick(tips);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("《用户协议》", intent.getStringExtra("name"));
        // Building WebViewActivity from that intent checks the page loads the asset url and takes
        // the name as its title.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // setContentView makes the WebView the only child of the content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/u.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("《用户协议》", page.getTitle().toString());

        // The policy asset's url is empty, so its link starts nothing and shows a network toast
        // instead.
        link("《隐私政策》").onClick(tips);
        assertNull(startedActivity(activity));
        assertEquals("网络异常，请切换网络重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGameManagesConsentAndRevokesOnTheSecondDisagree() {
        SPUtil.put(app, "sp_privacy", true);
        // With consent stored, the game opens the prompt through the shared instance, which then
        // shows cancel and disagree buttons.
        BasePrivacyActivity activity = launch();
        idleUntil(() -> activity.privacyJson != null);
        BasePlayerActivity game = Robolectric.buildActivity(BasePlayerActivity.class).setup().get();
        BasePrivacyActivity.getInstance().showPrivacy(game);
        assertEquals("隐私政策", text(R.id.tv_note).toString());
        assertEquals("取消", text(R.id.btn_exit).toString());
        assertEquals("不同意", text(R.id.btn_enter).toString());
        // Cancel only closes the dialog; consent stays.
        click(R.id.btn_exit);
        assertFalse(dialog().isShowing());
        assertTrue(consent());

        BasePrivacyActivity.getInstance().showPrivacy(game);
        // The first disagree opens a warning without touching consent; its revoke button clears
        // consent and exits.
        click(R.id.btn_enter);
        assertEquals("警告", text(R.id.tv_note).toString());
        assertEquals("撤销并退出", text(R.id.btn_enter).toString());
        assertTrue(consent());
        assertExits(() -> click(R.id.btn_enter));
        assertFalse(consent());
    }

    @Test
    public void withoutFetchedDataTheBundledTextsAreShown() {
        SPUtil.put(app, "sp_privacy", true);
        // Nothing is served, so no config is parsed.
        files.clear();
        launch();
        BasePlayerActivity game = Robolectric.buildActivity(BasePlayerActivity.class).setup().get();
        BasePrivacyActivity.getInstance().showPrivacy(game);
        // The dialog falls back to bundled texts, which still link the policy name.
        assertEquals("用户协议与隐私政策", text(R.id.tv_note).toString());
        link("《隐私政策》");
        assertEquals("取消", text(R.id.btn_exit).toString());
    }

    @Test
    public void aPolicyEntryIsLookedUpByKey() throws Exception {
        launch();
        // An entry comes back as the asset's JSON text; an unknown key gives an empty string.
        String entry = BasePrivacyActivity.getInstance().getPrivacyJsonInfo("u");
        assertEquals(base + "/u.html", new JSONObject(entry).getString("url"));
        assertEquals("", BasePrivacyActivity.getInstance().getPrivacyJsonInfo("none"));
    }

    @Test
    public void theChannelFallsBackToChilly() {
        files.put("/config.json", config("chilly", "1"));
        // The group either lacks chilly or maps it to an empty string; either way the config under
        // chilly itself is used.
        for (String group : new String[]{"{'configUrl':'%s/config.json','group':{}}", "{'configUrl':'%s/config.json','group':{'chilly':''}}"}) {
            files.put("/group.json", json(group));
            launch();
            assertEquals(group, "隐私政策", text(R.id.tv_note).toString());
            dialog().dismiss();
        }
    }

    @Test
    public void anAssetMissingFromTheTextIsSkippedAndTheOthersStayLinked() {
        // Prepends an asset whose display text is not in the prompt; the dialog still opens and
        // the two named links keep their spans.
        files.put("/config.json", config("official", "1").replace("\"assets\":[", "\"assets\":[{\"key\":\"x\",\"x\":\"《未列出》\",\"url\":\"\"},"));
        launch();
        link("《用户协议》");
        link("《隐私政策》");
    }
}
