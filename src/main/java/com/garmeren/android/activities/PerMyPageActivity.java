/*
 * Full-screen host that shows the signed-in account's UserInfoFragment, with no title bar and the
 * action bar hidden.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;

public class PerMyPageActivity extends DefaultActivity{
    private RelativeLayout my_container;
    private FragmentTransaction ft;
    private Fragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set (super.onCreate sets up the
        // action bar), or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_per_my_page);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            initView();
        }
    }

    private void initView(){
//        初始化fragment放入container
        fragment = UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID,null);
        ft = getSupportFragmentManager().beginTransaction().add(R.id.my_container,fragment);
        ft.commit();
    }


}
