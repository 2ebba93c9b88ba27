/*
 * Shows one endpoint comment with the author's avatar, name, message and time. bindData stores the
 * comment for the two click handlers. Tapping the avatar opens the author's profile unless the
 * author is the signed-in account. Tapping the tile opens ContainerActivity with code 12 and the
 * comment's page URL.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class CcdnPointHolder extends BaseViewHolder<Comment> {
    private ImageView headIconView;
    private TextView userNameView;
    private TextView infoView;
    private TextView timeView;
    private Comment endpoint;

    public CcdnPointHolder(View itemView) {
        super(itemView);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) itemView.findViewById(R.id.username_view);
        infoView = (TextView) itemView.findViewById(R.id.information_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AccountID is compared by absolute value, so -42 and 42 both count as account 42.
                // The signed-in account therefore never opens its own profile, whatever its sign.
                if (Math.abs(endpoint.AccountID)!=AppConfiguration.get().ACCOUNT_ID)
                    ActivityHelper.goProfile(view.getContext(), Math.abs(endpoint.AccountID));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContainerActivity.go(mActivity, 12, endpoint.PageUrl);
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        endpoint = data;
        // The avatar is sized to headIconView's layout width, with initials and a background
        // colour that FaceLoader draws from the name and AccountID.
        FaceLoader.load(ApplicationContext.getApplication(), endpoint.AccountID, Util.getShortName(endpoint.m_FirstName, endpoint.m_LastName), Util.getBackgroundColor(endpoint.AccountID), headIconView.getLayoutParams().width, headIconView);
        infoView.setText(endpoint.Message);
        userNameView.setText(endpoint.getAccountName());
        timeView.setText(DateUtil.formatTime(endpoint.CreateTime, "yyyy-MM-dd HH:mm"));
    }

    @Override
    public void setTileWidth(int width) {

    }
}
