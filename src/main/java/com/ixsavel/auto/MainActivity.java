/*
 * Hosts three screens in one activity: a web browser, a phone start menu and a trial lock screen,
 * chosen by the mode field. Every screen switch sets mode and calls recreate();
 * onSaveInstanceState stores mode, and onCreate reads it back to decide what to build. When the
 * license is locked, onCreate shows the lock before any other screen: the full unlock page on the
 * phone, or a short notice on any other display. The start menu opens dialog panels for help,
 * permissions and settings. Settings are written to Store and pushed to a running
 * CarBrowser.instance when one exists.
 */
package com.ixsavel.auto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity
{
	/**
	 * Static so a typed address survives recreate(), which builds a new activity instance;
	 * onCreate consumes and clears it once the browser exists.
	 */
	private static String pendingUrl;
	/**
	 * Non-null only while the browser screen is built; onBackPressed, onActivityResult and
	 * onDestroy test it to know which screen is active.
	 */
	private CarBrowser browser;
	/**
	 * True once a lock screen is on display; onResume compares it with License.locked to decide
	 * whether the current screen must be rebuilt as a lock.
	 */
	private boolean lockShown;
	/**
	 * Kept across recreate() through the saved-state bundle, so setting it just before recreate()
	 * picks the next screen.
	 */
	private int mode; // 0 by display, 1 browser, 2 start menu, 3 unlock screen
	/**
	 * Only read by onBackPressed, where a visible keyboard is hidden before back does anything
	 * else.
	 */
	private GlassKeyboard startKb;
	private View startLogo;
	/**
	 * Set only by buildStart; onResume shows or hides it from the voice check result.
	 */
	private Button voiceWarn;

	/**
	 * A missing display is treated as the phone, so the phone-side screens are the fallback.
	 */
	private boolean onPhoneDisplay()
	{
		Display d = getDisplay();
		return d == null || d.getDisplayId() == Display.DEFAULT_DISPLAY;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		// This flag inverts whether the window can interact with the input method; buildLock
		// clears it again because its code field needs the keyboard.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// A saved mode wins over the launch intent, so a recreate() never falls back to the
		// intent's choice.
		if (state != null)
		{
			mode = state.getInt("mode", 0);
		}
		else if (getIntent().getBooleanExtra("browser", false))
		{
			mode = 1;
		}
		// The license is synced before the lock check so the check below uses the synced state.
		License.sync(this, null);
		if (License.locked(this))
		{
			// trial ended: the full unlock screen on the phone, a short notice on the car display
			Display d = getDisplay();
			// Same test as onPhoneDisplay: a null display counts as the phone and gets the full
			// unlock page.
			if (d == null || d.getDisplayId() == Display.DEFAULT_DISPLAY) buildLock();
			else setContentView(carLock());
			// Returning here skips every other screen, so nothing else is reachable while locked.
			return;
		}
		// Mode 3 is the lock page opened on purpose from the start menu while the trial still
		// runs.
		if (mode == 3) { buildLock(); return; }
		// Mode 0 picks by display: for example, on a display whose id is not DEFAULT_DISPLAY the
		// browser is built, while on the phone the start menu is built.
		if (mode == 1 || (mode == 0 && !onPhoneDisplay()))
		{
			// The screen stays on only while the browser screen is shown, since the flag is added
			// only in this branch.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			browser = new CarBrowser(this);
			setContentView(browser.build());
			if (pendingUrl != null)
			{
				// A URL typed on the start menu is opened now that the browser exists, then
				// cleared so a later recreate does not open it again.
				browser.open(pendingUrl);
				pendingUrl = null;
			}
			return;
		}
		buildStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		// Written here and read back in onCreate; this is how showStart, openBrowser and the lock
		// buttons pass the next screen through recreate().
		out.putInt("mode", mode);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only acts when the browser is not already shown, so a repeated browser intent does not
		// rebuild a running browser.
		if (intent.getBooleanExtra("browser", false) && browser == null) openBrowser();
	}

	public void showStart()
	{
		mode = 2;
		// Rebuilds the activity; onCreate sees mode 2 and builds the start menu.
		recreate();
	}

	public void openBrowser()
	{
		mode = 1;
		// Rebuilds the activity; onCreate sees mode 1 and builds the browser.
		recreate();
	}

	@Override
	public void onBackPressed()
	{
		// Back is consumed in this order: page history, then the browser home page, then the start
		// menu on the phone. On another display with the browser already at home, it falls through
		// to the default back behaviour.
		if (browser != null)
		{
			if (browser.back())
			{
				return;
			}
			// no page history left: back to the browser's home page
			if (!browser.atHome())
			{
				browser.home();
				return;
			}
			// on the phone: back to the start menu
			if (onPhoneDisplay()) { showStart(); return; }
		}
		else if (startKb != null && startKb.getVisibility() == View.VISIBLE)
		{
			startKb.hide();
			return;
		}
		else if (!onPhoneDisplay())
		{
			// start menu on the CAR display: back goes to the browser
			openBrowser();
			return;
		}
		// Reached by the phone start menu and by the browser at home on a non-phone display.
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// locked while another screen was shown: rebuild to show the lock
		if (License.locked(this) && !lockShown) { recreate(); return; }
		// voiceWarn is set only when the start menu was built, so other screens skip the voice
		// check.
		if (voiceWarn != null)
		{
			// recheck the Bulgarian voice (it may have just been installed); update the view on the UI thread
			Speaker.recheck(this, has -> runOnUiThread(() -> {
				// The field is read again when the callback runs, and the view is changed on the
				// UI thread because the callback may arrive on another thread.
				if (voiceWarn != null) voiceWarn.setVisibility(has ? View.GONE : View.VISIBLE);
			}));
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data)
	{
		super.onActivityResult(req, res, data);
		// Only results for request code 77 with data are used, and only while the browser is
		// built; the returned URI goes to the browser's contact list.
		if (req == 77 && res == RESULT_OK && data != null && browser != null)
		{
			browser.addContact(data.getData());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Writes cookies to storage on every pause; any failure is swallowed so pausing never
			// throws.
			CookieManager.getInstance().flush();
		} catch (Exception ignored)
		{
		}
	}

	@Override
	protected void onDestroy()
	{
		// The browser is released before the framework tears down the activity.
		if (browser != null) browser.release();
		super.onDestroy();
	}

	// Blocking screen for the CAR display instead of the browser when locked
	private View carLock()
	{
		// Marks the lock as shown so onResume does not recreate again while this notice is up.
		lockShown = true;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackground(Glass.background(this));
		int pad = Glass.dp(this, 20);
		root.setPadding(pad, pad, pad, pad);
		LinearLayout card = Glass.card(this);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		card.addView(Glass.text(this, "MarinAuto", 30, Color.rgb(77, 141, 255), true));
		card.addView(Glass.space(this, 8));
		TextView note = Glass.text(this,
				"Пробният период от 3 дни свърши.\nОтвори MarinAuto на телефона, за да го отключиш.",
				18, Color.WHITE, false);
		note.setGravity(Gravity.CENTER);
		card.addView(note);
		card.addView(Glass.space(this, 12));
		// The ID is shown here so the user can match it against the unlock page on the phone.
		card.addView(Glass.text(this, "ID: " + License.id(this), 22, Glass.ACCENT, true));
		root.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(Glass.space(this, 18));
		root.addView(new CreditView(this), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	// Phone lock screen: enter the code from the unlock page => full version on this phone
	private void buildLock()
	{
		// lockShown stays false when this page is opened by choice while the trial runs, so
		// onResume still recreates if the trial ends meanwhile.
		lockShown = License.locked(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		final String myId = License.id(this);
		int pad = Glass.dp(this, 18);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.addView(Glass.text(this, "MarinAuto", 32, Color.rgb(77, 141, 255), true));
		root.addView(Glass.space(this, 6));
		// left == 0 means the trial is over; the heading text and colour change to match.
		long left = License.left(this);
		root.addView(Glass.text(this, left == 0
				? "Пробният период свърши"
				: "Пробен период: остават " + License.leftText(left),
			20, left == 0 ? Color.rgb(255, 170, 120) : Color.WHITE, true));
		root.addView(Glass.space(this, 8));
		// pay[0] is a URI opened when the pay button is tapped, with no button when it is empty;
		// pay[1] is the price text; pay[2] is an optional contact line.
		String[] pay = License.pay(this);
		root.addView(Glass.text(this,
			"MarinAuto работи 3 дни напълно безплатно. След това пълната версия се отключва на този телефон с еднократно плащане от " + pay[1] + ".",
			16, Glass.MUTED, false));
		root.addView(Glass.space(this, 16));

		LinearLayout step1 = Glass.card(this);
		step1.addView(Glass.text(this, "1. Твоето ID", 16, Glass.MUTED, true));
		TextView idView = Glass.text(this, myId, 30, Color.WHITE, true);
		idView.setTextIsSelectable(true);
		idView.setLetterSpacing(0.06f);
		step1.addView(idView);
		Button copyId = Glass.button(this, "Копирай ID", false);
		copyId.setOnClickListener(v -> {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the same ID string that is shown above and that the unlock code is checked
			// against.
			cm.setPrimaryClip(ClipData.newPlainText("MarinAuto ID", myId));
			Toast.makeText(this, "ID е копирано", Toast.LENGTH_SHORT).show();
		});
		step1.addView(copyId);
		root.addView(step1);

		root.addView(Glass.space(this, 12));
		LinearLayout step2 = Glass.card(this);
		step2.addView(Glass.text(this, "2. Плати " + pay[1], 16, Glass.MUTED, true));
		step2.addView(Glass.text(this, "Плащането е с карта, Apple Pay, Google Pay или Revolut. След това натисни „Изпрати ID“ – отваря се формата на autoapp.example с попълнено ID.", 15, Glass.MUTED, false));
		if (!pay[0].isEmpty())
		{
			Button payBtn = Glass.button(this, "Плати " + pay[1], true);
			payBtn.setOnClickListener(v -> {
				try
				{
					// The exception is ignored, so a tap does nothing when no app can open the
					// URI.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pay[0])));
				} catch (Exception ignored) { }
			});
			step2.addView(payBtn);
		}
		Button sendIdBtn = Glass.button(this, "Изпрати ID след плащането", false);
		sendIdBtn.setOnClickListener(v -> {
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://autoapp.example/?id=" + Uri.encode(myId) + "#contact")));
			} catch (Exception ignored) { }
		});
		step2.addView(sendIdBtn);
		if (!pay[2].isEmpty()) step2.addView(Glass.text(this, "Връзка: " + pay[2], 15, Glass.MUTED, false));
		root.addView(step2);

		root.addView(Glass.space(this, 12));
		LinearLayout step3 = Glass.card(this);
		step3.addView(Glass.text(this, "3. Въведи кода, който ще получиш", 16, Glass.MUTED, true));
		final EditText codeField = Glass.input(this, "MarinAuto-XXXXXXXXXX");
		codeField.setSingleLine(true);
		codeField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
			| android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		step3.addView(codeField);
		LinearLayout codeRow = new LinearLayout(this);
		Button paste = Glass.button(this, "Постави", false);
		paste.setOnClickListener(v -> {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = cm.getPrimaryClip();
			// Does nothing when the clipboard is empty or its first item has no text form.
			if (clip == null || clip.getItemCount() <= 0 || clip.getItemAt(0).coerceToText(this) == null) return;
			String s = clip.getItemAt(0).coerceToText(this).toString();
			Matcher m = Pattern.compile(
					"(?i)marin\\W*auto\\W*[0-9a-z]{10}").matcher(s);
			codeField.setText(m.find() ? m.group() : s.trim());
		});
		Button unlock = Glass.button(this, "Отключи", true);
		unlock.setOnClickListener(v -> {
			// On success mode 2 and lockShown false are set before recreate(), so onCreate builds
			// the start menu and onResume does not force the lock back.
			if (License.unlock(this, codeField.getText().toString()))
			{
				Toast.makeText(this, "Пълната версия на MarinAuto е отключена. Благодарим!", Toast.LENGTH_LONG).show();
				mode = 2;
				lockShown = false;
				recreate();
			}
			else
			{
				Toast.makeText(this, "Кодът не е за това ID – провери го", Toast.LENGTH_LONG).show();
			}
		});
		// Zero width with weight 1 on both buttons splits the row evenly; the right margin keeps a
		// gap between them.
		LinearLayout.LayoutParams codeR = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		codeR.rightMargin = Glass.dp(this, 8);
		codeRow.addView(paste, codeR);
		codeRow.addView(unlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		step3.addView(codeRow);
		root.addView(step3);

		// Continuing the trial is offered only while time is left, so after the trial ends this
		// page cannot be left.
		if (left > 0)
		{
			root.addView(Glass.space(this, 12));
			Button cont = Glass.button(this, "Продължи пробния период", false);
			cont.setOnClickListener(v -> { mode = 2; recreate(); });
			root.addView(cont);
		}

		root.addView(Glass.space(this, 18));
		LinearLayout.LayoutParams creditLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		creditLp.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(new CreditView(this), creditLp);

		// the whole page scrolls, kept clear of the system bars and the keyboard
		ScrollView scroll = new ScrollView(this);
		scroll.setBackground(Glass.background(this));
		scroll.setFillViewport(true);
		scroll.addView(root);
		scroll.setOnApplyWindowInsetsListener((v, insets) -> {
			// Padding from the system bars and the IME keeps the code field above the soft
			// keyboard; the insets are returned unconsumed.
			Insets b = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
			v.setPadding(b.left, b.top, b.right, b.bottom);
			return insets;
		});
		setContentView(scroll);
	}

	// Start menu on the phone: header, trial notice, voice warning and the logo that opens the browser
	private void buildStart()
	{
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		int pad = Glass.dp(this, 16);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(Glass.background(this));
		root.setPadding(pad, pad, pad, pad);

		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(Glass.text(this, "MarinAuto", 34, Color.rgb(77, 141, 255), true));
		// If the package lookup fails, the label reads just "v".
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ignored) { }
		TextView versionView = Glass.text(this, "v" + version, 14, Glass.MUTED, false);
		versionView.setPadding(Glass.dp(this, 8), Glass.dp(this, 12), 0, 0);
		header.addView(versionView);
		// A zero-width view with weight 1 takes the spare width and pushes the help and menu
		// buttons to the right edge.
		header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		Button helpBtn = new Button(this);
		helpBtn.setText("?");
		Glass.style(this, helpBtn, false, 0, 0, 18);
		helpBtn.setOnClickListener(v -> showHelp());
		header.addView(helpBtn, new LinearLayout.LayoutParams(Glass.dp(this, 44), Glass.dp(this, 40)));
		Button menuBtn = new Button(this);
		menuBtn.setText("\u2261");
		Glass.style(this, menuBtn, false, 0, 0, 24);
		menuBtn.setOnClickListener(v -> showModes());
		LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(Glass.dp(this, 48), Glass.dp(this, 40));
		menuLp.leftMargin = Glass.dp(this, 8);
		header.addView(menuBtn, menuLp);
		root.addView(header);

		// Shown only before a full unlock; tapping it opens the lock page through mode 3.
		if (!License.unlocked(this))
		{
			Button trialBtn = Glass.button(this,
					"Пробен период: остават " + License.leftText(License.left(this)) + " \u00b7 Отключи", false);
			trialBtn.setOnClickListener(v -> { mode = 3; recreate(); });
			root.addView(Glass.space(this, 8));
			root.addView(trialBtn);
		}
		root.addView(Glass.space(this, 28));

		// shown by onResume when no Bulgarian voice is installed
		voiceWarn = Glass.button(this, "\u26a0 Липсва български глас – изтегли го", false);
		// Hidden until onResume finds the voice missing.
		voiceWarn.setVisibility(View.GONE);
		voiceWarn.setOnClickListener(v -> Speaker.openInstall(this));
		root.addView(voiceWarn);

		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.mtg_logo);
		logo.setAdjustViewBounds(true);
		logo.setContentDescription("Отвори браузъра");
		// A ripple with no base content and an oval mask gives a round press highlight over the
		// logo.
		logo.setBackground(new RippleDrawable(ColorStateList.valueOf(Glass.white(50)), null,
				new ShapeDrawable(new OvalShape())));
		// short press animation, then open the browser
		logo.setOnClickListener(v -> v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90)
				.withEndAction(() -> {
					v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
					// The browser opens only after the shrink step ends: 90 ms down to 92%, then a
					// 120 ms scale back as recreate() starts.
					openBrowser();
				}).start());
		LinearLayout center = new LinearLayout(this);
		center.setOrientation(LinearLayout.VERTICAL);
		center.setGravity(Gravity.CENTER);
		int logoSize = Glass.dp(this, 190);
		center.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
		TextView hint = Glass.text(this, "Докосни логото, за да отвориш браузъра", 14, Glass.MUTED, false);
		hint.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hintLp.topMargin = Glass.dp(this, 14);
		center.addView(hint, hintLp);
		// Height 0 with weight 1 lets the logo block fill the height left over between header and
		// credit line.
		root.addView(center, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		startLogo = logo;

		CreditView credit = new CreditView(this);
		LinearLayout.LayoutParams creditLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		creditLp.gravity = Gravity.CENTER_HORIZONTAL;
		creditLp.topMargin = Glass.dp(this, 10);
		root.addView(credit, creditLp);

		// keep the content clear of the system bars, cutouts and the keyboard
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			Insets b = insets.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
			// Each side is the inset plus the fixed padding; for example, a 24 px status bar with
			// pad 48 gives a top padding of 72.
			v.setPadding(b.left + pad, b.top + pad, b.right + pad, pad + b.bottom);
			// Consuming the insets stops child views from applying them a second time.
			return WindowInsets.CONSUMED;
		});
		setContentView(root);
	}

	private void toast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	// open the address typed into the field in the browser
	private void openTyped(EditText field)
	{
		// An input that Store.fixUrl turns into an empty string opens nothing and adds nothing to
		// history.
		String s = Store.fixUrl(field.getText().toString());
		if (s.isEmpty()) return;
		Store.addHistory(this, s);
		// Stored statically because openBrowser recreates the activity; onCreate opens it and
		// clears it.
		pendingUrl = s;
		openBrowser();
	}

	private ImageView icon(String name, int dp, Runnable action)
	{
		ImageView icon = new ImageView(this);
		icon.setImageDrawable(new IconDrawable(name));
		icon.setBackground(Glass.buttonBg(this, false));
		// The size argument is used directly as the pixel height below, with 24% of it as padding;
		// for example, 100 gives 24 on each side.
		int pad = (int) (dp * 0.24f);
		icon.setPadding(pad, pad, pad, pad);
		icon.setOnClickListener(v -> action.run());
		// Width 0 with weight 1 makes all icons in a row share the width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp, 1);
		lp.setMargins(Glass.dp(this, 3), 0, Glass.dp(this, 3), 0);
		icon.setLayoutParams(lp);
		return icon;
	}

	// glass-style panel with a title, shown in a dialog
	private LinearLayout panel(String title)
	{
		LinearLayout p = new LinearLayout(this);
		p.setOrientation(LinearLayout.VERTICAL);
		int pad = Glass.dp(this, 18);
		p.setPadding(pad, pad, pad, pad);
		p.setBackground(Glass.shape(this, Color.argb(246, 26, 33, 58), Color.argb(250, 12, 16, 30),
				Glass.white(90), 24));
		p.addView(Glass.text(this, title, 20, Color.WHITE, true));
		p.addView(Glass.space(this, 8));
		return p;
	}

	private void showPanel(LinearLayout p)
	{
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Button close = Glass.button(this, "Затвори", false);
		close.setOnClickListener(v -> d.dismiss());
		// The close button is added here, so every row must be added to the panel before this
		// call.
		p.addView(close);
		ScrollView sv = new ScrollView(this);
		// The panel sits in a ScrollView so long content, such as the help text, can scroll inside
		// the dialog.
		sv.addView(p);
		d.setContentView(sv);
		d.show();
		if (d.getWindow() != null)
		{
			// A transparent window background lets the panel's own rounded shape show at the
			// edges.
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The dialog takes 92% of the screen width; for example, 1080 px gives (int) 993.6 =
			// 993 px.
			d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	// one-time car setup guide (? button)
	void showHelp()
	{
		LinearLayout p = panel("Настройка (еднократно)");
		p.addView(Glass.text(this,
			"Android Auto показва само приложения, инсталирани „от Google Play“. Затова MarinAuto се инсталира с Shizuku през един от двата безплатни инсталатора:\n\n"
			+ "А) UnknownAuto – Load APK… → избери MarinAuto.apk → Install → трябва да излезе зелено ✔.\n\n"
			+ "Б) Universal Installer – Настройки → Инсталиране → Shizuku; източник на инсталиране (Install Source): Google Play; после избери MarinAuto.apk и инсталирай.\n\n"
			+ "Проверка: Настройки → Приложения → MarinAuto → най-долу трябва да пише „Инсталирано от Google Play Store“. Как се пуска Shizuku – стъпка по стъпка на autoapp.example.\n\n"
			+ "1. Android Auto → Настройки → натисни 10 пъти „Версия“ → режим за разработчици.\n\n"
			+ "2. ⋮ → Настройки за програмисти → „Непознати източници“.\n\n"
			+ "3. От менюто ≡ разреши местоположение, известия, микрофон и обаждания.\n\n"
			+ "4. Свържи телефона с колата – MarinAuto е в списъка с приложения.\n\n"
			+ "⚠ Всяка нова версия инсталирай пак през същия инсталатор, иначе MarinAuto може да изчезне от колата.\n\n"
			+ "Ако не тръгне: пусни първо Waze, после MarinAuto.",
			15, Glass.MUTED, false));
		Button site = Glass.button(this, "Инструкции на autoapp.example", true);
		site.setOnClickListener(v -> {
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://autoapp.example/#install")));
			} catch (Exception ignored) { }
		});
		p.addView(Glass.space(this, 8));
		p.addView(site);
		showPanel(p);
	}

	private Switch toggle(String label, boolean initial)
	{
		Switch s = new Switch(this);
		s.setText(label);
		s.setTextColor(Color.WHITE);
		s.setTextSize(15);
		s.setChecked(initial);
		// The first matching state set wins: checked gets the first colour, and the empty set
		// matches every other state.
		s.setThumbTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, {}},
				new int[]{Color.WHITE, Color.rgb(200, 205, 215)}));
		s.setTrackTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, {}},
				new int[]{Glass.ACCENT, Glass.white(80)}));
		s.setPadding(0, Glass.dp(this, 10), 0, Glass.dp(this, 10));
		return s;
	}

	// permissions and mode switches in one place
	void showModes()
	{
		LinearLayout p = panel("Разрешения и режими");
		// Labels and the button style are fixed when the panel is built and show the state at that
		// moment.
		Button unlockBtn = Glass.button(this, License.unlocked(this)
				? "MarinAuto е отключен ✓ (ID " + License.id(this) + ")"
				: "Отключи MarinAuto", !License.unlocked(this));
		unlockBtn.setOnClickListener(v -> {
			// Only a locked copy reacts; mode 3 with recreate() opens the lock page.
			if (!License.unlocked(this)) { mode = 3; recreate(); }
		});
		p.addView(unlockBtn);
		p.addView(Glass.space(this, 6));
		Button locBtn = Glass.button(this, "Разреши местоположение", false);
		// Request codes 1, 2 and 3 are used for the three permission requests in this panel.
		locBtn.setOnClickListener(v -> requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.POST_NOTIFICATIONS
				}, 1));
		p.addView(locBtn);
		p.addView(Glass.space(this, 6));
		Switch moving = toggle("Видео в движение (само ако шофьорът няма екран пред себе си)",
				Store.movingOk(this));
		moving.setOnCheckedChangeListener((b, on) -> Store.setMovingOk(this, on));
		p.addView(moving);
		Switch desktop = toggle("Десктоп по подразбиране за въведени адреси (плочките имат свой избор)",
				Store.desktop(this));
		desktop.setOnCheckedChangeListener((b, on) -> {
			Store.setDesktop(this, on);
			// The running browser, if any, applies the change at once; otherwise it is read from
			// Store when the browser is next built.
			if (CarBrowser.instance != null) CarBrowser.instance.applySettings(true);
		});
		p.addView(desktop);
		p.addView(Glass.space(this, 6));
		Button callBtn = Glass.button(this, checkSelfPermission(Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED
						? "Обаждания: разрешени ✓" : "Разреши обаждания (за контактите)", false);
		callBtn.setOnClickListener(v -> requestPermissions(
						new String[]{Manifest.permission.CALL_PHONE}, 2));
		p.addView(callBtn);
		Button audioBtn = Glass.button(this, checkSelfPermission(Manifest.permission.RECORD_AUDIO)
						== PackageManager.PERMISSION_GRANTED
						? "Микрофон: разрешен ✓" : "Разреши микрофона (диктуване на отговори)", false);
		audioBtn.setOnClickListener(v -> requestPermissions(
						new String[]{Manifest.permission.RECORD_AUDIO}, 3));
		p.addView(audioBtn);
		Button notifBtn = Glass.button(this, Store.notifAccess(this)
						? "Достъп до известията: включен ✓" : "Достъп до известията (за съобщенията)", false);
		notifBtn.setOnClickListener(v -> startActivity(
						new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")));
		p.addView(notifBtn);
		Switch msgShow = toggle("Показвай съобщенията от Viber, Messenger и др.", Store.msgShow(this));
		msgShow.setOnCheckedChangeListener((b, on) -> Store.setMsgShow(this, on));
		p.addView(msgShow);
		Button testVoice = Glass.button(this, "Пробвай гласа", false);
		testVoice.setOnClickListener(v -> Speaker.say(this,
						"Пробно съобщение от MarinAuto. Kaji mu da proveri brake chamber."));
		Switch msgRead = toggle("Чети съобщенията на глас", Store.msgRead(this));
		msgRead.setOnCheckedChangeListener((b, on) -> Store.setMsgRead(this, on));
		p.addView(msgRead);
		p.addView(testVoice);
		Button voiceBtn = Glass.button(this,
				Speaker.hasBulgarian != null && Speaker.hasBulgarian.booleanValue()
						? "Български глас: инсталиран ✓" : "⚠ Изтегли български глас", false);
		voiceBtn.setOnClickListener(v -> Speaker.openInstall(this));
		p.addView(voiceBtn);
		Switch adBlock = toggle("Блокиране на реклами в сайтовете", Store.adBlock(this));
		adBlock.setOnCheckedChangeListener((b, enabled) -> {
			Store.setAdBlock(this, enabled);
			// The static flag is updated next to the stored setting so the new value applies at
			// once.
			AdBlock.enabled = enabled;
			if (CarBrowser.instance != null) CarBrowser.instance.applySettings(false);
		});
		p.addView(adBlock);
		Switch pinned = toggle("Докът с бутоните да стои винаги, докато гледаш сайт", Store.barPinned(this));
		pinned.setOnCheckedChangeListener((b, on) -> {
			Store.setBarPinned(this, on);
			if (CarBrowser.instance != null) CarBrowser.instance.applySettings(false);
		});
		p.addView(pinned);
		Button agentBtn = Glass.button(this, "", false);
		// label shows the currently selected user agent
		Runnable updateAgent = () -> {
			String current = Store.agent(this);
			for (String[] agent : CarBrowser.AGENTS)
			{
				if (agent[0].equals(current))
				{
					agentBtn.setText("Браузърът се представя като: " + agent[1]);
				}
			}
		};
		updateAgent.run();
		agentBtn.setOnClickListener(v -> {
			int count = CarBrowser.AGENTS.length;
			String[] names = new String[count];
			for (int i = 0; i < count; i++)
			{
				// The names keep the order of AGENTS, so the index picked in the dialog selects
				// the same entry below.
				names[i] = CarBrowser.AGENTS[i][1];
			}
			new AlertDialog.Builder(this)
					.setTitle("Браузърът се представя като")
					.setItems(names, (di, which) -> {
						// The chosen key is saved first, then the label is refreshed from Store
						// and the running browser reapplies its settings.
						Store.setAgent(this, CarBrowser.AGENTS[which][0]);
						updateAgent.run();
						if (CarBrowser.instance != null) CarBrowser.instance.applySettings(false);
					}).show();
		});
		p.addView(agentBtn);
		showPanel(p);
	}

}
