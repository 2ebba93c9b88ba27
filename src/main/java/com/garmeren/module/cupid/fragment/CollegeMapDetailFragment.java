/*
 * Shows a list of events as a swipeable card stack that starts at a chosen position, with the
 * action bar title showing the current card as "title   n/total". The full list in events is
 * copied into mData and pageData, which are always cleared and refilled together. They are
 * refilled on a pull-to-refresh, when the stack is swiped empty, on an orientation change, or when
 * a filter event arrives over the event bus. The left button shares the top card through a chat
 * share item, and the right button forwards it and caches its id as a favourite. onSwiped reads
 * that cache to show the liked state of the next card. A QR code is drawn into an image view, and
 * a long press saves it and shares it together with the current account's profile.
 */
package com.garmeren.module.cupid.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollegeMapDetailFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = CollegeMapDetailFragment.class.getSimpleName();
	/**
	 * Request code passed to the filter activity by the hidden filter button.
	 */
	private static final int MAP_COLLEGE_FILTER = 3;
	/**
	 * Backs the adapter together with pageData, and is also the list the swipe callback works on;
	 * every refill in this class updates both lists the same way.
	 */
	List<Event> mData = new ArrayList<>();
	/**
	 * Scratch buffer used only while rebuilding after a configuration change; it is cleared before
	 * each use.
	 */
	final List<Event> data = new ArrayList<>();
	List<Event> pageData = new ArrayList<>();
	private CardItemTouchHelperCallback cardCallback;
	/**
	 * Set directly by newInstance rather than through the arguments bundle, so a recreated
	 * fragment finds it null and onCreate replaces it with an empty list.
	 */
	private List<Event> events;
	private int collegeType;
	private int minSat;
	private int maxSat;
	private Bundle savedInstanceState;
	private CollegeEventAdapter listAdapter;
	private RecyclerView listView;
	private int tileWidth;

	private SwipeRefreshLayout refreshPullDownView;

	private LinearLayout bottomView;
	/**
	 * One-based position of the first card, read from the arguments. For example, index 3 with 5
	 * events starts the stack at events.get(2), loads items 2 to 4, and shows the title as "...
	 * 3/5".
	 */
	private int index;
	private ImageView rightBtn;
	private ImageView ivQrCode;
	private Bitmap qrCodeBitmap;

	/**
	 * Only the index goes into the arguments; the event list lives on the instance.
	 */
	public static CollegeMapDetailFragment newInstance(List<Event> events, int index) {
		CollegeMapDetailFragment fragment = new CollegeMapDetailFragment();
		fragment.events = events;

		Bundle args = new Bundle();
		args.putInt("index",index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		if (events == null) {
			events = new ArrayList<>();
		}
		// Registration lets whenDataNeedFilter receive FilterCollegeRefresh posts, and it is
		// undone in onDestroy.
		EventBus.getBus().register(this);
		tileWidth = SystemUtil.getScreenWidth(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home_college, container, false);
		this.setHasOptionsMenu(true);
		// Must be read before initInfo, which slices events and builds the title from it.
		index = getArguments().getInt("index",0);
		listView = rootView.findViewById(R.id.list_view);
		refreshPullDownView = rootView.findViewById(R.id.refresh_pull_down_view);
		bottomView = rootView.findViewById(R.id.bottom_view);
		ivQrCode = rootView.findViewById(R.id.iv_qr_code);
		initInfo(savedInstanceState);

		View filterBtn = rootView.findViewById(R.id.filter_btn);
		// The button stays hidden, but its click listener below is still attached.
		filterBtn.setVisibility(View.GONE);
		View leftBtn = rootView.findViewById(R.id.left_btn);
		rightBtn = rootView.findViewById(R.id.right_btn);

		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FilterHomeDataActivity.goActivty(getActivity(), MAP_COLLEGE_FILTER);
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// popItem passes an event to this callback, and a null event is ignored; the share
				// request only starts once an event is present.
				listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
					@Override
					public void popCurrentItem(final Event event) {
						if (event != null) {
							ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
								@Override
								public void callback(Chat chat, List<Comment> comments) {
									// The response can arrive after the fragment is detached, so
									// the activity is fetched and null-checked here instead of
									// being captured earlier.
									final FragmentActivity activity = getActivity();
									// ret equal to 1 is treated as success; any other value or a
									// missing chat shares nothing.
									if (ret == 1 && chat != null && activity != null) {
										// The avatar URL is signed only when FaceLoader returns a
										// non-empty one; otherwise the entry carries null for the
										// icon.
										final ShareEntry entry = new ShareEntry(5, chat.getAccountName() + " is live on " + activity.getResources().getString(R.string.app_name),
												!TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent(), chat.getShareUrl(), "",
												chat.getAccountName(), !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null);
										// The share dialog is started on the UI thread because the
										// callback thread is not assumed to be it.
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ShareHelper.sendShare(activity, entry);
											}
										});
									}
								}
							});
						}
					}
				});
			}
		});
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
					@Override
					public void popCurrentItem(final Event event) {
						if (event != null) {
							EventProxy.getInstance().forwardItem(138529L, event.getId(), 6, new BaseCallback() {
								@Override
								public void callback() {
									final FragmentActivity activity = getActivity();
									if (ret == 1 && activity != null) {
										// Recording the id lets onSwiped show the pressed,
										// disabled like state when that card comes up again.
										CacheMap.saveFavItemId(activity, event.getId());
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rightBtn.setImageResource(R.mipmap.like_college_pressed);
											}
										});
									}
								}
							});
						}
					}
				});
			}
		});
		return rootView;
	}


	/**
	 * Builds the card stack from the current index and wires the swipe, refresh and QR code
	 * behaviour; it runs from onCreateView, so it repeats each time the view is created.
	 */
	private void initInfo(Bundle savedInstanceState) {
		//设置item默认指示动画
		listView.setItemAnimator(new CardItemAnimator());
		// Removed cards animate out over 500 ms.
		listView.getItemAnimator().setRemoveDuration(500);

		// Both lists are cleared first so that a repeat call does not append a second copy of the
		// events.
		pageData.clear();
		mData.clear();

		if (events.size() > 0) {
			ActionBar actionBar = (((DefaultActivity) getActivity()).getSupportActionBar());
			if (null != actionBar) {
				((DefaultActivity) getActivity()).setActionBarTitle(events.get(index - 1).getTitle() + "   " + index + "/" + events.size());
			}
		}
		// Copies the tail of events from the one-based index onward into both lists, so the stack
		// never holds cards before the chosen one.
		for (int i = index - 1; i < events.size(); i++) {
			mData.add(events.get(i));
			pageData.add(events.get(i));
		}

		listAdapter = new CollegeEventAdapter(mData, pageData, getActivity(), savedInstanceState);
		listAdapter.setType(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		listView.setAdapter(listAdapter);

		// The callback gets the same mData list the adapter shows, so swipe handling and display
		// work on one list.
		cardCallback = new CardItemTouchHelperCallback<>(listView.getAdapter(), mData);
		cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {
			@Override
			public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, Event o, int direction) {
				// The next card is found by indexOf on the swiped event plus one, so duplicate
				// events resolve to the first match. Swiping the last event skips all updates. For
				// example, swiping events[1] of 5 checks events[2] and sets the title to "...
				// 3/5", because currentI is 2 and one is added for display.
				if (events.indexOf(o) + 1 < events.size()) {
					boolean isLiked = CacheMap.hasFavItemId(getContext(), events.get(events.indexOf(o) + 1).getId());
					// The button shows liked and is disabled only when the id is cached and
					// positive; otherwise it is reset to the default icon and enabled.
					if (isLiked && events.get(events.indexOf(o) + 1).getId() > 0) {
						rightBtn.setImageResource(R.mipmap.like_college_pressed);
						rightBtn.setEnabled(false);
					} else {
						rightBtn.setImageResource(R.mipmap.college_like_icon);
						rightBtn.setEnabled(true);
					}
					ActionBar actionBar = (((DefaultActivity) getActivity()).getSupportActionBar());
					if (null != actionBar) {
						int currentI = events.indexOf(o) + 1;
						((DefaultActivity) getActivity()).setActionBarTitle(events.get(events.indexOf(o) + 1).getTitle() + "   " + (currentI + 1) + "/" + events.size());
					}
				}
			}

			@Override
			public void onSwipedClear() {
				mData.clear();
				pageData.clear();
				mData.addAll(events);
				pageData.addAll(events);
				listAdapter.notifyDataSetChanged();
				if (mData.size() > 0) {
					ActionBar actionBar = (((DefaultActivity) getActivity()).getSupportActionBar());
					if (null != actionBar) {
						((DefaultActivity) getActivity()).setActionBarTitle(mData.get(0).getTitle() + "   1/" + mData.size());
					}
				}
			}
		});
		// The helper must exist before CardLayoutManager, which takes it, and is attached to the
		// list afterwards.
		ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
		final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
		listView.setLayoutManager(cardLayoutManager);
		touchHelper.attachToRecyclerView(listView);

		ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Only a live bitmap is saved; it is written as qrcode.jpg in the picture
				// directory, replacing any earlier file of that name.
				if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
					File dir = FileUtil.getDirectory("picture");
					dir.mkdirs();
					final File file = new File(dir, "qrcode.jpg");
					FileUtil.saveBitmap(qrCodeBitmap, file);
					// Fetches the current account's profile so the share entry can carry its name
					// and content, with the saved QR file path as the image.
					UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
						@Override
						public void callback(final Event event) {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
						if (ret == 1) {
							final ShareEntry entry = new ShareEntry(5, event.getAccountName() + " share " + activity.getResources().getString(R.string.app_name) + " with you",
									!TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent(), "http://app.share.example/conf/" + AppConfiguration.get().APP + ".html", "", event.getAccountName(), file.getAbsolutePath());
										ShareHelper.sendShare(activity, entry);
									}
								}
							});
						}
					});

				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh shows the full events list from the first item and stops the spinner
				// at once, since no network request is made.
				mData.clear();
				pageData.clear();
				mData.addAll(events);
				pageData.addAll(events);
				listAdapter.notifyDataSetChanged();
				refreshPullDownView.setRefreshing(false);
			}
		});
		// The launcher icon is round-tripped through PNG bytes to get a fresh bitmap, which is
		// then used as the centre logo of the QR code.
		Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bitmapByte = baos.toByteArray();
		Bitmap logoBitmap = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
		// The code is drawn 200 dp square, converted to pixels for the current screen density.
		qrCodeBitmap = EncodingUtils.createQRCode("http://app.share.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), logoBitmap);
		if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
			// The image is set through imageHandler, which queues the update to run later on the
			// handler's looper.
			imageHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment;
	 * handleMessage only shows qrCodeBitmap in ivQrCode.
	 */
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ivQrCode.setImageBitmap(qrCodeBitmap);
		}
	};

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getBus().unregister(this);
	}

	/**
	 * The adapter is rebuilt so that cards use the layout type for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		data.clear();
		screenChanged(newConfig);
	}

	private void screenChanged(Configuration newConfig) {
		// The adapter's items are copied out first, because both lists are cleared next and then
		// refilled from this copy.
		data.addAll(listAdapter.getData());
		mData.clear();
		pageData.clear();

		int listSize = listAdapter.getItemCount();
		// The old rows are reported as removed before the refill, and notifyDataSetChanged then
		// rebinds everything with the new type.
		listAdapter.notifyItemRangeRemoved(0, listSize);

		mData.addAll(data);
		pageData.addAll(data);
		listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		listAdapter.notifyDataSetChanged();

	}


	@Subscribe
	public void whenDataNeedFilter(FilterCollegeRefresh ev) {
		// Runs only when isSave is false; any other event leaves the stack untouched.
		if (!ev.isSave == true) {
			int distance = ev.distance;
			collegeType = ev.collegeType;
			minSat = ev.minSat;
			maxSat = ev.maxSat;
			mData.clear();
			pageData.clear();
			for (int i = 0; i < events.size(); i++) {
				// The event's coordinates and the configured position are passed to Util.distance,
				// and the result is truncated to an int.
				int trueDis = (int) Util.distance(events.get(i).getLat(), events.get(i).getLng(), AppConfiguration.get().lat, AppConfiguration.get().lng);
				// TotalLike must fall within minSat and maxSat, both ends included; for example,
				// with bounds 1000 and 1400, a TotalLike of 1200 passes and 1500 does not.
				if (events.get(i).TotalLike.intValue() >= minSat && events.get(i).TotalLike.intValue() <= maxSat) {
					// A collegeType of 0 accepts any InviteFlag; any other value must equal the
					// event's flag.
					boolean isInvite = collegeType == 0 || events.get(i).InviteFlag.intValue() == collegeType;//0 all
					if (isInvite && distance <= trueDis) {
						mData.add(events.get(i));
						pageData.add(events.get(i));
					}
				}
			}
			// When nothing matches, the dialog offers to restore the full list; Cancel leaves the
			// stack empty, and the dialog cannot be dismissed by touching outside it.
			if (mData.size() == 0) {
				AlertDialog dialog;
				dialog = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
						.setTitle("Tip")
						.setMessage("Sorry , No qualified data , Do you need to refresh all the data?")
						.setIcon(R.mipmap.shame)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								mData.addAll(events);
								pageData.addAll(events);
								listAdapter.notifyDataSetChanged();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			// Called whether or not the dialog was shown, so the filtered or empty result is
			// displayed at once.
			listAdapter.notifyDataSetChanged();
		}
	}
}
