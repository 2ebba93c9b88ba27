/*
 * Shows one user's profile card. onCreate sizes the header, finds every view, wires the call, chat
 * and ask buttons, then loads the profile for the account id in the launching intent. The profile
 * arrives through UserProxy and, on the UI thread, is stored in mUser and parsed into exMap, which
 * bindData reads to fill and reveal views. The button handlers check mUser and act only after a
 * load has succeeded, and a failed load closes the activity. When the card belongs to the
 * signed-in account, an edit item is added to the menu.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ama.AmaActivity;

import java.util.Map;

public class NameCardActivity extends DefaultActivity {

    /**
     * Profile on display; it stays null until loadData succeeds, and each button handler tests it
     * before acting.
     */
    private Event mUser;
    private ImageView headIconView;
    private ImageView coverImageView;
    private TextView userNameView;
    private TextView yearView;
    private TextView companyJobView;
    private TextView descriptionView;
    private TextView cityView;
    private TextView skillView1, skillView2, skillView3, skillView4;
    private TextView companyView1, positionView1, workdateView1, companyView2, positionView2, workdateView2;
    private TextView schoolView1, degreeView1, graduationView1, schoolView2, degreeView2,graduationView2;
    private TextView courtView1,courtView2,courtView3;
    private View callBtn;
    private View chatBtn;
    private View askBtn;
    /**
     * Dark overlay that onCreate sizes to match the cover image.
     */
    private View maskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_name_card);

        getSupportActionBar();
        setActionBarTitle(getString(R.string.card));

        maskView = findViewById(R.id.mask_view);
        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        // Cover and mask become square, with height equal to screen width, so the mask covers the
        // whole cover image.
        coverImageView.getLayoutParams().height = SystemUtil.getScreenWidth(this);
        maskView.getLayoutParams().height = SystemUtil.getScreenWidth(this);
        userNameView = (TextView) findViewById(R.id.user_name_view);
        headIconView = (ImageView) findViewById(R.id.head_icon_view);
        RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) headIconView.getLayoutParams();
        // Puts the avatar's top 30dp above the cover's bottom edge so it overlaps it; on a
        // 1080px-wide screen at density 3 that is 1080 - 90 = 990px.
        faceParams.topMargin = SystemUtil.getScreenWidth(this) - Util.dip2px(NameCardActivity.this, 30);

        yearView = (TextView) findViewById(R.id.work_year_view);
        companyJobView = (TextView) findViewById(R.id.company_job_view);
        cityView = (TextView) findViewById(R.id.city_view);
        skillView1 = (TextView) findViewById(R.id.skill1_view);
        skillView2 = (TextView) findViewById(R.id.skill2_view);
        skillView3 = (TextView) findViewById(R.id.skill3_view);
        skillView4 = (TextView) findViewById(R.id.skill4_view);
        courtView1 = (TextView) findViewById(R.id.court1_view);
        courtView2 = (TextView) findViewById(R.id.court2_view);
        courtView3 = (TextView) findViewById(R.id.court3_view);

        companyView1 = (TextView) findViewById(R.id.company1_view);
        positionView1 = (TextView) findViewById(R.id.position1_view);
        workdateView1 = (TextView) findViewById(R.id.workdate1_view);
        companyView2 = (TextView) findViewById(R.id.company2_view);
        positionView2 = (TextView) findViewById(R.id.position2_view);
        workdateView2 = (TextView) findViewById(R.id.workdate2_view);

        schoolView1 = (TextView) findViewById(R.id.school1_view);
        degreeView1 = (TextView) findViewById(R.id.degree1_view);
        graduationView1 = (TextView) findViewById(R.id.graduation1_view);
        schoolView2 = (TextView) findViewById(R.id.school2_view);
        degreeView2 = (TextView) findViewById(R.id.degree2_view);
        graduationView2 = (TextView) findViewById(R.id.graduation2_view);

        descriptionView = (TextView) findViewById(R.id.description_view);
        callBtn = findViewById(R.id.phone_button);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    // From API 23 CALL_PHONE is a runtime permission: dial now only if SystemUtil
                    // reports true, otherwise onRequestPermissionsResult dials after the user
                    // answers the prompt.
                    if (Build.VERSION.SDK_INT >= 23) {
                        boolean b = SystemUtil.requestCallPhonePermission(NameCardActivity.this);
                        if (b) {
                            SystemUtil.callPhone(NameCardActivity.this, exMap.get("phone"));
                        }
                    }else {
                        // Before API 23 the permission is granted at install time, so dialling is
                        // direct.
                        SystemUtil.callPhone(NameCardActivity.this, exMap.get("phone"));
                    }

                }
            }
        });
        chatBtn = findViewById(R.id.chat_button);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null)
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            // A room opens only on ret == 1 with at least one result; the first
                            // entry's ID is used and the switch is posted to the UI thread.
                            if (ret == 1 && likes != null && likes.size() > 0) {
                                final Like room = likes.get(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomActivity.goActivity(NameCardActivity.this, room.ID);
                                    }
                                });
                            }
                        }
                    });
            }
        });

        askBtn = findViewById(R.id.ask_button);
        askBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (mUser!=null)
                AmaActivity.goActivity(NameCardActivity.this,16l,mUser.AccountID);
            }
        });

        Intent intent = getIntent();
        // A missing extra reads as 0, and that value goes to the profile request unchanged.
        long id = intent.getLongExtra("ACCOUNT_ID", 0);
        loadData(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores requestCode and grantResults and checks the current permission state instead, so
        // any permission answer dials the number from exMap once CALL_PHONE is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            SystemUtil.callPhone(NameCardActivity.this, exMap.get("phone"));
        }
        
    }

    private void loadData(Long accountId) {
        // The profile request is asynchronous; everything that depends on mUser waits for this
        // callback.
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Needs both ret == 1 and a non-null event; anything else finishes the
                        // activity because the card has nothing to show.
                        if (ret == 1 && event != null) {
                            mUser = event;
                            // exMap has to be set before bindData, which reads it on nearly every
                            // line.
                            exMap = mUser.parseTransferInfo();
                            bindData();
                        }else{
                            finish();
                        }
                    }
                });

            }
        });
    }

    /**
     * Extra profile fields parsed from the user's transfer info; lookups use lowercase keys, and
     * it is null until a profile loads.
     */
    private Map<String, String> exMap;

    private void bindData() {
        // Avatar built from the account id, the short name from first and last name, and a
        // per-account background colour, sized to the avatar's width.
        FaceLoader.load(headIconView.getContext(),mUser.AccountID, Util.getShortName(mUser.FirstName,mUser.LastName),
                Util.getBackgroundColor(mUser.AccountID),headIconView.getLayoutParams().width,headIconView);
        // Same face source drawn into the cover, requested at twice the avatar width.
        FaceLoader.load(headIconView.getContext(),mUser.AccountID, Util.getShortName(mUser.FirstName,mUser.LastName),
                Util.getBackgroundColor(mUser.AccountID),headIconView.getLayoutParams().width*2,coverImageView);

        userNameView.setText(mUser.getAccountName());
        // An empty or null description leaves the layout's text in place.
        if (!TextUtils.isEmpty(mUser.Description)) {
            descriptionView.setText(mUser.Description);
        }
        // Keys are lowercased before lookup, so "workStartYear" reads the "workstartyear" entry.
        int year = DateUtil.durationYear(exMap.get("workStartYear".toLowerCase()));
        // Zero years shows the new-starter label and a positive count is written out, e.g. 5 gives
        // "5年工作经验"; a negative result leaves the view as it was.
        if (year == 0) {
            yearView.setText("刚参加工作");
        } else if (year > 0) {
            yearView.setText(year + "年工作经验");
        }

        // The headline joins company and position with a space when either one is present.
        if (exMap.containsKey("company1") || exMap.containsKey("position1"))
            companyJobView.setText(Util.joinString(new String[]{exMap.get("company1"), exMap.get("position1")}, " "));

        setText(cityView, "city");
        setText(skillView1, "skill1");
        setText(skillView2, "skill2");
        setText(skillView3, "skill3");
        setText(skillView4, "skill4");
        setText(courtView1, "court1");
        setText(courtView2, "court2");
        setText(courtView3, "court3");
        setText(companyView1, "company1");
        setText(positionView1, "position1");
        setText(companyView2, "company2");
        setText(positionView2, "position2");
        setText(schoolView1, "school1");
        setText(schoolView2, "school2");
        setText(degreeView1, "degree1");
        setText(degreeView2, "degree2");
        setText(graduationView1, "graduation1");
        setText(graduationView2, "graduation2");

        // Work dates show as start-end when either side is present, and the view is made visible
        // only in that case.
        if (exMap.containsKey("workStart1".toLowerCase()) || exMap.containsKey("workEnd1".toLowerCase())) {
            workdateView1.setText(Util.joinString(new String[]{exMap.get("workStart1".toLowerCase()), exMap.get("workEnd1".toLowerCase())}, "-"));
            workdateView1.setVisibility(View.VISIBLE);
        }

        if (exMap.containsKey("workStart2".toLowerCase()) || exMap.containsKey("workEnd2".toLowerCase())) {
            workdateView2.setText(Util.joinString(new String[]{exMap.get("workStart2".toLowerCase()), exMap.get("workEnd2".toLowerCase())}, "-"));
            workdateView2.setVisibility(View.VISIBLE);
        }

        String phone = exMap.get("phone");
        // The call button is hidden when the profile has no phone, so the call handler is only
        // reachable with a number present.
        callBtn.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets and reveals the view only when the lowercased key exists; an absent key leaves the
     * view's text and visibility as the layout set them.
     */
    private void setText(TextView et,String field){
        if (exMap.containsKey(field.toLowerCase())) {
            et.setText(exMap.get(field.toLowerCase()));
            et.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent intent = getIntent();
        long id = intent.getLongExtra("ACCOUNT_ID", 0);
        // The edit item appears only on the viewer's own card, and the findItem check stops a
        // second inflate each time the menu is prepared again.
        if (id == AppConfiguration.get().ACCOUNT_ID && menu.findItem(R.id.action_edit) == null) {
            getMenuInflater().inflate(R.menu.menu_action_edit, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The up arrow closes the card.
        if (menuItemId == android.R.id.home) {
            this.finish();
        } else if (menuItemId == R.id.action_edit) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the card for the given account; the id travels as the "ACCOUNT_ID" extra that
     * onCreate and onPrepareOptionsMenu read back.
     */
    public static void goActivity(Context context, Long accountId) {
        Intent intent = new Intent(context, NameCardActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }
}
