/*
 * Shows one SAT question. It searches by the fragment's title, parses the JSON array reply into
 * SatSubject objects, renders the first one's text as HTML in a web view, and attaches a child
 * answers fragment below it. onCreateView configures the web view and opens the child fragment
 * transaction that showSubject later commits, so the views and the transaction exist before the
 * search reply arrives. The fragment's lifecycle and activity-result calls are passed on to the
 * web view.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatSubjectFragment2 extends Fragment {

    private static final String TAG = "SatSubjectFragment2";

    private Long mChannelId;

    private Long mChatId;

    private String mTitle;

    /**
     * Every subject parsed from the search reply is added here, but only the first one is
     * displayed.
     */
    private List<SatSubject> satSubjectList = new ArrayList<>();

    private SatSubject mSubject;

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";

    private QuestionAnsewrsFragment2 questionAnsewrsFragment;
    private FragmentManager fm;
    FragmentTransaction ft;
    View rootView;
    private TextView tv_question_Title;
    private FontTextView questionTitle;
    CommonProxy commonProxy;

    private AdvancedWebView contentWebView;

    /**
     * The values are kept in fields, not in an arguments Bundle. A null chatId leaves mChatId
     * null.
     */
    public static SatSubjectFragment2 newInstance(Long channelId, Long chatId, String title, int type) {
        SatSubjectFragment2 fragment = new SatSubjectFragment2();
        fragment.mChannelId = channelId;
        fragment.mTitle = title;
        if (chatId != null) {
            fragment.mChatId = chatId;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_item_question2, container, false);

        contentWebView = (AdvancedWebView) rootView.findViewById(R.id.content_web_view);
        contentWebView.setGeolocationEnabled(false);
        contentWebView.setMixedContentAllowed(true);
        contentWebView.setCookiesEnabled(true);
        contentWebView.setThirdPartyCookiesEnabled(true);

        contentWebView.addHttpHeader("X-Requested-With", "");
        contentWebView.setWebViewClient(new WebViewClient() {

            // Each resource URL the page loads is logged at error level.
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient() {
        });
        // The transaction begun here stays open until showSubject adds the answers fragment and
        // commits it.
        initFragment();
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The search runs by mTitle after the views exist, because showSubject writes into the web
        // view and the open transaction.
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (ret == 1 && getActivity() != null) {
                    JSONArray array = null;
                    try {
                        array = new JSONArray(response);
                        Gson gson = new Gson();
                        String text = "";
                        // getString returns each element's JSON text, which Gson then maps onto a
                        // SatSubject.
                        for (int i = 0; i < array.length(); i++) {
                            text = array.getString(i);
                            SatSubject satSubject = gson.fromJson(text, SatSubject.class);
                            satSubjectList.add(satSubject);
                        }
                        // An empty array shows nothing and attaches no answers fragment.
                        if (satSubjectList.size() > 0) {
                            mSubject = satSubjectList.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSubject(mSubject);
                                }
                            });
                        }
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The HTML is built by joining, in order, the prompt (Math only), the body, the passage
     * attribution and the passage body, skipping null or empty parts. For example, a Reading
     * subject with body "B" and passage body "P" loads "BP".
     */
    private void showSubject(SatSubject subject) {
        String question = "";

        if (SECTION_MATH.equalsIgnoreCase(subject.section)) {
            if (subject.prompt != null && !TextUtils.isEmpty(subject.prompt)) {
                question += subject.prompt;
            }
        }

        if (subject.body != null && !TextUtils.isEmpty(subject.body)) {
            question += subject.body;
        }

        if (subject.passage != null) {
            if (subject.passage.attribution != null && !TextUtils.isEmpty(subject.passage.attribution)) {
                question += subject.passage.attribution;
            }
        }
        if (subject.passage != null) {
            if (subject.passage.body != null && !TextUtils.isEmpty(subject.passage.body)) {
                question += subject.passage.body;
            }
        }

        contentWebView.loadHtml(question);

        questionAnsewrsFragment = QuestionAnsewrsFragment2.newInstance(mChannelId, mChatId, subject, mTitle);
        ft.add(R.id.frame_layout, questionAnsewrsFragment);
        // commitAllowingStateLoss lets the commit go ahead even after the fragment's state has
        // been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentWebView.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        contentWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before the fragment's own destroy runs.
        contentWebView.onDestroy();
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        contentWebView.onActivityResult(requestCode, resultCode, data);
    }

    private void initFragment() {

        fm = getChildFragmentManager();
        ft = fm.beginTransaction();

    }

    public QuestionAnsewrsFragment2 getFragment() {
        return questionAnsewrsFragment;
    }

    /**
     * GONE hides the web view and also frees its layout space, unlike INVISIBLE.
     */
    public void setVisiableWebView(boolean flas) {
        if (flas) {
            contentWebView.setVisibility(View.VISIBLE);
        } else {
            contentWebView.setVisibility(View.GONE);
        }
    }

}
