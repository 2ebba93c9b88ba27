/*
 * load lists the comments of the section chat and keeps the one whose PhotoID matches this link as
 * oldLink. save first makes sure a section chat exists, creating one with an empty message and
 * photoid 8. saveLink then sends the new link as a comment, and when that succeeds and an old one
 * was loaded, it deletes the old one before reporting. Each path through these methods ends in
 * saved().
 */
package com.garmeren.module.wepro.fragment;

import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * A link of the profile (photoID 10 LinkedIn, 11 web, 12 publication). Links are comments with
 * that PhotoID on the links section chat cid (PhotoID 8), as WeproPageHolder reads them; the
 * section chat is created first when cid is 0, and an older link of the same kind is replaced.
 */
public class ItemAboutLinkFragment extends ItemAboutFragment {

    /**
     * Set by load and read by saveLink; null when no link of this kind was found or after it has
     * been replaced.
     */
    private Comment oldLink;

    public static Fragment newInstance(long fId, long cid, int photoID) {
        return withArgs(new ItemAboutLinkFragment(), fId, cid, photoID);
    }

    @Override
    protected String getHint() {
        // 10 gives the LinkedIn hint, 11 the web hint, any other value the publication hint.
        return getString(photoID == 10 ? R.string.wepro_hint_linkedin
                : photoID == 11 ? R.string.wepro_hint_web : R.string.wepro_hint_publication);
    }

    @Override
    protected void load() {
        // Comments on section chat cid in channel fId; with cid 0 the base class never calls load.
        CommentProxy.getInstance().getList(fId, cid, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                if (ret != 1 || comments == null || getActivity() == null) {
                    return;
                }
                for (Comment c : comments) {
                    // PhotoID may be null, so it is checked before unboxing; if several comments
                    // match, the last one in the list is kept.
                    if (c.PhotoID != null && c.PhotoID == photoID) {
                        oldLink = c;
                    }
                }
                if (oldLink != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // The found link's text fills the editor, or an empty string if it
                                // has none.
                                showContent(oldLink.getContent() == null ? "" : oldLink.getContent());
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void save() {
        if (cid > 0) {
            saveLink();
            return;
        }
        List<NameValue> params = NameValue.list();
        // The links section chat itself holds no text; only its comments carry the links.
        params.add(new NameValue("message", ""));
        params.add(new NameValue("photoid", 8));
        ChatProxy.getInstance().chatApi(fId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null) {
                    // The new chat id is stored before saveLink, which posts the comment to cid.
                    cid = chat.ID;
                    saveLink();
                } else {
                    saved(false);
                }
            }
        });
    }

    private void saveLink() {
        // Captured before sending, so the delete targets the link that was loaded even though
        // oldLink is cleared below.
        final Comment previous = oldLink;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", getContent()));
        params.add(new NameValue("photoid", photoID));
        // Posted as a comment on section chat cid with the link's photoid, so readers can tell the
        // kinds of link apart.
        CommentProxy.getInstance().sendComment(fId, cid, 6, 0, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // With no previous link, or when sending failed, nothing is deleted and saved
                // reports ret directly.
                if (ret == 1 && previous != null) {
                    oldLink = null;
                    // The refresh that saved() triggers must not see the old link, which
                    // WeproUserInfoFragment would otherwise show (oldest comment wins there).
                    CommentProxy.getInstance().deleteComment(fId, previous.ID, new BaseCallback() {
                        @Override
                        public void callback() {
                            saved(true);
                        }
                    });
                    return;
                }
                saved(ret == 1);
            }
        });
    }
}
