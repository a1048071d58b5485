/*
 * Runs a radio player: it binds to PlayerService, lists "name×url" stations stored in
 * SharedPreferences and refreshed from a server, and polls the service every 500 ms to keep row
 * icons, the now-playing title, cover art and the logo animation in step. Around playback it sets
 * an exact wake-up alarm that holds a local sound while the last station is not ready, runs a
 * sleep timer that stops the service and finishes, spaces interstitial ads with a three-minute
 * gate, and starts flexible updates. playerService is null until binding completes and after
 * disconnect, so its calls sit in try blocks.
 */
package com.mivazo.radio.radios93fm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.media3.common.Player;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import helpers.NotificationHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MainActivity extends AppCompatActivity {
	/**
	 * Starts as an empty player so that the release calls in handleAlarmIntent and onDestroy have
	 * an object to act on. handleAlarmIntent replaces it with one built from the alarm sound
	 * resource.
	 */
	private MediaPlayer alarmPlayer = new MediaPlayer();
	private CoverArtFetcher artCoverLoader = null;
	private TextView titleText; private ImageView logoImage;
	private Intent launchIntent; private IPlayerService playerService;
	/**
	 * currentStreamUrl ties list rows to playback: StationAdapter styles, and updatePlayerState
	 * re-icons, the row whose URL part equals it. It stays empty until a station is chosen or read
	 * from stored entry 0.
	 */
	private String currentTitle = "", currentStreamName = "",
			currentStreamUrl = ""; private boolean alarmRinging = false,
					isScrolling = false; private ArrayList<String> stations = new ArrayList<>();
	/**
	 * tickCounter counts foreground ticks of updatePlayerState. logoIndex cycles 1 to 10 through
	 * the logo drawables. clickCount counts logo taps and paces the logo interstitial.
	 */
	int tickCounter = 0; private int logoIndex = 1, clickCount = 0; private MainActivity self;
	private LinearLayout coverContainer; private SharedPreferences prefs;
	StationAdapter stationAdapter; private ImageView coverImage, coverImageSmall;
	/**
	 * Each entry is a display name and a stream URL joined by the "×" character. Every reader
	 * splits on it, taking part 0 as the name and part 1 as the URL. These entries seed storage
	 * when no station count is stored.
	 */
	private final String[] defaultStations = {
			"Rádio 93 FM Rio de Janeiro×https://playerservices.streamtheworld.com/api/livestream-redirect/FM93AAC.aac",
			"Band 93 FM Três Lagoas×https://ice.fabricahost.com.br/culturafmtreslagoas",
			"Radio 93 FM Jequié×https://stm3.mestrestream.xyz:7054/stream",
			"93 FM Pedro Leopoldo×https://ice.fabricahost.com.br/93fmpedroleopoldo",
			"Rádio Nativa FM 93.5 Itajaí×https://ice.fabricahost.com.br/nativafmlitoral",
			"Rádio FM 93.1 Vacaria×https://player.conectastreaming.com/proxy/6708",
			"Rádio 93 FM Adamantina×http://142.4.192.161:9302/;",
			"Radio Tropical 93.3 FM Virgem da Lapa×http://stm2.painelvox.com:6680/;",
			"Rádio 93,9 FM São Fidélis×http://streaming10.hstbr.net:8264/live",
			"Rádio FM 93 Play Formiga×http://srv27.brasilstream.com.br:8433/stream",
			"Nova Ingá Fm 93,3 Maringá×https://ice.fabricahost.com.br/93fmmaringa",
			"Jovem Pan FM 93.1 Sinop×https://sc1s.cdn.upx.com:9006/stream",
			"Cidade 93.5 FM Criciúma×http://rrdns-rcr.webnow.com.br/urussanga.aac",
			"Rádio 93 FM Bahía×https://stream.zeno.fm/zjd9roclytrvv"
	};

	/**
	 * Binding is what gives this activity playerService. Every use of the field has to cope with
	 * it being null before connection and after disconnect.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// asInterface wraps the raw binder in the IPlayerService proxy that the rest of the
			// class calls.
			playerService = IPlayerService.PlayerServiceStub.asInterface(service);
			// Hands the intent that opened this activity to the service. A failure only raises a
			// toast with the exception message.
			try { playerService.getNowPlayingIntent(launchIntent);
			} catch (Exception e) {
				showToast(e.getMessage());
			}

			// From Android O a started service must go to the foreground, so
			// startForegroundService is used there. The service then has a few seconds to call
			// startForeground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(new Intent(self, PlayerService.class));
			// The polling loop starts only here, so its first tick already has a bound service.
			// This callback runs on the main thread after onCreate has returned, so the views and
			// adapter that the loop touches are set.
			mainHandler.post(updateTask);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After this, calls on playerService throw NullPointerException. The surrounding try
			// blocks swallow it, and isIdleState and isReadyState read the failure as true.
			playerService = null;
		}
	};

	/**
	 * playing is this activity's own record of whether a station should be sounding;
	 * updatePlayerState re-sends play when it is true and the player is idle. inBackground is set
	 * in onPause and cleared in onResume.
	 */
	private boolean playing = false, inBackground = false;
	/**
	 * Milliseconds left on the sleep timer, or 0 when none runs. showSleepTimerDialog and
	 * onMenuOpened choose their mode by whether it is 0.
	 */
	private long timerMillis = 0;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every 500 ms on the main looper, so updatePlayerState always runs on the UI
	 * thread. onDestroy removes it together with every other mainHandler callback.
	 */
	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			updatePlayerState();
			mainHandler.postDelayed(this, 500);
		}
	};

	// --- Alarm Permission Handling ---
	// Handles Android 12+ (SCHEDULE_EXACT_ALARM) and Android 14+ (USE_FULL_SCREEN_INTENT)
	private void checkAlarmPermissions() {
		// Each missing grant shows its prompt and returns, so the alarm picker opens only on a
		// call where every check passes. After granting, the user opens the menu item again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarmManager == null) return;

			if (!alarmManager.canScheduleExactAlarms()) {
				// Deny: redirect user to system settings
				showExactAlarmDialog(getString(R.string.exact_alarm_title), getString(R.string.exact_alarm_message));
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			if (!notificationManager.canUseFullScreenIntent()) {
				// Deny: redirect user to system settings
				showFullScreenDialog(getString(R.string.full_screen_title), getString(R.string.full_screen_message));
				return;
			}
		}
		// From Android 13 the notification permission is requested through permissionLauncher, and
		// handlePermissionResult toasts a denial.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
				requestPermission(Manifest.permission.POST_NOTIFICATIONS);
				return;
		}

		View v = View.inflate(this, R.layout.dialog_alarm, null);
		final TimePicker timePicker = v.findViewById(R.id.time_picker);
		final TextView volumeText = v.findViewById(R.id.volume_text);
		final SeekBar volumeBar = v.findViewById(R.id.volume_seekbar);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label is a three-digit zero-padded percentage; for example, progress 7 shows
				// "007%".
				volumeText.setText(String.format(Locale.US, "%03d", seekBar.getProgress()) + "%");
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// setProgress notifies the listener attached above when the value changes, which fills the
		// label. The start value is the volume saved with the last alarm, or 100.
		volumeBar.setProgress(prefs.getInt("JacinaZaAlarm", 100));

		timePicker.setIs24HourView(Boolean.TRUE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// When an alarm is stored, the picker opens on its saved hour and minute and a turn-off
		// button is added.
		if (prefs.getBoolean("isPodesenAlarm", false)) {
			builder.setTitle(getString(R.string.alarm_set)).setIcon(R.drawable.ic_alarm_on);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(prefs.getLong("VremeZaAlarm", 0));
			int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE);
			// setHour and setMinute exist from API 23; older releases use the deprecated
			// setCurrentHour and setCurrentMinute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { timePicker.setHour(hour); timePicker.setMinute(minute); }
			else { timePicker.setCurrentHour(hour); timePicker.setCurrentMinute(minute); }
			builder.setNegativeButton(R.string.turn_off, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("isPodesenAlarm", false).apply();
					// This intent has the same action and receiver class as the one used when
					// scheduling, and getBroadcast uses the same request code 0, so cancel finds
					// the pending alarm. Intent flags take no part in that match.
					Intent intent = new Intent();
					intent.setAction("actionstartalarm");
					intent.setClass(getApplicationContext(), AlarmBroadcastReceiver.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(self, 0, intent,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(9570);
					// Stops the receiver's static player if it is sounding. A null or unprepared
					// player throws, and the exception is ignored.
					try { AlarmBroadcastReceiver.alarmPlayer.stop(); } catch (Exception e) {}
					showToast(getString(R.string.alarm_cancelled));
				}
			});
		} else { builder.setTitle(getString(R.string.alarm_title)).setIcon(R.drawable.ic_alarm); }
		// The empty handler still closes the dialog, because AlertDialog buttons dismiss it after
		// the click.
		builder.setNeutralButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the picker through the same API 23 split used when filling it.
				int hour = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? timePicker.getCurrentHour() : timePicker.getHour();
				int minute = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? timePicker.getCurrentMinute() : timePicker.getMinute();
				Intent alarmIntent = new Intent();
				alarmIntent.setAction("actionstartalarm");
				alarmIntent.setClass(getApplicationContext(), AlarmBroadcastReceiver.class);
				alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(self, 0, alarmIntent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				// Cancelling first makes a new OK replace any alarm that is already set, instead
				// of adding a second one.
				alarmManager.cancel(pendingIntent);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.HOUR_OF_DAY, hour); calendar.set(Calendar.MINUTE, minute); calendar.set(Calendar.SECOND, 0);
				String day = "<b>(" + getString(R.string.today) + ")</b>";
				// A time already passed today is set for tomorrow
				if (calendar.before(Calendar.getInstance())) {
					// For example, at 22:30 a pick of 07:00 falls before now and moves to 07:00
					// tomorrow. A pick of the current minute normally lands just before now too,
					// because its seconds are zeroed, so it also moves to tomorrow.
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					day = "<b>(" + getString(R.string.tomorrow) + ")</b>";
				}
				// RTC_WAKEUP fires at wall-clock time even while the device sleeps, and from API 23
				// on it is allowed while idle, so doze does not defer it. On API 31+ both calls
				// need the exact-alarm permission checked above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				else alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				// The three stored values drive the rest. isPodesenAlarm marks the alarm as set
				// for the menu icon and handleAlarmIntent, VremeZaAlarm restores the picker, and
				// JacinaZaAlarm sets the music volume when the alarm rings.
				prefs.edit().putBoolean("isPodesenAlarm", true).apply();
				prefs.edit().putLong("VremeZaAlarm", calendar.getTimeInMillis()).apply();
				prefs.edit().putInt("JacinaZaAlarm", volumeBar.getProgress()).apply();
				// The date prints as day.month.year, with Calendar's 0-based month shifted up by
				// one, so month index 2 prints as 03. Html.fromHtml turns the b and br tags into
				// bold text and line breaks.
				String message = getString(R.string.alarm_set) + "<br/>"
						+ String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "."
						+ String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1) + "."
						+ String.format(Locale.US, "%02d", calendar.get(Calendar.YEAR)) + ". " + day + "<br/>"
						+ String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":"
						+ String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)) + "<br/><br/>"
						+ getString(R.string.volume) + ": " + volumeBar.getProgress() + "%";
				Spanned spanned;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
				else spanned = Html.fromHtml(message);
				// linkify is false here, so the styled spans from fromHtml are kept and no links
				// are added.
				showMessage(getString(R.string.alarm_title), spanned, R.drawable.ic_alarm_on, false);
		}});
		builder.setView(v);
		builder.show();
	}

	/**
	 * Opened when the exact-alarm grant is missing. OK sends the user to this app's exact-alarm
	 * settings page; that page exists only from Android S, so on older releases OK just closes.
	 */
	private void showExactAlarmDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg).setIcon(R.drawable.ic_alarm);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
				intent.setData(Uri.parse("package:"+getPackageName()));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Same shape for the full-screen-intent grant, whose settings page exists from Android 14.
	 */
	private void showFullScreenDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg).setIcon(R.drawable.ic_alarm);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					Intent fullScreenIntent = new Intent();
					fullScreenIntent.setAction(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
					fullScreenIntent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(fullScreenIntent);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// --- Permissions Handling ---
	private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
				@Override
				public void onActivityResult(Boolean isGranted) {
					// registerForActivityResult runs in a field initializer, which meets the rule
					// that launchers be registered before the activity starts.
					handlePermissionResult(isGranted);
				}
			});
	/**
	 * Holds the permission last sent to permissionLauncher, so the single result callback knows
	 * which request it answers. It is reset to empty afterwards.
	 */
	private String pendingPermission = "";

	/**
	 * handler carries hideCoverTask, while the polling and alarm loops use mainHandler.
	 */
	ListView stationList; private Handler handler = new Handler(Looper.getMainLooper());

	// Accept phone numbers with at least 6 digits
	private final Linkify.MatchFilter phoneMatchFilter = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			// For example, "555-1234" holds 7 digits and is accepted at the sixth, while "12-34"
			// holds 4 and is rejected, so short runs of digits in the text stay plain.
			int digitCount = 0;
			for (int i = start; i < end; i++) {
				if (Character.isDigit(s.charAt(i)) && ++digitCount >= 6) return true;
			}
			return false;
		}
	};

	private void showAboutDialog() {
		// Same link setup as showMessage with linkify true: web and e-mail links first, then phone
		// links filtered by phoneMatchFilter.
		SpannableString text = new SpannableString(getString(R.string.about_text));
		Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(text, Patterns.PHONE, "tel:", phoneMatchFilter, Linkify.sPhoneNumberTransformFilter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.info_title));
		builder.setMessage(text);
		builder.setIcon(R.drawable.ic_info);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		// show builds the dialog's views. The next two lines need the message TextView that it
		// creates, and LinkMovementMethod is what makes the link spans respond to taps.
		alertDialog.show();
		((TextView) alertDialog.findViewById(android.R.id.message)).setLinkTextColor(Color.BLUE);
		((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	private void showRatePrompt() {
		// Once Rate has been chosen, ocenjena_app is true and every later call returns here.
		if (prefs.getBoolean("ocenjena_app",false)) return;
		// Only the two-digit day of month is kept, for example "07". The prompt shows when it
		// differs from the day stored at the last open or Later press. On the first run the lookup
		// defaults to today, so no prompt appears.
		String todayDate = new SimpleDateFormat("dd",Locale.US).format(new Date());
		if (!todayDate.equals(prefs.getString("poslednje_otvaranje",todayDate))) {
			String text = getString(R.string.rate_message);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.info_title));
			builder.setMessage(text);
			builder.setIcon(R.drawable.ic_info);
			builder.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						// market: opens the store app. When nothing handles it, startActivity
						// throws ActivityNotFoundException and the web page is opened instead; the
						// menu items below use the same pattern.
						intent.setData(Uri.parse("market://details?id="+getPackageName()));
						startActivity(intent);
					} catch (Exception e) {
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
							+getPackageName()));
						startActivity(intent);
					}
					prefs.edit().putBoolean("ocenjena_app",true).apply();
					dialog.cancel();
			}});
			builder.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putString("poslednje_otvaranje",todayDate).apply();
					dialog.cancel();
			}});
			// Not cancelable, so back or an outside tap cannot close the prompt without a choice.
			builder.setCancelable(false);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			// Same day: the day is stored so that tomorrow's first open compares against it.
			prefs.edit().putString("poslednje_otvaranje",todayDate).apply();
		}
	}

	private static final String PLAYBACK_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000001";
	// adReady starts false and becomes true after a 3 min delay, allowing ads
	private final int adDelayMs = 180000; private InterstitialAd logoInterstitial; private InterstitialAd playbackInterstitial;private volatile boolean adReady = false;
	/**
	 * Returns true only when it has just shown the playback ad, and with autoPlay true playback
	 * then waits for onAdDismissedFullScreenContent. With no ad loaded it starts a load and
	 * returns false. With an ad loaded but adReady false it returns false and keeps the ad for a
	 * later call.
	 */
	private boolean showInterstitialThenPlay(final boolean autoPlay) {
		if (playbackInterstitial == null) {
			// Ad not loaded yet — trigger background load and return false immediately
			AdRequest req = new AdRequest.Builder().build();
			InterstitialAd.load(this, PLAYBACK_INTERSTITIAL_ID, req,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						// The ad is only stored for a later call; loading never shows anything.
						playbackInterstitial = ad;
					}
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						playbackInterstitial = null;
					}
				});
			return false;
		}
		if (adReady) {
			playbackInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// Clearing the field makes the next call load a fresh ad, because an
					// interstitial object is shown once.
					playbackInterstitial = null; // ad closed
					if (autoPlay) { // auto play after closed current ad
						try {
							playerService.play(currentStreamUrl, currentStreamName);
							playing = true;
						} catch (Exception ex) {}
					}
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError ae) { playbackInterstitial = null; }
				@Override
				public void onAdShowedFullScreenContent() {}
			});
			try {
				playbackInterstitial.show(this); // show ad
			} catch (Exception e) {}
			// The gate closes right after showing, and delayedInitAgain reopens it on a worker
			// thread after adDelayMs.
			adReady = false; // stop ads for 3 minutes
			new Thread(this::delayedInitAgain).start(); // wait 3 minutes before showing another ad
			return true;
		}
		return false;
	}
	/**
	 * Width in dp is the screen width in pixels over density, and height is that width over 3.2.
	 * For example, 1080 px at density 2.625 gives 411.4 dp, cast to 411 wide, and round(411.4 /
	 * 3.2) = 129 high.
	 */
	private AdSize computeAdSize() {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			float widthPixels = displayMetrics.widthPixels;
			float density = displayMetrics.density;
			float adWidth = widthPixels/density;
			int adHeight = Math.round(adWidth / 3.2F);
			return new AdSize((int) adWidth, adHeight);
		}
		/**
		 * Blocks its own thread for adDelayMs and must never run on the UI thread. adReady is
		 * volatile because the UI thread reads it.
		 */
		private void delayedInit() {
			try {
				Thread.sleep(adDelayMs);
				adReady = true;
			} catch (Exception e) {}
		}
		private void delayedInitAgain() {
			try {
				Thread.sleep(adDelayMs);
				adReady = true;
			} catch (Exception e) {}
		}

	/**
	 * Zero-length placeholder, so sleepTimer is not null when cancel is called before any timer
	 * ran. startSleepTimer replaces it with the real countdown.
	 */
	CountDownTimer sleepTimer = new CountDownTimer(0, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			timerMillis = millisUntilFinished;
		}
		@Override
		public void onFinish() {
			timerMillis = 0;
		}
	}; AlertDialog dialog = null; TextView timerText = null;
	/**
	 * Loads the ad that the logo touch listener shows. Dismissing it restarts the current station,
	 * which that listener stopped before showing the ad when the player was ready.
	 */
	private void loadInterstitial() {
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000002",new AdRequest.Builder().build(),
			new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					logoInterstitial = interstitialAd;
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdDismissedFullScreenContent() {
									logoInterstitial = null;
									try {
												playerService.play(currentStreamUrl, currentStreamName);
												playing = true;
											} catch (Exception ex) {}
									}
								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
										logoInterstitial = null;
									}
								@Override
								public void onAdShowedFullScreenContent() {}});
					}
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
						logoInterstitial = null;
					}
			});
	}
	/**
	 * Rebuilds the adapter from stations with every icon reset to play. updatePlayerState
	 * restores the active icon on its next tick.
	 */
	private void refreshStationList() {
		// Create list with same number of resources
		int[] icons = new int[stations.size()];
		// Fresh arrays are built from stations, so the adapter does not change until this runs
		// again.
		String[] titles = new String[stations.size()];
		for (int i=0; i < stations.size(); i++) {
			icons[i] = R.drawable.ic_play;
			titles[i] = stations.get(i);
		}
		// A new adapter replaces stationAdapter, so selectStation and updatePlayerState work on
		// the new icons array from here on.
		stationAdapter = new StationAdapter(getApplicationContext(),titles,icons);
		stationList.setAdapter(stationAdapter);
		stationList.setSelection(0);
	}

	/**
	 * Each station is stored under link_radija_ plus its index. ukupnoRadija holds the count that
	 * bounds reading them back in onCreate.
	 */
	private void saveStationLink(String station,int position) {
		prefs.edit().putString("link_radija_"+position,station).apply();
	}
	/**
	 * Downloads the station list on a worker thread. The stored list is replaced only if every
	 * line parses, and stations is only touched on the UI thread.
	 */
	private void loadStationsFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int responseCode;
				ArrayList<String> list = new ArrayList<>();
				String stationsUrl = getString(R.string.stations_url);
				HttpURLConnection connection = null;
				try {

					// getResponseCode sends the request and reads the status. HttpURLConnection
					// does not follow redirects that switch protocol, such as http to https, so
					// the check below follows one by hand.
					connection = (HttpURLConnection) new URL(stationsUrl).openConnection();
					responseCode = connection.getResponseCode();

					boolean redirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER;

					// Ako je server preusmerio, dobij novi URL iz Location hedera
					if (redirect) {
						// One hop is followed, to the URL in the Location header.
						URL newUrl = new URL(connection.getHeaderField("Location"));
						connection.disconnect();
						connection = (HttpURLConnection) newUrl.openConnection();
					}

					connection.connect();

					// Čitaj odgovor
					InputStreamReader reader = new InputStreamReader(connection.getInputStream(), com.google.common.base.Charsets.UTF_8);
					BufferedReader bufferedReader = new BufferedReader(reader);
					String line;
					// Each line, trimmed, becomes one candidate entry, and blank lines are kept as
					// empty strings.
					while ((line = bufferedReader.readLine()) != null) {
						list.add(line.trim());
					}
					bufferedReader.close();
					reader.close();
					connection.disconnect();
				} catch (Exception e) {
					// Handle exceptions silently; disconnecting also closes the reader's stream
					if (connection != null) connection.disconnect();
					return;
				}

				// An empty response counts as a failed update.
				boolean hasValidEntries = list.size() != 0;

				// One bad line rejects the whole download. For example, a trailing blank line
				// splits into one part and fails the length check, so the stored list stays
				// untouched.
				for(int i=0; i < list.size(); i++){
					// Validate link
					if (list.get(i).split("×").length != 2
						|| !list.get(i).split("×")[1].startsWith("http")) {
						hasValidEntries = false;
						break;
					}
				}

				// Must use final because will be passed inside another thread
				final boolean finalHasItemsInList = hasValidEntries;
				// stations, the prefs writes and the adapter change only on the UI thread, where
				// updatePlayerState and getView read them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int stringId;
						if (!finalHasItemsInList) {
							stringId = R.string.stations_update_failed;
						} else {
							stations.clear();
							stations.addAll(list);

							// Writes the new count, then every entry. Entries past the new count
							// left from a longer older list stay in prefs, but onCreate stops
							// reading at the count.
							prefs.edit().putInt("ukupnoRadija", stations.size()).apply();
							for(int i=0; i < stations.size(); i++){
								saveStationLink(stations.get(i),i);
							}
							refreshStationList();
							stringId = R.string.stations_updated;
						}
						showToast(getString(stringId));
					}
				});
			}
		}).start();
	}


	// --- In-App Update ---
	private AppUpdateManager mManager = null;
	/**
	 * Registered as a field, like permissionLauncher. InstallResultListener reads mManager only
	 * when a result arrives, so it sees the manager that setupUpdateManager creates later.
	 */
	private ActivityResultLauncher<IntentSenderRequest> mLauncher = registerForActivityResult(
			new ActivityResultContracts.StartIntentSenderForResult(), new InstallResultListener(this));
	private void setupUpdateManager() {
		// Setup update manager
		mManager = AppUpdateManagerFactory.create(getApplicationContext());
		// The check is asynchronous: handleUpdateState runs on success, and a failed check does
		// nothing.
		mManager.getAppUpdateInfo().addOnSuccessListener(result -> handleUpdateState(result));
	}

	/**
	 * Binds each entry of titles to a name label and a play or stop button. icons is shared with
	 * the activity, which edits its entries and calls notifyDataSetChanged to redraw.
	 */
	public class StationAdapter extends ArrayAdapter {
		Context context;
		String[] titles;
		int[] icons;
		StationAdapter(Context context, String[] titles, int[] icons) {
			super(context, R.layout.list_item, R.id.station_name, titles);
			this.context = context;
			this.titles = titles;
			this.icons = icons;
		}
		public class ViewHolder {
			private TextView title;
			private ImageButton button;
		}
		@Override
		public View getView(final int position, View root,ViewGroup parent) {
			// Reuses the recycled row and its ViewHolder when the list passes one in, so each bind
			// avoids a fresh inflate and view lookup.
			ViewHolder holder; View row = root;
			if (row == null) {
				holder = new ViewHolder();
				LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.list_item, parent,false);
				holder.button = row.findViewById(R.id.station_button);
				holder.title = row.findViewById(R.id.station_name);
				row.setTag(holder);
			} else { holder = (ViewHolder) row.getTag(); }

			holder.button.setImageResource(icons[position]);
			// Set on every bind, so a recycled row's button calls selectStation with the position
			// that row now shows.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p)
				{
					selectStation(position);
				}
			});

			// Each title must hold a "×" with a URL after it, because part 1 is indexed without a
			// check.
			holder.title.setText(titles[position].split("×")[0]);
			// The row whose URL equals currentStreamUrl is selected and drawn bold italic; every
			// other row is plain italic.
			boolean selected = currentStreamUrl.equals(titles[position].split("×")[1]);
			holder.title.setSelected(selected);
			holder.title.setTypeface(holder.title.getTypeface(),
					selected?Typeface.BOLD_ITALIC : Typeface.ITALIC);
			return row;
		}
	}


	// Station play button action
	public void selectStation(int position) {
		// Notifications settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 nothing plays until notifications are allowed. The request returns
			// at once, and the user taps the station again after answering.
			if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
				requestPermission(Manifest.permission.POST_NOTIFICATIONS);
				return;
			}
		}
		// The chosen entry is split into name and URL and stored whole as the last station, which
		// the alarm replays.
		final String name = stations.get(position).split("×")[0],
			url = stations.get(position).split("×")[1];
		saveLastStation(stations.get(position));
		// Any station tap ends a ringing alarm: the alarm loop sees the false flag on its next 2 s
		// check and stops its sound.
		alarmRinging = false;

		// An idle player, or an unreachable service, takes the start path. Any other state
		// stops current playback first.
		if (isIdleState()) {
			if (!isNetworkAvailable()) {
				showToast(getString(R.string.no_internet));
				return;
			}

			currentStreamName = name; currentStreamUrl = url;

			// When the ad shows, this returns before the icon and animation updates. Playback
			// starts when the ad is dismissed, and the next poll sets the stop icon.
			if (showInterstitialThenPlay(true)) return;

			try {
				playerService.play(currentStreamUrl, currentStreamName);
				playing = true;
			} catch (Exception ex) {}
			stationAdapter.icons[position] = R.drawable.ic_stop;
		}
		else {
			try {
				playerService.stop();
				playing = false;
			} catch (Exception ex) {}

			// Every row returns to play first, and the chosen row gets stop only if a new station
			// starts below.
			resetStationIcons();

			// Tapping the playing station acts as stop: playback stays stopped, and an ad may show
			// without autoplay.
			if (url.equals(currentStreamUrl)) {
				showInterstitialThenPlay(false);
				return;
			}

			currentStreamName = name; currentStreamUrl = url;

			if (showInterstitialThenPlay(true)) return;

			try {
				playerService.play(currentStreamUrl, currentStreamName);
				playing = true;
			} catch (Exception ex) {}
			stationAdapter.icons[position] = R.drawable.ic_stop;
		}
		stationAdapter.notifyDataSetChanged();
		// The angle is reset to 0 first because the animation targets the absolute angle 360.
		// After one turn the view already sits at 360, so animating to it again would not move it.
		findViewById(R.id.logo_container).setRotationX(0);
		animateRotationX(findViewById(R.id.logo_container), 360, 2000);
	}

	private void resetStationIcons() {
		for (int i = 0; i < stationAdapter.icons.length; i++) {
			stationAdapter.icons[i] = R.drawable.ic_play;
		}
		stationAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns "" when nothing is stored at that index.
	 */
	private String getStationLink(int position) {
		return prefs.getString("link_radija_"+position,"");
	}
	public void scheduleNotifications(Context context) {
		// WorkManager.initialize throws IllegalStateException when WorkManager is already
		// initialized, so that failure is ignored.
		Configuration configuration = new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
		try {
			WorkManager.initialize(context,configuration);
		} catch (Exception ex) {}

		  OneTimeWorkRequest dayRequest,weekRequest;
		  // Show a notification after one day
		  dayRequest =
			  new OneTimeWorkRequest.Builder(OpenAppNotifyWorker.class).setInitialDelay(24*60*60L, TimeUnit.SECONDS)
			  .build();
		  // and after one week
		  weekRequest =
			  new OneTimeWorkRequest.Builder(OpenAppNotifyWorker.class).setInitialDelay(7*24*60*60L, TimeUnit.SECONDS)
			  .build();
		  // Schedule unique work, replacing earlier requests
		  WorkManager.getInstance(context).beginUniqueWork("NotifyWorker1",ExistingWorkPolicy.REPLACE,
				  dayRequest).enqueue();
		  // With REPLACE, each call restarts both countdowns: 86,400 s for the day and 604,800 s
		  // for the week. A reminder therefore fires only after that long without this activity
		  // being created again.
		  WorkManager.getInstance(context).beginUniqueWork("NotifyWorker2", ExistingWorkPolicy.REPLACE,
				  weekRequest).enqueue();

	}

	// Periodic update of playback state, station icons and now-playing title
	private void updatePlayerState() {

		// Runs every 500 ms from updateTask once the service is bound. The service reports user
		// stop and start through the status strings checked here.
		try {
			// Only these two status values change playing; any other value leaves it as it was.
			final String status = playerService.getStatus();
			if (status.equals("korisnikStopirao")) playing = false;
			else if (status.equals("korisnikStartovao")) playing = true;
		} catch (Exception e){}

		if (!inBackground) {
			boolean changed = false;
			if (isIdleState()) {
				// Only the first row with the current URL is updated; other rows with the same URL
				// keep their icon. While idle that row shows play, otherwise stop.
				for(int i=0; i < stationAdapter.icons.length; i++) {
					// For example, if the current URL equals row 3's URL and the player is idle,
					// row 3 goes to play if it showed stop, and the loop ends there.
					if (currentStreamUrl.equals(stationAdapter.titles[i].split("×")[1])) {
						if (stationAdapter.icons[i] != R.drawable.ic_play) {
							stationAdapter.icons[i] = R.drawable.ic_play;
							changed = true;
						}
						break;
					}
				}
			} else {
				for(int i=0; i < stationAdapter.icons.length; i++) {
					if (currentStreamUrl.equals(stationAdapter.titles[i].split("×")[1])) {
						if (stationAdapter.icons[i] != R.drawable.ic_stop) {
							stationAdapter.icons[i] = R.drawable.ic_stop;
							changed = true;
						}
						break;
					}
				}
			}
			// notifyDataSetChanged runs only on a real change, so the list is not redrawn every
			// 500 ms.
			if (changed) stationAdapter.notifyDataSetChanged();
		}

		// Because notification buttons
		try {
			// When playing is true but the player is idle, play is sent again with the current
			// station. This is how a start reported through the status string turns into sound.
			if (playing && isIdleState())
				playerService.play(currentStreamUrl, currentStreamName);
		} catch (Exception e) {}

		// Keep marque effect running in app's screen states
		if (inBackground) {
			// Returning here also skips the title update and the logo tick count while the
			// activity is in the background.
			if (titleText.isSelected())
				titleText.setSelected(false);
			return;
		}
		else if (!titleText.isSelected())
			titleText.setSelected(true);

		try {
			// Cover art and title change only when the service's title differs from the last one
			// seen. Setting currentTitle to "" forces the next tick to refetch.
			final String title = playerService.getTrackTitle();
			if (!currentTitle.equals(title)) {
				// Update title only when it's changed or updated
				currentTitle = title;
				// With art_cover off, no fetch is made and the cover views stay as they are.
				if (prefs.getBoolean("art_cover", true))
					artCoverLoader.loadCoverArt(currentTitle);

				// An empty title hides the title container.
				if (!title.equals("")) {
					titleText.setText(currentTitle);
					coverContainer.setVisibility(View.VISIBLE);
				} else {
					titleText.setText(currentTitle);
					coverContainer.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) { }

		++tickCounter;
		// 120 ticks of 500 ms make one minute of foreground time between logo changes.
		if (tickCounter >= 120) {
			tickCounter = 0;
			animateLogo(); // logo
		}
	}

	private void updateCoverVisibility(boolean force) {
		// Toggle the small cover image; when forced, show it again for 5 seconds
		if (!prefs.getBoolean("art_cover", true)) return;
		// These guards keep the small cover from toggling while art is off, while the large cover
		// is hidden, or while no title is known.
		if (coverImage.getVisibility() != View.VISIBLE) return;
		if (currentTitle.equals("")) return;

		if (force) {
			// When forced, any pending hide is cancelled and a new 5 s hide is queued, so a
			// freshly loaded cover stays up for the full 5 s.
			handler.removeCallbacks(hideCoverTask);
			runFadeInAnimation(coverImageSmall);
			handler.postDelayed(hideCoverTask, 5000);
			return;
		}

		if (coverImageSmall.getVisibility() != View.VISIBLE){
			runFadeInAnimation(coverImageSmall);
			handler.postDelayed(hideCoverTask, 5000);
		} else {
			runFadeOutAnimation(coverImageSmall);
			handler.removeCallbacks(hideCoverTask);
		}
	}

	private final Runnable hideCoverTask = new Runnable() {
		@Override
		public void run() {
			// Skips the fade when a tap has already hidden the small cover.
			if (coverImageSmall.getVisibility() != View.VISIBLE) return;
			runFadeOutAnimation(coverImageSmall);
		}
	};

	private void animateLogo() {
		// Cycles 1 to 10, wrapping from 10 back to 1.
		++logoIndex; if (logoIndex > 10) logoIndex = 1;

		// The logo spins only while the small cover is hidden, and the image changes either way.
		if (coverImageSmall.getVisibility() != View.VISIBLE) {
			findViewById(R.id.logo_container).setRotationY(0);
			animateRotationY(findViewById(R.id.logo_container), 360, 2000);
		}

		if (logoIndex == 1) logoImage.setImageResource(R.drawable.logo_1);
		else if (logoIndex == 2) logoImage.setImageResource(R.drawable.logo_2);
		else if (logoIndex == 3) logoImage.setImageResource(R.drawable.logo_3);
		else if (logoIndex == 4) logoImage.setImageResource(R.drawable.logo_4);
		else if (logoIndex == 5) logoImage.setImageResource(R.drawable.logo_5);
		else if (logoIndex == 6) logoImage.setImageResource(R.drawable.logo_6);
		else if (logoIndex == 7) logoImage.setImageResource(R.drawable.logo_7);
		else if (logoIndex == 8) logoImage.setImageResource(R.drawable.logo_8);
		else if (logoIndex == 9) logoImage.setImageResource(R.drawable.logo_9);
		else if (logoIndex == 10) logoImage.setImageResource(R.drawable.logo_10);
		else return;
	}

	private void animateRotationX(View view, float value, int duration) {
		// DecelerateInterpolator with factor 1.8 starts fast and eases into the target angle over
		// the given milliseconds.
		ViewCompat.animate(view).rotationX(value).setInterpolator(new DecelerateInterpolator(1.8F)).setDuration(duration).start();
	}

	private void animateRotationY(View view, float value, int duration) {
		ViewCompat.animate(view).rotationY(value).setInterpolator(new DecelerateInterpolator(1.8F)).setDuration(duration).start();
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * showToastFor, getUpdateManager and showKeyboardFor are static bridges that let
	 * InstallResultListener and FocusRetryTask reach private members of an activity instance.
	 */
	static void showToastFor(MainActivity activity, String text) {
		activity.showToast(text);
	}

	static AppUpdateManager getUpdateManager(MainActivity activity) {
		return activity.mManager;
	}

	/**
	 * Checks through self, which onCreate sets, so this must not run before onCreate.
	 */
	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(self, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns 1 when showSoftInput accepts the request, -1 when it refuses, and 0 when there is no
	 * input method service. FocusRetryTask retries only on -1.
	 */
	private int showKeyboard(View v){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			return !imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT)? -1 : 1;
		else return 0;
	}

	static int showKeyboardFor(MainActivity activity, View v) {
		return activity.showKeyboard(v);
	}

	/**
	 * Each step is guarded, because imm may be null and getCurrentFocus returns null when nothing
	 * has focus.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		try {
			getCurrentFocus().clearFocus();
		} catch (Exception e) {}
	}

	/**
	 * Accepts a whole number of minutes above 0. Empty, non-numeric or 0 input shows a toast and
	 * returns false, and timerMillis stays unchanged.
	 */
	private boolean startSleepTimer(String minutes) {
		// Change the timer status to either stop or running state
		int start = 0;
		// Try to parse input time
		try { start = Integer.parseInt(minutes); }
		catch (Exception e) {}

		if (start <= 0) {
			showToast(getString(R.string.invalid_minutes));
			return false;
		}

		// Input is capped at four digits, so the largest value, 9999 minutes, gives 599,940,000
		// ms. That is below the int limit of 2,147,483,647, reached before the result widens to
		// long.
		timerMillis = start*60*1000;
		// Ticks once a second on the main looper, and while the sleep dialog is on screen its text
		// shows the remaining time.
		sleepTimer = new CountDownTimer(timerMillis,1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				timerMillis = millisUntilFinished;
				if (dialog != null && dialog.isShowing()) {
					timerText.setText(formatTime(timerMillis));
				}
			}
			@Override
			public void onFinish() {
				// On finish, playback stops, an open dialog closes and the activity finishes;
				// onDestroy then shuts the service down.
				timerMillis = 0; try {playerService.stop();} catch (Exception es) {}
				playing = false;
				if (dialog!=null && dialog.isShowing()) dialog.cancel();
				finish();
			}
		};sleepTimer.start(); return true;
	}

	/**
	 * msg may already carry spans, for example from Html.fromHtml. SpannableString keeps them, and
	 * linkify adds web, e-mail and phone links on top.
	 */
	private void showMessage(String title, CharSequence msg, int iconId, boolean linkify) {
		SpannableString text = new SpannableString(msg);
		if (linkify) {
			Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(text, Patterns.PHONE, "tel:", phoneMatchFilter, Linkify.sPhoneNumberTransformFilter);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(text).setIcon(iconId);
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		((TextView) alertDialog.findViewById(android.R.id.message)).setLinkTextColor(Color.BLUE);
		((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Offers three choices. OK keeps playback and sends the task to the background, Exit stops
	 * playback and finishes, and Cancel only closes the dialog.
	 */
	private void showExitConfirm() {
		// Show exit or close confirm dialog to the user
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exit_title)).setMessage(getString(R.string.exit_message)).setIcon(R.drawable.ic_exit);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						moveTaskToBack(true);
				}});
		builder.setNegativeButton(getString(R.string.exit),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try { playerService.stop(); playing = false; } catch (Exception es) {}
					finish();
				}
			});
		builder.setNeutralButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
				}});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// --- Options Menu Handling ---
	private Menu optionsMenu = null;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that the toolbar click can trigger the menu_more item.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		if (itemId == R.id.menu_art_cover) {
			// Toggling art_cover off hides the big cover at once. Toggling it on clears
			// currentTitle, so the next poll refetches art for the current title.
			menuItem.setChecked(!menuItem.isChecked());
			prefs.edit().putBoolean("art_cover", menuItem.isChecked()).apply();
			if (!menuItem.isChecked()){
				coverImage.setVisibility(View.GONE);
			} else currentTitle = "";
		}
		else if (itemId == R.id.menu_sleep_timer) {
			showSleepTimerDialog();
		}
		else if (itemId == R.id.menu_alarm) {
			checkAlarmPermissions();
		}
		else if (itemId == R.id.menu_game) {
			// When the game package is missing, its store page opens; when it is installed, it is
			// launched. onMenuOpened labels the item to match.
			if (!isPackageInstalled("com.mivazo.igre.mica")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					intent.setData(Uri.parse("market://details?id="+"com.mivazo.igre.mica"));
					startActivity(intent);
				} catch (Exception e) {
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
														   +"com.mivazo.igre.mica"));
					startActivity(intent);
				}
			} else {
				/* Launch the installed game */
				Intent i  = this.getPackageManager()
								.getLaunchIntentForPackage("com.mivazo.igre.mica");
				startActivity(i);
			}
		}
		else if (itemId == R.id.menu_share) {
			// labelRes is the resource id of the app's label, used here as the share subject.
			final int resid = getApplicationInfo().labelRes;
			/* Share this app */
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(resid));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.share_text)+" "+"https://play.google.com/store/apps/details?id="
										 +getPackageName());
			Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_via));
			startActivity(chooser);
		}
		else if (itemId == R.id.menu_rate) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				intent.setData(Uri.parse("market://details?id="+ getPackageName()));
				startActivity(intent);
			} catch (Exception e) {
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
											+getPackageName()));
				startActivity(intent);
			}
		}
		else if (itemId == R.id.menu_more_apps) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				intent.setData(Uri.parse("market://search?q=pub:Example+Studio"));
				startActivity(intent);
			} catch (Exception e) {
				intent.setData(Uri.parse(
					"https://play.google.com/store/apps/developer?id=Example+Studio"));
				startActivity(intent);
			}
		}
		else if (itemId == R.id.menu_about) {
			showAboutDialog();
		}
		else if (itemId == R.id.menu_feedback) {
			try {
				// The feedback URL string is followed by the package name, fixed version text and
				// the device's manufacturer, brand, model and API level, joined with br tags. A
				// missing handler is ignored.
				final String share = getString(R.string.feedback_url)
						+ "com.mivazo.radio.radios93fm<br/>Verzija aplikacije: 10<br/>Naziv  aplikacije: 2.0 (API34)<br/>Proizvođač: "
						+ Build.MANUFACTURER + "<br/>Brend: " + Build.BRAND + "<br/>Model: "
						+ Build.MODEL + "<br/>Api Level: " + Build.VERSION.SDK_INT;
				final Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(share));
				startActivity(feedbackIntent);
			} catch (Exception e) {}
		}
		else if (itemId == R.id.menu_exit) {
			// With an idle player, or an unreachable service, exit finishes at once; otherwise
			// the confirm dialog appears.
			if (!isIdleState()) showExitConfirm();
			else this.finish();
		}

		return super.onOptionsItemSelected(menuItem);
	}
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Runs on every menu open, so the icons and labels match the timer, the alarm flag, the
		// game install state and art_cover at that moment.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);

			if (item.getItemId() == R.id.menu_sleep_timer) {
				item.setIcon(timerMillis > 0? R.drawable.ic_timer_on : R.drawable.ic_timer);
			}
			if (item.getItemId() == R.id.menu_alarm) {
				item.setIcon((prefs.getBoolean("isPodesenAlarm", false)) ? R.drawable.ic_alarm_on : R.drawable.ic_alarm);
			}
			if (item.getItemId() == R.id.menu_game) {
				if (!isPackageInstalled("com.mivazo.igre.mica")) item.setTitle(R.string.install_game);
				else item.setTitle(R.string.open_game);
			}
			if (item.getItemId() == R.id.menu_art_cover) {
				item.setChecked(prefs.getBoolean("art_cover", true));
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	// Time formating
	private String formatTime(long millis) {
		// For example, 3,725,000 ms gives 3725 s: hours 1, minutes 62 - 60 = 2, seconds 3725 -
		// 3600 - 120 = 5, shown as " 1:02:05". Hours are space-padded to width 2, and minutes and
		// seconds are zero-padded.
		int seconds = (int) (millis / 1000);
		int hours = seconds / 3600;
		int minutes = (seconds / 60) - hours * 60;
		seconds = seconds - hours * 3600 - minutes * 60;

		final String hoursText = String.format(Locale.US,"%2d",hours), minutesText = String.format(Locale.US,"%02d",minutes), secondsText = String.format(Locale.US,"%02d",seconds);
		return getString(R.string.time_remaining)+" "+
			hoursText + ":" + minutesText + ":" + secondsText;
	}

	// SleepTimer dlg
	private void showSleepTimerDialog() {
		// timerText and dialog are fields so that the sleep timer's onTick can write the countdown
		// into whichever dialog is on screen; each call of this method replaces both.
		final EditText timerInput;

		// Create the TextView
		timerText = new TextView(this);
		timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		timerText.setSingleLine();
		timerText.setEllipsize(TextUtils.TruncateAt.END);

		// Create the container
		FrameLayout container = new FrameLayout(this);

		ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dp.
		params.setMargins(40, 60, 10, 60);
		timerText.setLayoutParams(params);
		container.addView(timerText);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Input timer value in minute
		builder.setTitle(R.string.sleep_timer_title);

		String countdown = timerMillis > 0 ? formatTime(timerMillis) : "";

		// Set the alert icon
		builder.setIcon(R.drawable.ic_timer);

		// Editext uses time duration as an input
		timerInput = new EditText(this);

		// Set input filter to make length from 0 to 4 characters only
		timerInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

		// Number input without a sign, together with the four-digit filter above, leaves
		// startSleepTimer parsing only whole non-negative values.
		timerInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		timerInput.setFocusable(true);
		timerInput.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		// Start the timer from the keyboard action
		 timerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the keyboard's done or search action, or a hardware Enter press.
				// Shift+Enter is passed on unhandled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (event != null && event.isShiftPressed()) {
						return false;
					}
					// On success the dialog field closes this dialog, and the new dialog sees
					// timerMillis above 0.
					if (startSleepTimer(timerInput.getText().toString())) {
							hideKeyboard(timerInput);
							dialog.cancel();
							// Reopen the dialog to show the countdown
							showSleepTimerDialog();
						}
					return true;
				}
				return false;
			}
			});
		// Two modes chosen by timerMillis: 0 shows the minutes input, and anything else shows the
		// countdown text with a turn-off button.
		if (timerMillis == 0) {
			builder.setMessage(getString(R.string.sleep_timer_message));
			// Add editbox to alert dialog if no timer has been set
			builder.setView(timerInput);
		} else {
				timerText.setText(countdown);
				builder.setView(container);
			}

			// When okay is pressed start countdown
		builder.setPositiveButton(
				(timerMillis == 0) ? R.string.start : R.string.turn_off,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is rebuilt even when the input was rejected. timerMillis is
						// then still 0, so the input dialog opens again.
						if (timerMillis == 0) {
							if (startSleepTimer(timerInput.getText().toString())) {
								hideKeyboard(timerInput);
								dialog.cancel();
							}
							// Reopen the dialog to show the countdown
							showSleepTimerDialog();
						} else {
							// Turning off cancels the countdown, so onFinish never runs and the
							// activity stays open.
							sleepTimer.cancel();
							timerMillis = 0;
						}
					}
				});
		// When skip is pressed close dialog from showing up
		builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
				}});

		// Build the dialog
		dialog = builder.create();

		// Only show keyboard to avoid popup without input area
			if(timerMillis == 0) {
					// Retry showing the keyboard up to 10 times when the dialog is shown
					final Handler mHandler = new Handler(Looper.getMainLooper());
					// Only the input mode needs the keyboard. The listener focuses the field and
					// then retries through FocusRetryTask on its own handler.
					dialog.setOnShowListener(new DialogShowListener(this, timerInput, mHandler));
					}
		dialog.show();
	}

	/**
	 * Installs an SSLContext built from trustManagers as the process-wide default socket factory
	 * for HttpsURLConnection, so later HTTPS connections that use the default go through the check
	 * below. If setup fails, the platform default stays in place.
	 */
	private void trustAllCertificates() {
		// Use the trust manager below for all HTTPS connections
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null,trustManagers,new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {}

	}

	private final TrustManager[] trustManagers = new TrustManager[]{
			new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, String authType)
			throws CertificateException {
				try{
					// A null KeyStore makes the factory load the platform's default CA store. The
					// first X509TrustManager it offers decides, and any exception it throws is
					// caught below.
					chain[0].checkValidity();
					// Verify the chain against the system trust store
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init((KeyStore) null);
					for (TrustManager manager : factory.getTrustManagers()) {
						if (manager instanceof X509TrustManager) {
							((X509TrustManager) manager).checkServerTrusted(chain, authType);
							return;
						}
					}
					throw new CertificateException("No system trust manager");
				}
				catch(Exception e){
					// This runs on the connecting thread, so the toast is posted to the UI thread.
					// The rethrown CertificateException makes the handshake fail.
					runOnUiThread(new Runnable(){
						public void run() { showToast("Certificate error"); }
					});
					throw new CertificateException("CertificateException");
				}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{}; }
	}};

	@Override
	public void onAttachedToWindow () {
		super.onAttachedToWindow();
		// Covers an alarm intent that created the activity; onNewIntent covers one delivered to an
		// existing instance.
		if (getIntent().getBooleanExtra("isAlarmIntent",false))
			handleAlarmIntent(); // if the intent brought here from alarm
	}

	// Run on onAttachedToWindow or onNewIntent
	private void handleAlarmIntent() {
		// Play alarm sound, set needed variables and change the ui
		// Restart through AnimacijaActivity if launched from the recent apps history
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
					final Intent restartIntent = new Intent(getApplicationContext(),AnimacijaActivity.class);
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// An intent relaunched from recents still carries isAlarmIntent, so this path
					// finishes and starts AnimacijaActivity instead of ringing.
					this.finish();
					startActivity(restartIntent);
			return;
		}

		    // Disable the flag of alarm intent
	    if (!prefs.getBoolean("isPodesenAlarm",false)) return;

		// Clearing the flag and the intent extra makes the alarm ring once, even if the same
		// intent is handled again.
		prefs.edit().putBoolean("isPodesenAlarm",false).apply();
		getIntent().putExtra("isAlarmIntent",false);
		alarmRinging = true;

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(9570);
		try { AlarmBroadcastReceiver.alarmPlayer.stop(); } catch (Exception e) { }

		// Change volume as set by user
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Music volume becomes the saved percentage of its maximum, multiplied before dividing.
		// For example, max 15 at 70 gives 15 * 70 / 100 = 10 after integer division.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
			audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
			prefs.getInt("JacinaZaAlarm",100)/100,0);
		// Play the alarm
		try { alarmPlayer.release(); } catch (Exception e) {}
		// MediaPlayer.create returns a prepared player, or null on failure, which the try below
		// absorbs.
		alarmPlayer = MediaPlayer.create(getApplicationContext(),
				R.raw.alarm_sound);
		try {
			alarmPlayer.setLooping(true);
			alarmPlayer.start();
		} catch (Exception e) {}

		// Select last radio station from the list
		String lastStation = getLastStation();
		// Only an entry holding "×" replaces the current name and URL; otherwise the station set
		// in onCreate stays.
		if (lastStation.contains("×")) {
			currentStreamName = lastStation.split("×")[0];
			currentStreamUrl = lastStation.split("×")[1];
		}


		// Play last radio station
		mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
						try {
											playerService.play(currentStreamUrl, currentStreamName);
											playing = true;
										} catch (Exception ex) {
											// Retries every 500 ms until the call succeeds, which
											// covers an activity that the alarm started before the
											// service was bound.
											mainHandler.postDelayed(this,500);
										}
							}
			}, 500);

		// Keep the alarm sound going until the station plays
		mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
						// selectStation clears alarmRinging. The loop then stops and releases the
						// sound and does not repost.
						if (!alarmRinging) {
								try {
												alarmPlayer.stop();
									} catch (Exception e) {}

								try {
												alarmPlayer.release(); } catch (Exception e) {}
									return;
							}

				// While the service reports a ready player, or is unreachable, the alarm sound is held
				// off. Otherwise it is restarted.
				if (isReadyState()) {
						if (alarmPlayer.isPlaying())
							try {
											alarmPlayer.stop(); }
							catch (Exception e) {}
				} else {
						if (!alarmPlayer.isPlaying()) {
								// A stopped MediaPlayer must be prepared again before it can
								// start.
								try { alarmPlayer.prepare(); }
								catch (Exception e){}
								try {
												alarmPlayer.start(); }
									catch (Exception e) {}

						}
						}
						// Reposts every 2 s until alarmRinging turns false or onDestroy clears
						// mainHandler.
						mainHandler.postDelayed(this,2000);
			}}, 2000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so that handleAlarmIntent's getIntent reads this new intent.
		setIntent(intent);
		if (intent.getBooleanExtra("isAlarmIntent",false))
			handleAlarmIntent(); // handle alarm intent
		super.onNewIntent(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adjust content of activity and toolbar
			this.setContentView(R.layout.activity_main);
			// The file name is the package name plus _preferences, the same name PreferenceManager
			// uses for its default file.
			prefs = this.getSharedPreferences(
							getPackageName() + "_preferences", MODE_PRIVATE);

			// Starts the three-minute wait on a worker thread, and until it ends
			// showInterstitialThenPlay shows no playback ad.
			new Thread(this::delayedInit).start();

			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus status) {}
			});

			self = this;
			// get Intent that opened this activity
			launchIntent = this.getIntent();

			Intent serviceIntent = new Intent(this,PlayerService.class);
			// The connection callbacks arrive later on the main thread, after this method returns.
			bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);

			final LinearLayout adContainer = findViewById(R.id.ad_container);
			// Set up the banner ad
			final AdView adView = new AdView(getApplicationContext());
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000003");

			adContainer.addView(adView);
			// request a banner ad from AdMob
			AdRequest adRequest = new AdRequest.Builder().build();
			// The size is set before loadAd, because an AdView needs its size before loading.
			adView.setAdSize(computeAdSize());
			adView.loadAd(adRequest);

			// Rotate the ad container
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
										super.onAdOpened();
									if (inBackground) return;
									adContainer.setRotationX(0);
									animateRotationX(adContainer, 360, 2000);
							}});

			// Stations
			stations.clear();
			// With no stored count, the default stations are seeded and stored and the first one
			// becomes the last station. Otherwise ukupnoRadija entries are read back by index.
			if (prefs.getInt("ukupnoRadija", 0) < 1) {
									prefs.edit().putInt("ukupnoRadija", defaultStations.length).apply();
									stations.addAll(Arrays.asList(defaultStations));

									for(int i=0; i < stations.size(); i++){
											saveStationLink(stations.get(i),i);
									}
									saveLastStation(stations.get(0));

									} else {
										int k = prefs.getInt("ukupnoRadija", 0);

										for (int i=0; i < k; i++){
											stations.add(getStationLink(i));
										}
									}

									stationList = findViewById(R.id.station_list);
									// Fill the station list
									refreshStationList();


									// Initialize current name and url
									currentStreamName = prefs.getString("link_radija_0","").split("×")[0];
									// The name comes from stored entry 0. When that entry lacks
									// "×", the URL lookup throws and currentStreamUrl keeps its
									// initial "".
									try {
																currentStreamUrl = prefs.getString("link_radija_0","").split("×")[1];
									} catch (Exception e) {}


			// Set listener with rotation animation
			findViewById(R.id.logo_container)
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction()) == MotionEvent.ACTION_DOWN) {

							// While no ad is held, taps 1, 9, 17 and so on start a load. With an
							// ad held, taps 8, 16, 24 and so on show it and skip the spin; for
							// example, an ad loaded after tap 1 shows on tap 8.
							clickCount++;

							if (logoInterstitial == null) {
								if (clickCount % 8 == 1) loadInterstitial();
							} else {
								// Show full screen interstitial if available
								if (clickCount % 8 == 0) {
									// If the service reports a ready player, or is unreachable, playback
									// is stopped before the ad. Dismissing the ad restarts the
									// current station.
									if (isReadyState()) try
									{ playerService.stop(); playing = false; }
									catch (Exception es) { }
									logoInterstitial.show(MainActivity.this);
									return true;
								}
							}

							v.setRotationY(0);
							// A tap on the left half spins to -360 and a tap on the right half to
							// 360, starting from an angle reset to 0.
							int j = (v.getWidth()/2); if (event.getX() < j) animateRotationY(v, -360, 2000);
							else animateRotationY(v, 360, 2000);
						}
						// Every touch is consumed, so the logo gets no click events.
						return true;
					}});

			final Toolbar toolbar =
							   findViewById(
											R.id.toolbar);
							setSupportActionBar(toolbar);
							toolbar.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
									try {
													// optionsMenu is null until onCreateOptionsMenu
													// runs, and the resulting exception is ignored.
													optionsMenu.performIdentifierAction(
																	R.id.menu_more, 0); }
													catch (Exception e) {}
												}
							});

		logoImage = findViewById(R.id.logo_image);
		coverContainer = findViewById(R.id.title_container);

		// Show text when it clicked by user
		titleText = findViewById(R.id.title_text); titleText.setOnClickListener(new View.OnClickListener() {
				// The toast shows the full title as plain text.
				@Override
				public void onClick(View p) { showToast(titleText.getText().toString()); }
			});

		// Enable marque effect forever
		titleText.setSelected(true);

					// Confirm exit on back press while playing
					OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
						@Override
						public void handleOnBackPressed() {
							// In the idle case, disabling the callback before onBackPressed lets
							// the dispatcher fall through to default back handling instead of
							// calling this callback again. It is re-enabled afterwards.
							if (!isIdleState()) showExitConfirm();
							else { setEnabled(false); MainActivity.this.onBackPressed(); setEnabled(true); }
						}
					};
					getOnBackPressedDispatcher().addCallback(this,backCallback);

				// The download runs on its own thread, and its result replaces the list just shown
				// from storage.
				loadStationsFromServer();

		showRatePrompt();
		scheduleNotifications(getApplicationContext());

		// Initialize art cover image
		coverImage = findViewById(R.id.cover_image);
		coverImageSmall = findViewById(R.id.cover_image_small);
		// Both covers start hidden, and the fetcher callback fades the big one in once art
		// arrives.
		coverImage.setVisibility(View.GONE);
		coverImageSmall.setVisibility(View.GONE);
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p) {
				updateCoverVisibility(false);
			}});

			coverImageSmall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p) {
						updateCoverVisibility(false);
					}});

			stationList.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int i1, int i2, int i3) {
							// Any scroll callback marks the gesture as a scroll, so the touch
							// listener below skips the cover toggle for it.
							isScrolling = true;
						}

                        @Override
                        public void onScrollStateChanged(AbsListView view, int st) {
                            isScrolling = true;
                        }
                    });

			stationList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN)
						isScrolling = false;
                    if (e.getAction() == MotionEvent.ACTION_UP) {
						if (!isScrolling)
							updateCoverVisibility(false);
						isScrolling = false;
					}
                    // Returns false so that the list still scrolls and its rows still get clicks.
                    return false;}
                });

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Clips each image to its view's outline, which by default comes from its background;
			// this needs API 21.
			coverImage.setClipToOutline(true);
			coverImageSmall.setClipToOutline(true);
		}

		// Show the cover art when it is loaded
		artCoverLoader = new CoverArtFetcher(
					new CoverArtFetcher.CoverCallback() {
				@Override
				public void onCoverLoaded(Bitmap bitmap) {
						// A null bitmap means no art, and the big cover fades out.
						if (bitmap != null) {
								coverImage.setImageBitmap(bitmap);
								coverImageSmall.setImageBitmap(bitmap);
								runFadeInAnimation(coverImage);
								updateCoverVisibility(true);
					}
					else
						runFadeOutAnimation(coverImage);
				}
				});

					// Sets the default HTTPS socket factory described at trustAllCertificates.
					trustAllCertificates();
		setupUpdateManager();

	}

	private void handleUpdateState(AppUpdateInfo result) {
				// Handle the update state
				if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) { // when new update available
						// Only flexible updates are started. The flow's result goes to mLauncher
						// and from there to InstallResultListener.
						if (result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
								mManager.startUpdateFlowForResult(result,mLauncher,
												AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
			} }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops updateTask, both alarm loops and the sleep timer, which would otherwise keep running
		// after destroy.
		mainHandler.removeCallbacksAndMessages(null);
		sleepTimer.cancel();
		try { alarmPlayer.stop(); } catch (Exception e) {}
		try { alarmPlayer.release(); } catch (Exception e) {}
		try {
			playerService.stop();
			playing = false;
		} catch (Exception e) {}
		// shutdown follows stop, and unbinding comes last, after the final calls through
		// playerService.
		try { playerService.shutdown(); } catch (Exception e) {}
		try { unbindService(serviceConnection); } catch (Exception e) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by updatePlayerState and by the banner's onAdOpened to skip visual work while
		// paused.
		inBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager conMgr =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Both branches only check that some active network exists, not that it reaches the
			// internet.
			networkInfo = conMgr.getActiveNetworkInfo();
			return networkInfo != null;
		} else {
			Network networkObject = conMgr.getActiveNetwork();
			return networkObject != null;
		}
	}

	// True when the player reports STATE_IDLE, or when the service is not available
	private boolean isIdleState() {
		boolean result = true;
		try {
			// A null playerService or a remote error throws here and is ignored, which leaves
			// result true.
			if (playerService.getPlaybackState() != Player.STATE_IDLE) result = false;
		} catch (Exception e) {}
		return result;
	}

	// True when the player reports STATE_READY, or when the service is not available
	private boolean isReadyState() {
		boolean result = true;
		try {
			if (playerService.getPlaybackState() != Player.STATE_READY) result = false;
		} catch (Exception e) {}
		return result;
	}

	/**
	 * poslednji_radio holds the whole "name×url" entry that handleAlarmIntent replays.
	 */
	private void saveLastStation(String station) {
		prefs.edit().putString("poslednji_radio",station).apply();
	}
	private String getLastStation() {
		return prefs.getString("poslednji_radio","");
	}

	public void runFadeInAnimation(final View view) {
		ViewCompat.animate(view).alpha(1.0F).setDuration(400L).setListener(new ViewPropertyAnimatorListener() {
			@Override
			public void onAnimationCancel(View v) {}

			@Override
			public void onAnimationEnd(View v) {}

			@Override
			public void onAnimationStart(View v) {
				// Visibility is set at the start so the rise in alpha is seen, while the fade out
				// sets GONE only at its end.
				view.setVisibility(View.VISIBLE);
			}
		}).start();
	}

	public void runFadeOutAnimation(final View view) {
		ViewCompat.animate(view).alpha(0.0F).setDuration(400L).setListener(new ViewPropertyAnimatorListener() {
			@Override
			public void onAnimationCancel(View v) {}

			@Override
			public void onAnimationEnd(View v) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationStart(View v) {}
		}).start();
	}

	private boolean isPackageInstalled(String packageName) {
			final PackageManager packageManager = this.getPackageManager();
			ApplicationInfo info = null;
			try {
				// From Android 13 the overload taking ApplicationInfoFlags is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					info = packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L));
				else
					info = packageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		return info != null;
	}

	private void requestPermission(String perm) {
		// Recorded before launch so that handlePermissionResult knows which permission the answer
		// belongs to.
		pendingPermission = perm;
		permissionLauncher.launch(perm);
	}

	// Logic for handling permission result
	private void handlePermissionResult(Boolean isGranted) {
		// Show toast if notifications were denied
		if (pendingPermission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
			if (!isGranted) {
				showToast(getString(R.string.notifications_denied));
			}
		}
		pendingPermission = "";
		}

	/**
	 * Public and static with a constructor taking Context and WorkerParameters, which
	 * WorkManager's default factory needs to create it by reflection. Each run posts one
	 * notification under id 9570 and reports success.
	 */
	public static class OpenAppNotifyWorker extends Worker {
		public OpenAppNotifyWorker(Context context, WorkerParameters parameters) {
			super(context, parameters);
		}

		@Override
		public ListenableWorker.Result doWork() {
			NotificationHelper.show(getApplicationContext(), "updates", 9570);
			return ListenableWorker.Result.success();
		}
	}
}
