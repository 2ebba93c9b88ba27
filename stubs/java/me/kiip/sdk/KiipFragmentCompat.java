// Stand-in for the Kiip ads SDK (me.kiip.sdk): the headless fragment that would show rewards.
package me.kiip.sdk;

import android.support.v4.app.Fragment;

/**
 * Added to an activity to show the rewards Kiip offers. The stand-in has none to show, so
 * showPoptart accepts null and shows nothing.
 */
public class KiipFragmentCompat extends Fragment {

    public void showPoptart(Poptart poptart) {
        // No ad service here: there is never a reward to show.
    }
}
