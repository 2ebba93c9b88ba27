/*
 * Form screen for dropping a gift at a location, started by goEdit with a latitude and longitude.
 * A picked photo's path is kept as the photo view's tag, and a pinned map location replaces the
 * "lat,lng" text. The finish action validates the points fields, uploads the photo under a cover
 * key for the current geoId, and then sends the form as a type-21 chat through ChatProxy. The
 * activity closes only when that call reports success.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class DropGiftActivity extends DefaultActivity implements View.OnClickListener{

	private ActionBar actionBar;

	private TextView headBar;

	private TextView locationEditView;
	private TextView addressEditView;

	/**
	 * Its tag holds the selected photo's file path. A null tag means no photo has been picked yet,
	 * and validateData rejects the form in that case.
	 */
	private View selectPhotoView;
	private ImageView photoSampleView;
	private EditText titleEditBox;
	private EditText linkEditBox;
	private EditText contentEditBox;
	private EditText pointEditBox;
	private EditText cashPointEditBox;
	private EditText maxCountEditBox;

	private ProgressDialog progress;
	
	private Chat chat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drop_gift);

		actionBar = getSupportActionBar();

		headBar = (TextView) findViewById(R.id.header_bar);
		titleEditBox = (EditText) findViewById(R.id.title_edit_box);
		contentEditBox = (EditText) findViewById(R.id.content_edit_box);
		linkEditBox = (EditText) findViewById(R.id.link_edit_box);
		pointEditBox = (EditText) findViewById(R.id.point_edit_box);
		cashPointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
		maxCountEditBox = (EditText) findViewById(R.id.max_count_edit_box);

		locationEditView = (TextView) findViewById(R.id.location_edit_view);
		locationEditView.setOnClickListener(this);
		addressEditView = (TextView) findViewById(R.id.address_edit_view);
		addressEditView.setOnClickListener(this);
		selectPhotoView = (View) findViewById(R.id.select_photo_view);
		selectPhotoView.setOnClickListener(this);
		photoSampleView = (ImageView) findViewById(R.id.photo_sample_view);


		configView();
	}

	private void configView() {
		User user = UserProxy.getInstance().getHostUser();
		// Pre-fills the title with a greeting that names the host user's account.
		titleEditBox.setText("Hi there!Please claim your gift from "+ user.getAccountName());

		// Missing extras default to 0. For example, lat 1.5 and lng 2.0 show "1.5,2.0", which is
		// later sent unchanged as geocode.
		locationEditView.setText(getIntent().getDoubleExtra("LAT",0)+","+getIntent().getDoubleExtra("LNG",0));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				// Only the first returned path is used; its file is previewed with Picasso and its
				// path stored as the view's tag.
				String[] pathes = data.getStringArrayExtra("photos");
				if (pathes.length > 0) {
					String path = pathes[0];
					selectPhotoView.setTag(path);
					Picasso.with(this).load(new File(path)).into(photoSampleView);
				}
			}else if (requestCode == 4) {
				// The map result uses lower-case "lat" and "lng" extras, unlike the "LAT" and
				// "LNG" extras that goEdit sets.
				locationEditView.setText(data.getDoubleExtra("lat",0)+","+data.getDoubleExtra("lng",0));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflating only when the item is missing keeps repeated prepare calls from adding a
		// second finish item.
		if (menu.findItem(R.id.action_finish) == null) {
			getMenuInflater().inflate(R.menu.menu_action_finish, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		int menuItemId = item.getItemId();
		if (menuItemId == android.R.id.home) {
			finish();
		} else if (menuItemId == R.id.action_finish) {
			// The dialog is shown before validation, so every exit path dismisses it: the invalid
			// branch below, the upload failure, and the chat callback.
			progress = ProgressDialog.show(this, null, "Uploading");

			if(validateData()){
				TransferMgr transferMgr = new TransferMgr(this);

				File imageFile = new File(selectPhotoView.getTag().toString());
				// The upload key combines the geoId and the file name; for example, geoId 5 and
				// "a.jpg" give "cover/5/a.jpg".
				final String key = "cover/" + AppConfiguration.get().geoId + "/" + imageFile.getName();
				transferMgr.upload(key, selectPhotoView.getTag().toString(), new TransferUploadListener() {
					@Override
					public void onSuccess(Long id, String path, String key) {
						// Removes the local file at the path the upload reports once it is stored
						// remotely.
						File tmpFile = new File(path);
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
						String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
						List<NameValue> params = NameValue.list();
						params.add(new NameValue("fileurl", url));
						// Title and message are sent only when non-empty. The remaining fields are
						// always sent, and the max-count box's text goes under the name "photoid".
						if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
							params.add(new NameValue("title", titleEditBox.getText().toString()));
						}
						if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
							params.add(new NameValue("message", contentEditBox.getText().toString()));
						}

						params.add(new NameValue("points", pointEditBox.getText().toString()));
						params.add(new NameValue("cashpoints", cashPointEditBox.getText().toString()));
						params.add(new NameValue("geocode", locationEditView.getText().toString()));
						params.add(new NameValue("pageurl", linkEditBox.getText().toString()));
						params.add(new NameValue("photoid", maxCountEditBox.getText().toString()));

						params.add(new NameValue("type", Integer.valueOf(21)));
						ChatProxy.getInstance().chatApi(AppConfiguration.get().geoId, null, params, new ChatCallback() {
							@Override
							public void callback(final Chat chat, List<Comment> comments) {
								// A failed call leaves the screen open for another try; the dialog
								// is dismissed in either case.
								if (ret == 1 && chat != null) {
									finish();
								}
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
							}
						});
					}

					@Override
					public void onFailure(Long id) {
						// Failure UI is posted to the main thread because the upload listener is
						// not assumed to run on it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DropGiftActivity.this, "Upload image file failed", Toast.LENGTH_SHORT).show();
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
							}
						});
					}
				});
			} else if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order and stop at the first failure, which shows its toast. Points are parsed
	 * only after Util.isInteger accepts them. Points "0" with cash points "0" are rejected, while
	 * "0" with "3" pass.
	 */
	private boolean validateData(){
		boolean ret = false;

		if(selectPhotoView.getTag() == null){
			Toast.makeText(this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(pointEditBox.getText().toString())){
			Toast.makeText(this, R.string.tip_point_can_not_be_empty, Toast.LENGTH_SHORT).show();
		}else if(!Util.isInteger(pointEditBox.getText().toString())){
			Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
		}else{
			int point = Integer.parseInt(pointEditBox.getText().toString());
			if(TextUtils.isEmpty(cashPointEditBox.getText().toString())){
				Toast.makeText(this, R.string.tip_cashpoint_can_not_be_empty, Toast.LENGTH_SHORT).show();
			}else if(!Util.isInteger(cashPointEditBox.getText().toString())){
				Toast.makeText(this, R.string.tip_cashpoint_should_be_integer, Toast.LENGTH_SHORT).show();
			}else if((Integer.parseInt(cashPointEditBox.getText().toString()) == 0) &&
					(point == 0)){
				Toast.makeText(this, R.string.tip_point_cashpoint_can_not_be_zero_together, Toast.LENGTH_SHORT).show();
			}else{
				ret = true;
			}
		}

		return ret;
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.select_photo_view){
			// Photo and map pickers return through onActivityResult, which handles request codes 2
			// and 4.
			PickPhotoActivity.pickPhoto(this, 1);
		}else if(v.getId() == R.id.location_edit_view){
			PinMapActivity.pinMap(this);
		}else if(v.getId() == R.id.address_edit_view){
		}
	}
	/**
	 * The coordinates travel as "LAT" and "LNG" extras, which configView reads with a default of
	 * 0.
	 */
	public static void goEdit(Activity activity, Double lat, Double lng) {
		Intent intent = new Intent(activity, DropGiftActivity.class);
		intent.putExtra("LAT", lat);
		intent.putExtra("LNG", lng);
		activity.startActivity(intent);
	}


}
