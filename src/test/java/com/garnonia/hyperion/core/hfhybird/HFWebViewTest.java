/*
 * Tests an HFWebView by driving its HFHybridChromeClient directly, without loading real pages.
 * setUp registers a "Device" handler with HFNativeFunManager, builds an activity that hosts a new
 * HFWebView, and takes the chrome client from the Robolectric shadow. The tests then call the
 * client's callbacks and check three things: the prompt result string, the last URL the view
 * loaded, or what an app listener saw. The asynchronous path works in two steps: a "later" call
 * stores its callback param in the pending field, and an HFHybridEvent posted afterwards on the
 * default EventBus makes the view load a javascript: URL. tearDown destroys the view after each
 * test.
 */
package com.garnonia.hyperion.core.hfhybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class HFWebViewTest {

    private HFWebView webView;
    private HFHybridChromeClient chromeClient;
    /**
     * Written only by the "later" branch of the Device handler, so a test can answer that call
     * afterwards through EventBus. It is null until such a prompt has run.
     */
    private volatile HFJsCallbackParam pending;

    @Before
    public void setUp() {
        // The prompt result comes from the handler's return value. "echo" returns params.text, and
        // "later" keeps the callback and returns a status JSON built by concatenation. Any other
        // method throws, and the test below expects that to come back to the page as
        // STATUS_FAILED.
        HFNativeFunManager.register("Device", (method, params, callback) -> {
            switch (method) {
                case "echo":
                    return params.getString("text");
                case "later":
                    pending = callback;
                    return "{\"status\":" + HFHybridStatus.STATUS_EXEC_COM + "}";
                default:
                    throw new UnsupportedOperationException(method);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new HFWebView(activity);
        activity.setContentView(webView);
        // The cast fails with ClassCastException unless the HFWebView constructor installed an
        // HFHybridChromeClient as its chrome client.
        chromeClient = (HFHybridChromeClient) shadowOf(webView).getWebChromeClient();
    }

    @After
    public void tearDown() {
        webView.destroy();
    }

    /**
     * Sends one message through onJsPrompt, asserts the client handled it (returned true), and
     * returns the string the client placed into the result. The URL and default value are fixed
     * and play no part in the checks.
     */
    private String prompt(String message) {
        JsPromptResult result = new JsPromptResult(ignored -> { });
        assertTrue(chromeClient.onJsPrompt(webView, "https://pages.example/a.html", message, "", result));
        return result.getStringResult();
    }

    @Test
    public void aPromptMessageCallsTheRegisteredHandler() throws Exception {
        assertEquals("hi", prompt("{\"module\":\"Device\",\"method\":\"echo\",\"params\":{\"text\":\"hi\"}}"));

        // Covers three failure paths: text that isn't JSON, a module that isn't registered, and a
        // method the Device handler rejects by throwing. Each must yield a JSON object whose
        // status is STATUS_FAILED. The bad message doubles as the assertion message.
        for (String bad : new String[]{"not json", "{\"module\":\"Nope\",\"method\":\"echo\"}",
                "{\"module\":\"Device\",\"method\":\"nope\"}"}) {
            assertEquals(bad, HFHybridStatus.STATUS_FAILED, new JSONObject(prompt(bad)).getInt("status"));
        }
    }

    @Test
    public void aLaterAnswerPostedOnEventBusCallsThePagesCallback() {
        prompt("{\"module\":\"Device\",\"method\":\"later\",\"success\":\"done\",\"fail\":\"failed\"}");
        // A success event for the stored param loads "javascript:" plus the success name plus the
        // data verbatim. The data therefore carries its own parentheses: "done" and "({"v":1})"
        // give javascript:done({"v":1}).
        EventBus.getDefault().post(new HFHybridEvent(pending, HFHybridStatus.STATUS_SUCCESS, "({\"v\":1})"));
        assertEquals("javascript:done({\"v\":1})", shadowOf(webView).getLastLoadedUrl());
        EventBus.getDefault().post(new HFHybridEvent(pending, HFHybridStatus.STATUS_FAILED, "('no')"));
        assertEquals("javascript:failed('no')", shadowOf(webView).getLastLoadedUrl());

        // This param is built here rather than by the client, though it uses the same function
        // names. The view must ignore it, so the last URL stays the failure call.
        HFJsCallbackParam other = new HFJsCallbackParam("another web view", "done", "failed");
        EventBus.getDefault().post(new HFHybridEvent(other, HFHybridStatus.STATUS_SUCCESS, "(2)"));
        assertEquals("javascript:failed('no')", shadowOf(webView).getLastLoadedUrl());

        // With "common":true the event is built from the success callback name and a status
        // string. The URL then calls Hyperion._callback with the name quoted, the status bare and
        // the data unwrapped: 'cb', "1001" and {"v":3} give Hyperion._callback('cb',1001,{"v":3}).
        prompt("{\"common\":true,\"module\":\"Device\",\"method\":\"later\",\"success\":\"cb\",\"fail\":\"cb\"}");
        EventBus.getDefault().post(new HFHybridEvent(pending.getSuccessCallback(), "1001", "{\"v\":3}"));
        assertEquals("javascript:Hyperion._callback('cb',1001,{\"v\":3})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void progressAndTitleReachTheAppAndTheBridgeIsInjected() {
        final List<String> seen = new CopyOnWriteArrayList<>();
        webView.setHFWebCharomClient(new HFWebChromeClientInterface() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                seen.add("progress " + progress);
            }

            @Override
            public void receiveTitle(String title) {
                seen.add("title " + title);
            }
        });
        // At progress 10 nothing is loaded yet, while at 50 the common injected script is loaded
        // as the URL. Injection is therefore tied to progress somewhere between these two values.
        chromeClient.onProgressChanged(webView, 10);
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
        chromeClient.onProgressChanged(webView, 50);
        assertEquals(HFNativeFunManager.getCommonInjectedJS(), shadowOf(webView).getLastLoadedUrl());
        // The injected script defines a window.<module> object with a call function for each
        // registered module, here Device.
        assertTrue(HFNativeFunManager.getInjectedJSString().contains("window.Device={call:function("));
        chromeClient.onReceivedTitle(webView, "Home");
        // Both progress values reach the app listener, in order, including 10 when nothing was
        // injected, so forwarding does not depend on injection.
        assertEquals("[progress 10, progress 50, title Home]", seen.toString());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        chromeClient.onGeolocationPermissionsShowPrompt("https://pages.example/", callback);
        // The client only shows a dialog, so the callback gets no answer until the user presses a
        // button.
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chromeClient.onGeolocationPermissionsShowPrompt("https://pages.example/", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever is queued on the main looper before the recorded answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The deny comes first as false and the allow second as true, both for the same origin.
        assertEquals("[https://pages.example/ false, https://pages.example/ true]", answers.toString());
    }

    @Test
    public void initWebViewSetsTheSettingsAndTheUserAgentGetsItsSuffix() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        String agent = settings.getUserAgentString();
        // The suffix is appended to the current agent string, not put in its place. The leading
        // space is part of the argument: agent "X" becomes "X Hyperion/1.0".
        webView.setHFWebViewUserAgent(" Hyperion/1.0");
        assertEquals(agent + " Hyperion/1.0", settings.getUserAgentString());
    }
}
