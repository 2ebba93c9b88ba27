/*
 * Loads one practice question for a chat and shows it with a matching answer pane. onCreateView
 * sets up the question web view and begins a child fragment transaction. onViewCreated fetches the
 * chat, and if it has a PageUrl, updata downloads that URL, parses the first element of the
 * returned JSON array as a PracticeTest and hands it to showSubject on the UI thread. showSubject
 * loads the question HTML, adds a numeric-input or choice pane to frame_layout, commits the
 * transaction and calls setVisiable on the host PracticeActivity. Hosts reach the created pane
 * through getFragment1 or getFragment2.
 */
package com.garmeren.module.sat.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

public class PracticeSubjectFragment extends Fragment {
    private static final String TAG = "PracticeSubjectFragment";
    View rootView;
    private FontTextView questionTitle;
    private AdvancedWebView contentWebView;

    /**
     * Created in onCreateView and used later by the updata callback.
     */
    Gson mGson;

    /**
     * Set only by newInstance; mChatId selects the chat to load, and mChannelId is passed to the
     * answer panes as their event id.
     */
    private Long mChannelId;
    private Long mChatId;
    private String mTitle;
    private PracticeQuestionAnsewrsFragment questionAnsewrsFragment;
    private FragmentManager fm;
    /**
     * Begun once per created view in initFragment and committed in showSubject; a
     * FragmentTransaction can be committed only once, so showSubject must run at most once per
     * view.
     */
    FragmentTransaction ft;
    private Fragment currectFragment;
    private PracticeQuestionInputAnswerFragment practiceQuestionInputAnswerFragment;

    /**
     * Compared case-insensitively with answer.stype to choose the numeric-input pane; any other
     * type gets the choice pane.
     */
    public static final String INPUT_STYPE = "Numeric Input";
    private static final String SECTION_MATH = "Math";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_question2, container, false);
        contentWebView = (AdvancedWebView) rootView.findViewById(R.id.content_web_view);
        contentWebView.setGeolocationEnabled(false);
        contentWebView.setMixedContentAllowed(true);
        contentWebView.setCookiesEnabled(true);
        contentWebView.setThirdPartyCookiesEnabled(true);
        contentWebView.addHttpHeader("X-Requested-With", "");
        // Every resource the page loads is logged through CLog.e.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient() {
        });

        mGson = new Gson();

        initFragment();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so contentWebView and ft already exist when the result arrives.
        // Nothing is shown when ret is not 1, the fragment is detached, or the chat has no
        // PageUrl.
        ChatProxy.getInstance().getChat(mChatId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1) {
                    if (getActivity() != null) {
                        if (!TextUtils.isEmpty(chat.PageUrl)) {
                            updata(chat.PageUrl);
                        }
                    }
                }
            }
        });
    }

    private void initFragment() {
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
    }

    public static PracticeSubjectFragment newInstance(Long channelId, Long chatID, String title, int vid) {
        PracticeSubjectFragment fragment = new PracticeSubjectFragment();
        fragment.mChannelId = channelId;
        fragment.mTitle = title;
        if (chatID != null) {
            fragment.mChatId = chatID;
        }

        return fragment;
    }

    void updata(String pageurl) {

        CommonProxy.getInstance().call(pageurl, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, final String string) {
                if (ret == 1 && getActivity() != null) {
                    try {
                        // The response must be a JSON array, and its first element, read as text,
                        // is the question. Parsing runs in the callback; only showSubject, which
                        // touches views, is posted to the UI thread. On a JSONException the trace
                        // is printed and nothing is shown.
                        String json = new JSONArray(string).getString(0);
                        final PracticeTest bean = mGson.fromJson(json, PracticeTest.class);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSubject(bean);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void showSubject(PracticeTest subject) {
        // Plain string concatenation in this order: prompt (Math only), body, passage attribution,
        // passage body, with null or empty parts skipped. For example, a Math question with prompt
        // P, body B and no passage gives PB; a Reading question with the same fields gives B, and
        // the numeric-input pane shows its prompt instead.
        String stringBuilder = "";
        if (SECTION_MATH.equalsIgnoreCase(subject.section)) {
            if (subject.prompt != null && !TextUtils.isEmpty(subject.prompt)) {
                stringBuilder += subject.prompt;
            }
        }

            if (subject.body != null && !TextUtils.isEmpty(subject.body)) {
                stringBuilder = stringBuilder + subject.body;
            }

            if (subject.passage != null && subject.passage.attribution != null && !TextUtils.isEmpty(subject.passage.attribution)) {
                stringBuilder += subject.passage.attribution;
            }
            if (subject.passage != null && subject.passage.body != null && !TextUtils.isEmpty(subject.passage.body)) {
                stringBuilder += subject.passage.body;
            }
        contentWebView.loadHtml(stringBuilder);

        // Only the chosen pane is created, so the other getter stays null.
        if (INPUT_STYPE.equalsIgnoreCase(subject.answer.stype)) {
            practiceQuestionInputAnswerFragment = PracticeQuestionInputAnswerFragment.newInstance(mChannelId, mChatId, subject, mTitle);
            ft.add(R.id.frame_layout, practiceQuestionInputAnswerFragment);
        } else {
            questionAnsewrsFragment = PracticeQuestionAnsewrsFragment.newInstance(mChannelId, mChatId, subject, mTitle);
            ft.add(R.id.frame_layout, questionAnsewrsFragment);
        }
        // commitAllowingStateLoss lets the add go through even when the network result arrives
        // after the activity has saved its state.
        ft.commitAllowingStateLoss();
        // The host must be a PracticeActivity, or this cast throws ClassCastException.
        PracticeActivity practiceActivity = (PracticeActivity) getActivity();
        practiceActivity.setVisiable();
    }

    /**
     * Null until showSubject has created a choice pane.
     */
    public PracticeQuestionAnsewrsFragment getFragment1() {
        return questionAnsewrsFragment;
    }

    /**
     * Null until showSubject has created a numeric-input pane.
     */
    public PracticeQuestionInputAnswerFragment getFragment2() {
        return practiceQuestionInputAnswerFragment;
    }

    /**
     * false uses GONE, so the question view is removed from layout rather than only hidden.
     */
    public void setVisiableWebView(boolean falg) {
        if (falg) {
            contentWebView.setVisibility(View.VISIBLE);
        } else {
            contentWebView.setVisibility(View.GONE);
        }

    }
}
