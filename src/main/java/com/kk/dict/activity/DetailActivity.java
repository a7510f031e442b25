/*
 * Shows the detail page for one character. It reads an id, the character and its pinyin from the
 * launching intent, asks DataLoader and ExtraLoader for the full entry, and fills the header,
 * pinyin buttons, attribute fields and a web content panel as results arrive through
 * onDataReceived. Tapping the big character opens BiShunActivity or offers to download package 5.
 * Tapping a pinyin button plays audio or offers the voice package download. A broadcast receiver
 * follows download, unzip and delete events to refresh the movie state or re-request the entry,
 * and a banner ad is loaded at the bottom. Fields such as wordInfo, fromDb, hasMovie and
 * movieInstalled are shared between these callbacks, so the order of setup steps in onCreate
 * matters.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.dict.data.BaseLoader;
import com.kk.dict.data.ContentPaths;
import com.kk.dict.data.DataLoader;
import com.kk.dict.data.ExtraLoader;
import com.kk.dict.data.dict.model.WordInfo;
import com.kk.dict.data.download.DownloadQueue;
import com.kk.dict.data.download.model.SpecialInfo;
import com.kk.dict.data.extra.model.ExtraInfo;
import com.kk.dict.data.voice.VoiceManager;
import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.dictkx.provider.model.WordBrief;
import com.kk.dict.download.DownloadControl;
import com.kk.dict.stats.StatisticsAgent;
import com.kk.dict.util.AudioPaths;
import com.kk.dict.util.AudioPlayer;
import com.kk.dict.util.LogUtils;
import com.kk.dict.util.MovieStore;
import com.kk.dict.util.NetworkUtils;
import com.kk.dict.util.PackageFiles;
import com.kk.dict.view.ConfirmDialog;
import com.kk.dict.view.DetailContentView;
import com.kk.dict.view.FooterViewOfDetail;
import com.kk.dict.view.HeaderView;
import com.kk.dict.view.WordLineView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own listener for loader results, content readiness, back clicks and font
 * size changes; inner classes handle the tabs, pinyin touches, the toggle, paging and broadcasts.
 */
public class DetailActivity extends Activity implements View.OnClickListener,
		BaseLoader.Listener, DetailContentView.OnContentCheckListener,
		HeaderView.OnBackClickListener, WordLineView.OnFontSizeChangeListener {
	/**
	 * Intent extra keys read in onCreate; EXTRA_ID defaults to 0 there, which makes the page close
	 * at once.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_ZI = "zi";
	public static final String EXTRA_ZIPIN = "zipin";
	public static final String EXTRA_PINYIN = "pinyin";
        public static final String EXTRA_IS_QUERY_ALL="IsQueryAll";

	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_8 = 8;

	/**
	 * Id from the intent; 0 means no id was passed.
	 */
	private int wordId;
	/**
	 * Set from the Boolean result of data type 36; together with hasMovie it decides whether
	 * tapping the character can open BiShunActivity.
	 */
	private boolean fromDb = false;
	/**
	 * Looked up in MovieStore for wordId each time a type 36 result arrives.
	 */
	private boolean hasMovie = false;
	/**
	 * Cached result of DownloadControl.isInstalled(5), read again when package 5 is deleted or
	 * finishes unzipping.
	 */
	private boolean movieInstalled;
	/**
	 * Gate whether progress for package types 7 and 6 is passed on to PackageFiles; onDestroy
	 * clears both.
	 */
	private boolean kangxiActive;
	private boolean shuowenActive;

    private static final String PREFS_NAME = "share_tongyizi";
    private static final String KEY_IS_SHOW_FIRST = "isShowFirst";

	/**
	 * Font size last applied to the content; onResume compares it with the stored setting to
	 * decide whether to reload.
	 */
	private int fontSizeSetting;
	private ViewPager viewPager;
	private View thumbView;
	/**
	 * Pages served by WordPagerAdapter; initViews adds one inflated view, so the adapter count is
	 * one.
	 */
	private List<View> pageViews;
	private HeaderView header;
	private TextView bigWordView;
	/**
	 * Eight buttons, one per reading, filled in order by bindWordInfo.
	 */
	private Button[] pinyinButtons;
	private TextView radicalView;
	private TextView structureView;
	private TextView strokeView;
	private TextView strokeExtraView;
	private TextView wubiView;
	private TextView traditionalView;
	private LinearLayout traditionalLayout;
	private Button phraseButton;
	private Button otherButton;
	private Button shiyiButton;
	private ToggleButton wysToggle;
	private DetailContentView wysContent;
	private View wysDivider;
	private View placeholderView;
	private DownloadReceiver downloadReceiver;
	private Resources resources;

	private TouchListener touchListener;
	private TabClickListener tabClickListener;
	private CheckedListener checkedListener;
	private FooterViewOfDetail footerView;

	/**
	 * Starts as a stub built from the intent extras and is replaced by the full entry when a type
	 * 1 result arrives.
	 */
	private WordInfo wordInfo;
	private WordInfo relatedInfo;
	private ExtraInfo extraInfo;
	private SpecialInfo specialInfo;

        private ViewGroup bannerContainer;
        private BannerView bannerView;
	/**
	 * Builds the stub entry, rejects bad input, fires the early extra request, then runs setup in
	 * an order each step relies on. initViews creates the views the later calls touch.
	 * bindListeners comes before resetWysToggle so the toggle listener is attached.
	 * bannerContainer is found before initBanner adds the banner to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		resources = getResources();
		wordId = getIntent().getIntExtra(EXTRA_ID, 0);

		wordInfo = new WordInfo();
		wordInfo.id = wordId;
		wordInfo.zi = getIntent().getStringExtra(EXTRA_ZI);
		wordInfo.pinyin = getIntent().getStringExtra(EXTRA_PINYIN);
		// Defaults to 1 when the extra is missing.
		wordInfo.zipin = getIntent().getIntExtra(EXTRA_ZIPIN, 1);
		// Only a single character with a nonzero id is shown; an id of 0 or a two-character zi
		// closes the page. Returning here skips the receiver and banner setup, which is why
		// onDestroy checks both for null.
		if (wordId == 0 || wordInfo.zi.length() > 1) {
			finish();
			return;
		}

		// Read before the background is first drawn, since updateWordBackground branches on it.
		movieInstalled = DownloadControl.isInstalled(5);
		// Requests data type 36 for this word; onDataReceived turns its Boolean result into fromDb
		// and hasMovie and redraws the background.
		ExtraLoader.getInstance(getApplicationContext()).load(36, wordId, this);

		initViews();
		bindListeners();
		updateWordBackground();
		registerDownloadReceiver();
		adjustThumbWidth();
		selectFirstTab();
		resetWysToggle();
		onPostInit();

		bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);
		initBanner();
		// Loaded only after initBanner has created the view and set its listener, so every load
		// result is logged.
		bannerView.loadAD();

		// Full entry request; its type 1 result drives bindWordInfo and showWordContent.
		requestWordDetail();
		// Read last, so the first onResume sees the same size and does not reload.
		fontSizeSetting = DownloadSettings.getFontSizeSetting(this);

	}

	/**
	 * Page 0 is shown first, so its tab is marked red to match.
	 */
	private void selectFirstTab(){
		viewPager.setCurrentItem(0);
		shiyiButton.setTextColor(resources
				.getColor(R.color.text_red_ff3b30));
	}
	/**
	 * If the font size setting changed while this page was paused, the content is reloaded at the
	 * new size. The header is refreshed on each resume from wordInfo, which by then may hold the
	 * full entry rather than the intent stub.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int fontSize = DownloadSettings.getFontSizeSetting(this);
		if (fontSizeSetting != fontSize) {
			onFontSizeChanged(fontSize);
		}
		header.setWordInfo(new WordBrief(wordInfo.zi, wordInfo.pinyin, wordInfo.zipin, 4));
		StatisticsAgent.onResume(this);
		StatisticsAgent.logEvent(this, "detail_resume");
	}

	/**
	 * Decides what a tap on the big character does, with the same branches as
	 * updateWordBackground. If package 5 is blocked, nothing happens. If it is installed,
	 * BiShunActivity opens when the word has a movie, and a toast is shown otherwise. If it is not
	 * installed, a toast is shown when a download is already running; otherwise a confirm dialog
	 * offers the download.
	 */
	private void playMovieOrDownload() {
		if (DownloadControl.isBlocked(5)) {
			// 不做任何处理
		} else if (movieInstalled) {
			if (fromDb || hasMovie) {
				Intent intent = new Intent(this, BiShunActivity.class);
				intent.putExtra("id", wordId);
				intent.putExtra("from_db", fromDb);
				startActivity(intent);
				StatisticsAgent.logEvent(this, "detail_movie_play");
			} else {
				Toast.makeText(this, R.string.without_movie, Toast.LENGTH_SHORT)
						.show();
				StatisticsAgent.logEvent(this,
						"detail_movie_without_prompt");
			}
		} else {
			if (DownloadControl.isDownloading(5)) {
				Toast.makeText(this, R.string.package_downloading_before_dialog,
						Toast.LENGTH_SHORT).show();
			} else {
				int titleResId;
				// Mobile data is checked first so the dialog can name that case; with no network
				// at all only a toast is shown and no dialog is built.
				if (NetworkUtils.isMobileNetwork(this)) {
					titleResId = R.string.mobiledata_download_movie;
				} else if (NetworkUtils.isNetworkAvailable(this)) {
					titleResId = R.string.wifi_download_movie;
				} else {
					Toast.makeText(this, R.string.without_network_to_download,
							Toast.LENGTH_SHORT).show();
					return;
				}
				final ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setMessage(titleResId);
				dialog.setNegativeText(R.string.no);
				dialog.setPositiveText(R.string.yes);
				dialog.setNegativeListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The download starts only when PackageFiles reports room for package 5;
						// the dialog is dismissed either way.
						if (PackageFiles.hasSpaceFor(DetailActivity.this, 5)) {
							DownloadControl.startDownload(DetailActivity.this,
									5, false);
							Toast.makeText(DetailActivity.this,
									R.string.package_download_start,
									Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsAgent.onPause(this);
	}

	/**
	 * Only the big character uses this listener; the pinyin and tab buttons have their own.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(bigWordView)) {
			playMovieOrDownload();
			StatisticsAgent.logEvent(this, "detail_movie_click");
		}
	}

	/**
	 * Code 0 means no network and only shows a toast; codes 1 to 4 offer package 1 with a title
	 * chosen by getDownloadTitleRes. If package 1 is already downloading, it is resumed instead
	 * and no dialog is shown. Any other code is logged.
	 */
	private void showDownloadDialog(int downloadType) {
		int titleResId;
		switch (downloadType) {
		case 0:
			Toast.makeText(this, R.string.without_network_to_download,
					Toast.LENGTH_SHORT).show();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (DownloadControl.isDownloading(1)) {
				DownloadControl.resumeDownload(1);
				Toast.makeText(this, R.string.package_downloading,
						Toast.LENGTH_SHORT).show();
				break;
			}

			final ConfirmDialog dialog = new ConfirmDialog(this);
			titleResId = getDownloadTitleRes(downloadType);
			dialog.setMessage(titleResId);
			dialog.setNegativeText(R.string.no);
			dialog.setPositiveText(R.string.yes);
			dialog.setNegativeListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PackageFiles.hasSpaceFor(DetailActivity.this, 1)) {
						DownloadControl.startDownload(
								DetailActivity.this, 1, false);
						Toast.makeText(DetailActivity.this,
								R.string.package_download_start,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		default:
			LogUtils.logUnexpected(downloadType);
			break;
		}
	}

	/**
	 * Maps codes 1, 2 and 4 to their own titles; code 3 and any unexpected code keep the default
	 * set before the switch.
	 */
	private int getDownloadTitleRes(int downloadType) {
		int titleResId = R.string.detail_xiangjie_header_toast_title_download_wifi;
		switch (downloadType) {
		case 1:
			titleResId = R.string.detail_xiangjie_header_toast_title_update_wifi;
			break;
		case 2:
			titleResId = R.string.detail_xiangjie_header_toast_title_update_mobiledata;
			break;
		case 3:
			break;
		case 4:
			titleResId = R.string.detail_xiangjie_header_toast_title_download_mobiledata;
			break;
		default:
			LogUtils.logUnexpected(downloadType);
			break;
		}
		return titleResId;
	}

	/**
	 * Clears both progress flags, then unregisters the receiver, which is null when onCreate
	 * returned early.
	 */
	@Override
	protected void onDestroy() {
		kangxiActive = false;
		shuowenActive = false;
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		// Null, like downloadReceiver, when onCreate finished early. Stops the banner's refresh.
		if (bannerView != null) {
			bannerView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches loader results by data type. Type 1 replaces wordInfo with the full entry, fills
	 * the fields and content, and chains a type 9 request. Type 9 reloads the content and copies
	 * its html into wordInfo, so a later font size change reloads the same file. Type 36 updates
	 * the movie state. Types 37, 1000 and 5000 are only stored, 7 and 6000 are ignored, and any
	 * other type is logged.
	 */
	@Override
	public void onDataReceived(int dataType, Object result) {
		switch (dataType) {
		case 1:
			wordInfo = (WordInfo) result;
			// Chained request built from the new entry; its result is handled by case 9.
			DataLoader.getInstance(this).load(7, wordInfo, 9, 51L, this);
			bindWordInfo();

			showWordContent(wordInfo);
			break;
		case 7:
			break;
		case 9:
			showWordContent((WordInfo) result);
			wordInfo.html = ((WordInfo) result).html;
			break;
		case 36:
			// Only a Boolean result is used; any other object leaves the movie state as it was.
			if (result instanceof Boolean) {
				fromDb = (Boolean) result;
				hasMovie = MovieStore.getInstance().isMovieAvailable(wordId);
				updateWordBackground();
			}
			break;
		case 37:
			extraInfo = (ExtraInfo) result;
			break;
		case 1000:
			specialInfo = (SpecialInfo) result;
			break;
		case 5000:
			relatedInfo = (WordInfo) result;
			break;
		case 6000:
			break;
		default:
			LogUtils.logUnexpected(dataType);
		}
	}

	/**
	 * Defaults to true, so the first hint keeps showing until onCloseFirstHint saves false. Mode 0
	 * is Context.MODE_PRIVATE.
	 */
	private boolean isFirstShow(){
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(KEY_IS_SHOW_FIRST, true); 
    }
    
    private void saveFirstShow(boolean isFirstShow){
		SharedPreferences.Editor editor = getSharedPreferences(
				PREFS_NAME, 0).edit();
		editor.putBoolean(KEY_IS_SHOW_FIRST, isFirstShow);
		// commit writes synchronously before returning.
		editor.commit();
    }

	/**
	 * When the content view is shown (toggle unchecked), the answer depends on whether it has
	 * loaded or been laid out; for any other view, or while the toggle hides it, this returns
	 * true.
	 */
	@Override
	public boolean shouldHandleContent(DetailContentView view) {
		if (view.equals(wysContent) && !wysToggle.isChecked()) {
			return isContentReady(view);
		} else {
			return true;
		}
	}

	/**
	 * Looks up the fixed views. The content page is inflated separately, and its toggle, divider
	 * and content view are found inside it before it becomes the adapter's page.
	 */
	private void initViews() {
		header = (HeaderView) findViewById(R.id.detail_header_id);
		header.setTitleText(R.string.detail_page);

		bigWordView = (TextView) findViewById(R.id.text_big_word);
		bigWordView.setText(wordInfo.zi);

		// Eight slots in layout order; bindWordInfo makes visible only the ones it fills.
		pinyinButtons = new Button[8];
		pinyinButtons[0] = (Button) findViewById(R.id.button_pinyin_0);
		pinyinButtons[1] = (Button) findViewById(R.id.button_pinyin_1);
		pinyinButtons[2] = (Button) findViewById(R.id.button_pinyin_2);
		pinyinButtons[3] = (Button) findViewById(R.id.button_pinyin_3);
		pinyinButtons[4] = (Button) findViewById(R.id.button_pinyin_4);
		pinyinButtons[5] = (Button) findViewById(R.id.button_pinyin_5);
		pinyinButtons[6] = (Button) findViewById(R.id.button_pinyin_6);
		pinyinButtons[7] = (Button) findViewById(R.id.button_pinyin_7);

		radicalView = (TextView) findViewById(R.id.text_bushou);
		structureView = (TextView) findViewById(R.id.text_jiegou);
		strokeView = (TextView) findViewById(R.id.text_bihua);
		strokeExtraView = (TextView) findViewById(R.id.text_buwai);
		wubiView = (TextView) findViewById(R.id.text_wubi);
		traditionalView = (TextView) findViewById(R.id.text_fanti);
		traditionalLayout = (LinearLayout) findViewById(R.id.linear_fanti);

		phraseButton = (Button) findViewById(R.id.button_ciyu);
		otherButton = (Button) findViewById(R.id.button_other);
		shiyiButton = (Button) findViewById(R.id.button_shiyi);

		thumbView = findViewById(R.id.detail_thumb_id);
		viewPager = (ViewPager) findViewById(R.id.detail_viewpager_id);
		pageViews = new LinkedList<View>();

		// Inflated with a null parent because the adapter adds it to the ViewPager itself.
		View view = getLayoutInflater().inflate(R.layout.detail_shiyi, null);
		wysToggle = (ToggleButton) view
				.findViewById(R.id.togglebutton_header_wys_id);
		wysDivider = view.findViewById(R.id.line_dot_wys_id);
		wysContent = (DetailContentView) view.findViewById(R.id.detail_wys_id);

		pageViews.add(view);

		viewPager.setAdapter(new WordPagerAdapter());

	}

	/**
	 * Runs after initViews has created wysContent. The hint flag comes from preferences, so a
	 * closed hint stays closed on later visits.
	 */
	private void onPostInit() {
		wysContent.setOnWebViewLoadFinishedListener(this);
		wysContent.setFirstHintShown(isFirstShow());
	}

	/**
	 * Makes the tab indicator one third of the screen width, one width per tab; e.g. a 1080 px
	 * screen gives 360 px. PageChangeListener moves it in multiples of its own width.
	 */
	private void adjustThumbWidth() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumbView
				.getLayoutParams();
		int width = PackageFiles.getScreenWidth(this) / 3;
		lp.width = width;
		thumbView.setLayoutParams(lp);
	}

	/**
	 * A view counts as ready once it reports loaded or has a nonzero height.
	 */
	private boolean isContentReady(DetailContentView view) {
		return view.isLoaded() || view.getHeight() != 0;
	}

	/**
	 * Pinyin buttons get a touch listener rather than a click listener so they can change
	 * background on press and play on release.
	 */
	private void bindListeners() {
		touchListener = new TouchListener();
		tabClickListener = new TabClickListener();
		checkedListener = new CheckedListener();

		header.setOnBackClickListener(this);

		bigWordView.setOnClickListener(this);
		for (Button button : pinyinButtons) {
			button.setOnTouchListener(touchListener);
		}
		shiyiButton.setOnClickListener(tabClickListener);
		phraseButton.setOnClickListener(tabClickListener);
		otherButton.setOnClickListener(tabClickListener);

		wysToggle.setOnCheckedChangeListener(checkedListener);

		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	/**
	 * Shows the play-style background whenever a tap can act: package 5 is not blocked and is
	 * either not installed (the tap offers a download) or installed with a movie for this word.
	 * Keep it in step with playMovieOrDownload.
	 */
	private void updateWordBackground() {
		if (DownloadControl.isBlocked(5)) {
			bigWordView.setBackgroundResource(R.drawable.detail_word_bg);
		} else if (movieInstalled) {
			if (fromDb || hasMovie) {
				bigWordView
						.setBackgroundResource(R.drawable.detail_word_play_selector);
			} else {
				bigWordView.setBackgroundResource(R.drawable.detail_word_bg);
			}
		} else {
			bigWordView
					.setBackgroundResource(R.drawable.detail_word_play_selector);
		}
	}

	/**
	 * Covers the eight actions handled in DownloadReceiver; onDestroy unregisters it.
	 */
	private void registerDownloadReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_download_start");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_download_step");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_download_pause");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_download_finished");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_start");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_step");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_unzip_finished");
		intentFilter.addAction("com.kk.dict.dictkx.action.broadcast_delete_finished");
		downloadReceiver = new DownloadReceiver();
		registerReceiver(downloadReceiver, intentFilter);
	}

	/**
	 * Requests data type 1 for wordId; DownloadReceiver calls it again after package 6 unzips.
	 */
	private void requestWordDetail() {
		DataLoader.getInstance(this).load(1, wordId, 81014L, this);
	}

	/**
	 * Fills the attribute fields from the full entry. Pinyin readings are separated by "#" and
	 * fill the buttons in order, each keeping the bare reading as its tag for audio; e.g. "a#b"
	 * shows "[a]" and "[b]" on buttons 0 and 1. The string must hold at most eight readings, one
	 * per button.
	 */
	private void bindWordInfo() {
		if (!TextUtils.isEmpty(wordInfo.pinyin)) {
			String[] pinyins = wordInfo.pinyin.split("#");
			for (int i = 0; i < pinyins.length; i++) {
				String pinyin = "[" + pinyins[i] + "]";
				pinyinButtons[i].setTag(pinyins[i]);
				pinyinButtons[i].setText(pinyin);
				pinyinButtons[i].setVisibility(View.VISIBLE);
			}
		}
		radicalView.setText(wordInfo.radical);
		structureView.setText(getStructureName(wordInfo.structure));
		wubiView.setText(wordInfo.wubi);
		// With no traditional form the row is hidden but keeps its space, because INVISIBLE is
		// used rather than GONE.
		if (TextUtils.isEmpty(wordInfo.traditional)) {
			traditionalLayout.setVisibility(View.INVISIBLE);
		} else {
			traditionalLayout.setVisibility(View.VISIBLE);
			// Separators are dropped; e.g. "X#Y" is shown as "XY".
			String traditional = wordInfo.traditional.replace("#", "");
			traditionalView.setText(traditional);
		}

		// The same template is formatted with each of the two counts.
		String strokeTemplate = resources.getString(R.string.bihua);
		strokeView.setText(String.format(strokeTemplate, wordInfo.strokeCount));
		strokeExtraView.setText(String.format(strokeTemplate,
				wordInfo.strokeExtraCount));
	}

	/**
	 * With no html, the toggle is hidden and checked, which hides the content through
	 * CheckedListener, and the view is put in state 1. Otherwise the file is loaded and the state
	 * is 2. The final updateWysVisibility covers the branch where setChecked is not called, and
	 * the case where the toggle was already checked so no listener fired.
	 */
	private void showWordContent(WordInfo wordInfo) {
		wysContent.setOnWebViewLoadFinishedListener(this);

		if (TextUtils.isEmpty(wordInfo.html)) {
			wysToggle.setVisibility(View.GONE);
			wysToggle.setChecked(true);
			wysContent.setShow(1);
		} else {
			// Content directory plus the entry's html name; onFontSizeChanged builds the same
			// path.
			String path = ContentPaths.getContentDir(this) + wordInfo.html;
			wysContent.setWebContent(path);
			wysContent.setShow(2);
		}
		updateWysVisibility(wysToggle);

	}

	/**
	 * Offers package 2 when VoiceManager reports it is not installed; if that package is already
	 * downloading, only a toast is shown. The flow matches showVoiceUpgradeDialog apart from the
	 * message texts.
	 */
	private void showVoiceDownloadDialog() {
		int titleResId;
		if (DownloadControl.isDownloading(2)) {
			Toast.makeText(this, R.string.package_downloading_before_dialog,
					Toast.LENGTH_SHORT).show();
		} else {
			if (NetworkUtils.isMobileNetwork(this)) {
				titleResId = R.string.mobiledata_download_voice_package;
			} else if (NetworkUtils.isNetworkAvailable(this)) {
				titleResId = R.string.wifi_download_voice;
			} else {
				Toast.makeText(this, R.string.without_network_to_download,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(titleResId);
			dialog.setNegativeText(R.string.no);
			dialog.setPositiveText(R.string.yes);
			dialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PackageFiles.hasSpaceFor(DetailActivity.this, 2)) {
						DownloadControl.startDownload(
								DetailActivity.this, 2, false);
						Toast.makeText(DetailActivity.this,
								R.string.package_download_start,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Offers to download package 2 again when VoiceManager reports it needs an upgrade, using the
	 * same start call as a fresh download.
	 */
	private void showVoiceUpgradeDialog() {
		int titleResId;
		if (DownloadControl.isDownloading(2)) {
			Toast.makeText(this, R.string.package_downloading_before_dialog,
					Toast.LENGTH_SHORT).show();
		} else {
			if (NetworkUtils.isMobileNetwork(this)) {
				titleResId = R.string.mobiledata_upgrade_voice_package;
			} else if (NetworkUtils.isNetworkAvailable(this)) {
				titleResId = R.string.wifi_upgrade_voice;
			} else {
				Toast.makeText(this, R.string.without_network_to_download,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(titleResId);
			dialog.setNegativeText(R.string.no);
			dialog.setPositiveText(R.string.yes);
			dialog.setNegativeListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PackageFiles.hasSpaceFor(DetailActivity.this, 2)) {
						DownloadControl.startDownload(
								DetailActivity.this, 2, false);
						Toast.makeText(DetailActivity.this,
								R.string.package_download_start,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Maps structure codes 1 to 9 to localized names; any other code is logged and gives an empty
	 * string, so the field is blank.
	 */
	private String getStructureName(int type) {
		String jiegou = "";
		switch (type) {
		case 1:
			jiegou = getResources().getString(R.string.jiegou_single);
			break;
		case 2:
			jiegou = getResources().getString(R.string.jiegou_up_down);
			break;
		case 3:
			jiegou = getResources().getString(R.string.jiegou_up_middle_down);
			break;
		case 4:
			jiegou = getResources().getString(R.string.jiegou_left_right);
			break;
		case 5:
			jiegou = getResources().getString(R.string.jiegou_left_and_right);
			break;
		case 6:
			jiegou = getResources().getString(R.string.jiegou_half_rounded);
			break;
		case 7:
			jiegou = getResources().getString(R.string.jiegou_all_rounded);
			break;
		case 8:
			jiegou = getResources().getString(R.string.jiegou_nest);
			break;
		case 9:
			jiegou = getResources().getString(R.string.jiegou_grade);
			break;
		default:
			LogUtils.logUnexpected(type);
		}
		return jiegou;
	}

	/**
	 * Unchecked means the content is shown; listeners are bound by now, so a change here runs
	 * CheckedListener.
	 */
	private void resetWysToggle() {
		wysToggle.setChecked(false);
	}

	/**
	 * Checked hides the content and its divider, and unchecked shows them; calls for any other
	 * toggle change nothing.
	 */
	private void updateWysVisibility(ToggleButton button) {
		if (button.isChecked()) {
			if (button.equals(wysToggle)) {
				wysContent.setVisibility(View.GONE);
				wysDivider.setVisibility(View.GONE);
			}
		} else {
			if (button.equals(wysToggle)) {
				wysContent.setVisibility(View.VISIBLE);
				wysDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps the three tabs to pages 0, 1 and 2, and logs the two that are not the first.
	 */
	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.equals(shiyiButton)) {
				viewPager.setCurrentItem(0);
			} else if (v.equals(phraseButton)) {
				viewPager.setCurrentItem(1);
				StatisticsAgent.logEvent(DetailActivity.this, "detail_zuci_click");
			} else if (v.equals(otherButton)) {
				viewPager.setCurrentItem(2);
				StatisticsAgent.logEvent(DetailActivity.this, "detail_chengyu_click");
			}
		}
	}

	/**
	 * On press the button turns gray and true is returned, so the matching release is delivered
	 * here. On release the background is cleared and the voice package state picks one action: a
	 * download dialog, an upgrade dialog, or playback of the reading stored in the tag by
	 * bindWordInfo.
	 */
	private class TouchListener implements View.OnTouchListener {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Masking drops the pointer index bits before the action is compared.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.color.gray_f6f6f6);
				return true;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(android.R.color.transparent);
				StatisticsAgent.logEvent(DetailActivity.this, "detail_voice_click");
				if (!VoiceManager.getInstance().isInstalled()) {
					showVoiceDownloadDialog();
				} else {
					if (VoiceManager.getInstance().needsUpgrade()) {
						showVoiceUpgradeDialog();
					} else {
						AudioPlayer.play(AudioPaths.getPath((String) v
								.getTag()));
					}
				}
				break;
			}
			// Release and every action other than press fall through to false.
			return false;
		}
	}

	private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton,
				boolean isChecked) {

			// The cast relies on the listener being attached only to ToggleButtons;
			// updateWysVisibility ignores any toggle other than wysToggle.
			ToggleButton button = (ToggleButton) compoundButton;
			updateWysVisibility(button);
		}
	}

	/**
	 * Serves the views in pageViews directly; each view is its own key, so isViewFromObject
	 * compares by identity.
	 */
	private class WordPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means no page state is saved, and restoreState has nothing to
			// restore.
			return null;
		}

		@Override
		public void finishUpdate(View container) {

		}

	}

	/**
	 * pageIndex holds the previous page, so the thumb slides from there and that tab's text
	 * returns to gray. Offsets are in thumb widths: going from page 0 to page 2 slides the thumb
	 * two widths, 720 px for a 360 px thumb.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private int pageIndex = 0;

		@Override
		public void onPageSelected(int position) {
			AnimationSet set = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, pageIndex,
					TranslateAnimation.RELATIVE_TO_SELF, position,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			translate.setDuration(100);
			set.addAnimation(translate);
			// Fill-after keeps the thumb drawn at the end position, since a view animation does
			// not move the view's layout.
			set.setFillAfter(true);
			thumbView.startAnimation(set);
			// Array order must match the pages TabClickListener selects for each tab.
			Button[] tabButtons = new Button[] { shiyiButton, phraseButton,
					otherButton };
			tabButtons[pageIndex].setTextColor(resources
					.getColor(R.color.text_gray_333333));
			tabButtons[position].setTextColor(resources.getColor(R.color.text_red_ff3b30));
			pageIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	/**
	 * Opens PinyinResultActivity with the two strings given at construction as the "py" and
	 * "pinyin" extras.
	 */
	private class PinyinClickListener implements View.OnClickListener {
		private String py;
		private String pinyin;

		public PinyinClickListener(String py, String pinyin) {
			this.py = py;
			this.pinyin = pinyin;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DetailActivity.this, PinyinResultActivity.class);
			intent.putExtra("py", py);
			intent.putExtra("pinyin", pinyin);
			startActivity(intent);
		}
	}

	@Override
	public void onBackClick() {
		finish();
	}

	/**
	 * Also called from onResume. The new size is recorded even when there is no html to reload.
	 * Forcing the content visible before updateWysVisibility lets the toggle have the final say: a
	 * checked toggle hides it again.
	 */
	@Override
	public void onFontSizeChanged(int fontSize) {
		fontSizeSetting = fontSize;
		if (!TextUtils.isEmpty(wordInfo.html)) {
			String path = ContentPaths.getContentDir(this) + wordInfo.html;
			wysContent.setWebContentOfFontSizeChange(path);
			wysContent.setVisibility(View.VISIBLE);
			updateWysVisibility(wysToggle);
		}
	}

	/**
	 * Handles the eight actions registered in onCreate. A delete result is checked on its own
	 * first; the rest form one else-if chain. Progress for type 1 is passed on only for foreground
	 * work, and progress for types 7 and 6 only while their flags are set. The background extras
	 * default to true, so a missing extra counts as background.
	 */
	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.kk.dict.dictkx.action.broadcast_delete_finished")) {
				boolean success = intent.getBooleanExtra(
						"param_delete_result", false);
				// Failed or unreported deletes change nothing.
				if (!success) {
					return;
				}
				int type = intent.getIntExtra("param_delete_type", 0);
				switch (type) {
				// After package 5 is deleted, its installed state is read again and type 36
				// reloaded, which redraws the big character's background.
				case 5:
					movieInstalled = DownloadControl
							.isInstalled(5);
					ExtraLoader.getInstance(getApplicationContext()).load(
							36, wordId,
							DetailActivity.this);
					break;
				}
			}

			if (action.equals("com.kk.dict.dictkx.action.broadcast_download_start")) {
				int type = intent.getIntExtra("param_download_type", 0);
				boolean inBackground = intent.getBooleanExtra(
						"param_download_background", true);
				switch (type) {
				case 1:
					break;
				case 7:
					if (kangxiActive) {
					}
					break;
				case 6:
					if (shuowenActive) {
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_step")) {
				int type = intent.getIntExtra("param_download_type", 0);
				int progress = intent.getIntExtra("param_download_step", 0);
				boolean inBackground = intent.getBooleanExtra(
						"param_download_background", true);
				switch (type) {
				case 1:
					if (!inBackground) {
						PackageFiles.setDownloadProgress(1,
								progress);
					}
					break;
				case 7:
					if (kangxiActive) {
						PackageFiles.setDownloadProgress(type, progress);
					}
					break;
				case 6:
					if (shuowenActive) {
						PackageFiles.setDownloadProgress(type, progress);
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_finished")) {
				int type = intent.getIntExtra("param_download_type", 0);
				boolean success = intent.getBooleanExtra("param_download_result",
						false);
				boolean inBackground = intent.getBooleanExtra(
						"param_download_background", true);
				switch (type) {
				case 1:
					// Only a successful foreground download of type 1 moves its progress to 100.
					if (!inBackground) {
						if (success) {
							PackageFiles.setDownloadProgress(1,
									100);
						} else if (DownloadQueue.getInstance().isBusy()) {
						}
					}
					break;
				case 7:
					if (kangxiActive && success) {
						PackageFiles.setDownloadProgress(type, 100);
					}
					break;
				case 6:
					if (shuowenActive && success) {
						PackageFiles.setDownloadProgress(type, 100);
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_download_pause")) {
				int type = intent.getIntExtra("param_download_type", 0);
				boolean inBackground = intent.getBooleanExtra(
						"param_download_background", true);
				switch (type) {
				case 1:
					if (!inBackground) {
						if (DownloadQueue.getInstance().isBusy()) {
						}
					}
					break;
				case 7:
					if (kangxiActive) {
					}
					break;
				case 6:
					if (shuowenActive) {
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_start")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				boolean inBackground = intent.getBooleanExtra(
						"param_unzip_background", true);
				switch (type) {
				case 1:
					if (!inBackground) {
						PackageFiles.setUnzipProgress(1, 0);
					}
					break;
				case 7:
					if (kangxiActive) {
						PackageFiles.setUnzipProgress(type, 0);
					}
					break;
				case 6:
					if (shuowenActive) {
						PackageFiles.setUnzipProgress(type, 0);
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_step")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				int progress = intent.getIntExtra("param_unzip_step", 0);
				boolean inBackground = intent.getBooleanExtra(
						"param_unzip_background", true);
				switch (type) {
				case 1:
					if (!inBackground) {
						PackageFiles.setUnzipProgress(1,
								progress);
					}
					break;
				case 7:
					if (kangxiActive) {
						PackageFiles.setUnzipProgress(type, progress);
					}
					break;
				case 6:
					if (shuowenActive) {
						PackageFiles.setUnzipProgress(type, progress);
					}
				}
			} else if (action.equals("com.kk.dict.dictkx.action.broadcast_unzip_finished")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				boolean success = intent.getBooleanExtra("param_unzip_result",
						false);
				switch (type) {
				case 1:
					if (!success && DownloadQueue.getInstance().isBusy()) {
					}
					break;
				// A successful unzip of package 5 refreshes the movie state the same way a delete
				// does.
				case 5:
					if (success) {
						movieInstalled = DownloadControl
								.isInstalled(5);
						ExtraLoader.getInstance(getApplicationContext())
								.load(36, wordId, DetailActivity.this);
					}
					break;
				case 6:
					// After package 6 unzips successfully, the whole entry is requested again.
					if (success) {
						requestWordDetail();
					}
					break;
				case 7:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Saving false keeps the hint hidden on later visits, because isFirstShow defaults to true.
	 */
	@Override
	public void onCloseFirstHint() {
		saveFirstShow(false);
	}

    /**
     * Creates the banner, turns on its close button and listener, then adds it to bannerContainer;
     * onCreate calls loadAD afterwards. Each listener callback logs one result value under
     * "ads_detail", and onNoAD also logs the error code.
     */
    private void initBanner() {
        bannerView = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_PLACEMENT_ID");
        StatisticsAgent.logEvent(this, "ads_detail","ads_detail_result", "BannerView");
        // 设置广告轮播时长
        bannerView.setRefresh(30);
        bannerView.setShowClose(true);
        bannerView.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(int errorCode) {
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "error");
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_error", "errorCode:"+errorCode);
            }

            @Override
            public void onADReceiv() {
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "loadOk");
            }

            @Override
            public void onADExposure() {
                super.onADExposure();
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "showOk");
            }

            @Override
            public void onADClosed() {
                super.onADClosed();
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "closed");
            }

            @Override
            public void onADClicked() {
                super.onADClicked();
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "Clicked");
            }

            @Override
            public void onADLeftApplication() {
                super.onADLeftApplication();
            	StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "LeftApplication");
            }

            @Override
            public void onADOpenOverlay() {
                super.onADOpenOverlay();
                StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "OpenOverlay");
            }

            @Override
            public void onADCloseOverlay() {
                super.onADCloseOverlay();
                StatisticsAgent.logEvent(DetailActivity.this, "ads_detail","ads_detail_result", "CloseOverlay");
            }
        });
        // bannerContainer must already be found, which onCreate does just before calling this.
        bannerContainer.addView(bannerView);
    }
}
