/*
 * Exercises the market form (CustomFormActivity), MonsterAddActivity and DropGiftActivity. Each
 * test opens a form from a host activity and taps its done item with fields missing, checking each
 * refusal message in turn. It then fills the fields and answers the map and photo pickers with
 * result intents. Finally it checks the chat that reached channel 3001 or the geo channel. The
 * first picked photo becomes the chat's FileUrl, and for the market and monster forms the
 * remaining photos arrive as comments on that chat.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market, monster and gift forms: what they refuse, and the chat and uploads they make. */
@RunWith(RobolectricTestRunner.class)
public class PostFormActivitiesTest extends ScreenTest {

    /** Channel 3001 as ActivityHelper hands it over, with its form fields. */
    private static Event channel(String transferInfo) {
        // Only ID, DeviceName and TransferInfo are set. A TransferInfo such as
        // "#sField_1=Any|New|Used" gives the form one filter column with those three choices.
        Event event = new Event();
        event.ID = 3001L;
        event.DeviceName = "Home";
        event.TransferInfo = transferInfo;
        return event;
    }

    /**
     * Clicks the menu item, then requires that the latest toast is the expected refusal and that
     * the form did not finish, so one call checks one validation step.
     */
    private static void done(Activity activity, int menuId, int refusal) {
        shadowOf(activity).clickMenuItem(menuId);
        assertEquals(activity.getString(refusal), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private static void pickPhoto(Activity form, File photo) {
        // Opens the picture option dialog and picks its first item. It then answers the started
        // picker with a "photos" extra holding one path, the shape the picker hands back.
        form.findViewById(R.id.picture_select_btn).performClick();
        // The option dialog: "picture" opens the photo picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(form, new Intent().putExtra("photos", new String[]{photo.getPath()}));
    }

    @Test
    public void marketFormPostsTheChatWithItsFieldsLocationAndPhotos() throws Exception {
        Activity host = host();
        CustomFormActivity.doCommonForm(host, channel("#sField_1=Any|New|Used"));
        CustomFormActivity form = opened(host, CustomFormActivity.class);

        // The refusals come in a fixed order (title, price, location, then image), and each is
        // checked just before the field it asks for is filled.
        done(form, R.id.action_done, R.string.enter_title);
        text(form, R.id.title_edit_box, "Bike");
        text(form, R.id.content_edit_box, "Red, 3 gears");
        done(form, R.id.action_done, R.string.please_enter_price);
        text(form, R.id.price_edit_box, "40");
        done(form, R.id.action_done, R.string.location_required);

        form.findViewById(R.id.go_map).performClick();
        // The map screen's answer carries lat and lng extras. The longitude -122.25 is checked
        // below as the chat's Log.
        answer(form, new Intent().putExtra("lat", 37.5).putExtra("lng", -122.25));
        done(form, R.id.action_done, R.string.choose_image_video);

        // The first filter column (sField_1): "Used".
        ((ViewGroup) form.findViewById(R.id.search_option_layout)).getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) form.findViewById(R.id.search_menu_layout)).getChildAt(0)).getChildAt(2).performClick();

        // Four photos: the first becomes the chat's file and the other three become comments.
        for (int i = 1; i <= 4; i++) pickPhoto(form, file("pick-" + i + ".img", "photo " + i));
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitFinished(form);

        Chat chat = chatsOf(3001L).get(0);
        // The market chat is type 30. Picking choice index 2 ("Used") gives SubType 2, the price
        // 40 is stored as CashPoints and the longitude is stored in Log.
        assertEquals(Integer.valueOf(30), chat.Type);
        assertEquals("Bike", chat.Title);
        assertEquals("Red, 3 gears", chat.Message);
        assertEquals(Integer.valueOf(40), chat.CashPoints);
        assertEquals(Integer.valueOf(2), chat.SubType);
        assertEquals(-122.25, chat.Log, 1e-9);
        // fetch downloads the stored file, whose text must be the first photo's contents.
        assertEquals("photo 1", new String(fetch(chat.FileUrl), "UTF-8"));
        // Photos 2 to 4 follow as "host post" comments, each under its own storage key.
        waitFor(() -> commentsOn(3001L, chat.ID).size() == 3);
        // The comments may arrive in any order, so their contents are compared as a set.
        Set<String> others = new HashSet<>();
        for (Comment comment : commentsOn(3001L, chat.ID)) {
            assertEquals("host post", comment.Message);
            others.add(new String(fetch(comment.PageUrl), "UTF-8"));
        }
        assertEquals(new HashSet<>(Arrays.asList("photo 2", "photo 3", "photo 4")), others);
    }

    /** A chat the server refuses (no such channel): the wait dialog closes and the form stays to try again. */
    @Test
    public void aRefusedMarketPostLeavesTheFormOpen() throws Exception {
        Activity host = host();
        // The input matches the successful market test except for channel id 3999 and the empty
        // filter fields.
        Event gone = channel("");
        gone.ID = 3999L;
        CustomFormActivity.doCommonForm(host, gone);
        CustomFormActivity form = opened(host, CustomFormActivity.class);
        text(form, R.id.title_edit_box, "Bike");
        text(form, R.id.content_edit_box, "Red");
        text(form, R.id.price_edit_box, "40");
        form.findViewById(R.id.go_map).performClick();
        answer(form, new Intent().putExtra("lat", 37.5).putExtra("lng", -122.25));
        pickPhoto(form, file("pick-refused.img", "photo"));
        shadowOf(form).clickMenuItem(R.id.action_done);

        // Polls for the failure toast, then checks that the wait dialog is dismissed and the form
        // is still open.
        waitFor(() -> form.getString(R.string.tip_submit_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(form.isFinishing());
    }

    @Test
    public void monsterFormTakesUpToFourPhotosAndPostsTheType78Chat() throws Exception {
        Activity host = host();
        // The third argument "5" turns up below as the chat's SubType.
        MonsterAddActivity.doCommonForm(host, channel("#sField_2=Any|Red|Blue"), "5");
        MonsterAddActivity form = opened(host, MonsterAddActivity.class);
        text(form, R.id.title_edit_box, "Fire drake");
        // The filter column (sField_2): "Blue".
        ((ViewGroup) form.findViewById(R.id.search_option_layout)).getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) form.findViewById(R.id.search_menu_layout)).getChildAt(0)).getChildAt(2).performClick();
        // The count field says what it is and takes digits only: typed "x3" reads "3".
        EditText count = (EditText) form.findViewById(R.id.content_edit_box);
        // Sends real key events rather than calling setText, so the keys pass through the field's
        // input handling.
        assertEquals(form.getString(R.string.monster_count_hint), count.getHint().toString());
        for (int key : new int[]{KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_3}) {
            count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("3", count.getText().toString());
        text(form, R.id.price_edit_box, "120");
        form.findViewById(R.id.go_map).performClick();
        answer(form, new Intent().putExtra("lat", 1.5).putExtra("lng", 103.75));
        done(form, R.id.action_done, R.string.choose_image_video);

        // The select button is visible before each of the four picks and gone after the fourth.
        for (int i = 1; i <= 4; i++) {
            assertEquals(View.VISIBLE, form.findViewById(R.id.picture_select_btn).getVisibility());
            pickPhoto(form, file("monster-" + i + ".img", "monster " + i));
        }
        assertEquals(View.GONE, form.findViewById(R.id.picture_select_btn).getVisibility());
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitFinished(form);

        Chat chat = chatsOf(3001L).get(0);
        // Chat fields: type 78; SubType 5 from the argument; OriginalID 2, matching the "Blue"
        // choice at index 2; PhotoID 3 from the count; Points 120 from the price; Lat from the map
        // answer.
        assertEquals(Integer.valueOf(78), chat.Type);
        assertEquals(Integer.valueOf(5), chat.SubType);
        assertEquals(Long.valueOf(2), chat.OriginalID);
        assertEquals(Integer.valueOf(3), chat.PhotoID);
        assertEquals(Long.valueOf(120), chat.Points);
        assertEquals(1.5, chat.Lat, 1e-9);
        assertEquals("monster 1", new String(fetch(chat.FileUrl), "UTF-8"));
        // Photos 2 to 4 follow as "host post" comments.
        waitFor(() -> commentsOn(3001L, chat.ID).size() == 3);
        Set<String> others = new HashSet<>();
        for (Comment comment : commentsOn(3001L, chat.ID)) others.add(new String(fetch(comment.PageUrl), "UTF-8"));
        assertEquals(new HashSet<>(Arrays.asList("monster 2", "monster 3", "monster 4")), others);
    }

    @Test
    public void dropGiftUploadsThePhotoAndPostsTheType21ChatUnderGeoId() throws Exception {
        Activity host = host();
        // The gift is placed at 37.75, -122.5, and the latitude is checked on the chat.
        DropGiftActivity.goEdit(host, 37.75, -122.5);
        DropGiftActivity form = opened(host, DropGiftActivity.class);
        // Gift refusals, in order: no photo, empty points, then points and cash points both zero.
        // Setting cash points to 25 clears the last one.
        done(form, R.id.action_finish, R.string.tip_upload_image_file_failed);

        form.findViewById(R.id.select_photo_view).performClick();
        File photo = file("gift.img", "gift photo");
        // Answered straight away, without the option dialog that pickPhoto goes through.
        answer(form, new Intent().putExtra("photos", new String[]{photo.getPath()}));
        done(form, R.id.action_finish, R.string.tip_point_can_not_be_empty);
        text(form, R.id.point_edit_box, "0");
        text(form, R.id.cashpoint_edit_box, "0");
        done(form, R.id.action_finish, R.string.tip_point_cashpoint_can_not_be_zero_together);
        text(form, R.id.cashpoint_edit_box, "25");
        text(form, R.id.max_count_edit_box, "10");
        shadowOf(form).clickMenuItem(R.id.action_finish);
        waitFinished(form);

        // Gifts are posted to the configured geoId channel, not to channel 3001.
        Chat chat = chatsOf(AppConfiguration.get().geoId).get(0);
        assertEquals(Integer.valueOf(21), chat.Type);
        // The title is a fixed greeting with the poster's display name appended.
        assertEquals("Hi there!Please claim your gift from Ann Lee", chat.Title);
        assertEquals(Integer.valueOf(25), chat.CashPoints);
        // The max count 10 is stored as PhotoID, and the uploaded file sits under /cover/3006/
        // with its own file name.
        assertEquals(Integer.valueOf(10), chat.PhotoID);
        assertEquals(37.75, chat.Lat, 1e-9);
        assertTrue(chat.FileUrl.endsWith("/cover/3006/gift.img"));
        assertEquals("gift photo", new String(fetch(chat.FileUrl), "UTF-8"));
        assertFalse("the uploaded copy is removed", photo.exists());
    }
}
