/*
 * Shows one comment record as an expandable tile whose hidden part lists related endpoint
 * comments. bindData fills the title, user id, page URL and time, and resets the tile to
 * collapsed. A click on the tile toggles the list. On the first expansion after a bind it requests
 * related comments keyed by the record's FollowingID and ReferenceID, then inflates one row per
 * result on the UI thread. Each row triggers a URL derived from its page URL through CommonProxy
 * on click, and offers to copy that URL on long click. The call field ties these steps together:
 * it records that a fetch has started for the current record, and bindData cancels and clears it.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

import okhttp3.Call;

public class CcdnNodeHolder extends BaseViewHolder<Comment> {
    private ProgressBar progressView;
    private ImageView navView;
    private TextView titleView;
    private TextView idView;
    private TextView pageurlView;
    private LinearLayout endpointLayout;
    /**
     * Request for the endpoint list. Non-null means rows for the current node are loaded or still
     * loading, so collapsing and expanding again reuses them.
     */
    private Call call;
    /**
     * Record from the last bindData call; the click handler reads its ids to build the request.
     */
    private Comment node;
    private TextView timeView;

    public CcdnNodeHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        idView = (TextView) itemView.findViewById(R.id.id_view);
        pageurlView = (TextView) itemView.findViewById(R.id.pageurl_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        endpointLayout = (LinearLayout) itemView.findViewById(R.id.endpoint_layout);
        navView = (ImageView) itemView.findViewById(R.id.nav_view);
        progressView = (ProgressBar) itemView.findViewById(R.id.progress_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE means the tile is collapsed, so the click expands it; any other visibility
                // collapses it.
                if (endpointLayout.getVisibility() == View.GONE) {
                    endpointLayout.setVisibility(View.VISIBLE);
                    navView.setImageResource(R.mipmap.navbar_down);
                    // Fetch at most once per binding. After a collapse and expand, the rows
                    // already added stay in endpointLayout and call stays set.
                    if (call == null) {
                        List<NameValue> paras = NameValue.list();
                        paras.add(new NameValue("id", node.FollowingID));
                        paras.add(new NameValue("referenceid", node.ReferenceID));
                        // Type 6 and comment type 90 are the same values addEndPointView checks
                        // before a row can trigger anything.
                        paras.add(new NameValue("type", 6));
                        paras.add(new NameValue("commenttype", 90));
                        progressView.setVisibility(View.VISIBLE);
                        call = CommentProxy.getInstance().getList(paras, null, false, 5, null, new CommentListCallback() {
                            @Override
                            public void callback(final List<Comment> comments) {
                                // The view changes are posted through progressView so they run on
                                // the UI thread, whatever thread delivers the callback.
                                progressView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.GONE);
                                        // When ret is not 1 or the list is empty, no rows are
                                        // added and only the spinner is hidden.
                                        if (ret == 1 && comments.size() > 0) {
                                            for (Comment cmt : comments) {
                                                addEndPointView(cmt);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                else {
                    // Collapsing hides the spinner but leaves call alone, so a request still in
                    // flight adds its rows, and they are seen at the next expand.
                    progressView.setVisibility(View.GONE);
                    endpointLayout.setVisibility(View.GONE);
                    navView.setImageResource(R.mipmap.navbar_forward);
                }
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        // Holders are reused for other records, so every bind clears the old rows, collapses the
        // tile and drops any pending request.
        node = data;
        titleView.setText(node.Message);
        pageurlView.setText(node.PageUrl);
        idView.setText("UserID:"+node.AccountID);
        timeView.setText(DateUtil.formatTime(node.CreateTime, "yyyy-MM-dd HH:mm"));
        endpointLayout.removeAllViews();
        endpointLayout.setVisibility(View.GONE);
        navView.setImageResource(R.mipmap.navbar_forward);
        progressView.setVisibility(View.GONE);
        // Clearing call lets the next expansion start a fresh fetch for the newly bound node.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Inflates one row for a fetched comment, adds it to endpointLayout at full width and wrap
     * height with a 2dp bottom margin, and wires its click and long-click actions.
     */
    private void addEndPointView(final Comment endpoint) {
        // The row is inflated without attaching, so the layoutParams built below are the ones
        // addView applies.
        View endPointView = LayoutInflater.from(mActivity).inflate(R.layout.endpoint_in_node_tile, endpointLayout, false);
        TextView endPointTextView = (TextView) endPointView.findViewById(R.id.information_view);
        endPointTextView.setText(endpoint.Message);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = Util.dip2px(mActivity, 2.0f);
        endpointLayout.addView(endPointView, layoutParams);
        endPointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only rows with type 6 and comment type 90 act on a click; any other row ignores
                // it.
                if (endpoint.Type == 6 && endpoint.CommentType == 90) {
                    String url = endpoint.PageUrl;
                    // The URL is cut at its last dot. For example "node/run.html" becomes
                    // "node/run"; a URL with no dot is used unchanged.
                    if (url.contains(".")) {
                        url = url.substring(0, url.lastIndexOf("."));
                    }
                    // The dialog is shown before the request and dismissed inside the posted
                    // runnable, so it stays up until the callback arrives.
                    final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                    progressDialog.setMessage("Trigger CCDN Endpoint...");
                    progressDialog.show();
                    CommonProxy.getInstance().call(url,new CommonProxy.OKCallback() {
                        @Override
                        public void callback(final int ret, final String response) {
                            // The result dialogs are built on the UI thread by posting through
                            // itemView.
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                                    // ret 1 shows the response text; any other value shows a fixed
                                    // failure message instead.
                                    if (ret == 1) {
                                        builder.setTitle("Success");
                                        builder.setMessage(response);
                                    }
                                    else {
                                        builder.setTitle("Failed");
                                        builder.setMessage("Can't reach to CCDN Node");
                                    }
                                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    });
                }
            }
        });
        // A long click asks before copying. Returning true consumes the event, so the click
        // trigger does not also run.
        endPointView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setMessage("Do you want to copy trigger url to clipboard?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same type check and URL trimming as the click path, so the
                                // copied URL is the one a click would call; other rows copy
                                // nothing.
                                if (endpoint.Type == 6 && endpoint.CommentType == 90) {
                                    String url = endpoint.PageUrl;
                                    if (url.contains(".")) {
                                        url = url.substring(0, url.lastIndexOf("."));
                                    }
                                    SystemUtil.copy2Clipboard(mActivity, R.string.copied, url);
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });
    }
}
