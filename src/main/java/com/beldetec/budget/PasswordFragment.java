/*
 * Collects a PIN of up to four digits from on-screen keys and unlocks the main activity when it
 * matches the PIN saved in default shared preferences. pinDigits holds the typed digits, and each
 * of the four coin views flips as its digit is added or removed. The fourth digit starts a check
 * after a short delay; the OK key starts one at any time. A mismatch shakes the coins, then flips
 * them back and clears the digits, while a match marks the fragment unlocked and leaves the
 * screen.
 */
package com.beldetec.budget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.beldetec.budget.widget.FlipAnimation;

import java.util.ArrayList;

public class PasswordFragment extends BaseBudgetFragment implements View.OnClickListener {
	
	/**
	 * Typed digits in entry order; its size also says which coin flips next.
	 */
	private final ArrayList<String> pinDigits = new ArrayList<String>();
	private View coin1, coin2, coin3, coin4;
	private View coinBack1, coinBack2, coinBack3, coinBack4;
	/**
	 * Set once a match is found so that a second check cannot unlock twice; adding or removing a
	 * digit clears it.
	 */
	private boolean unlocked = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_password, container, false);
		unlocked = false;
		bindViews(root);
		return root;
	}
	
	private void verifyPin() {
		if(unlocked) {
			return;
		}
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
		String appPin = defaultSharedPrefs.getString("PASSWORD_PROTECTION", "");
		int pinLen = appPin.length();
		// Only the first four characters of the saved PIN are compared, since the screen has four
		// coins.
		if(pinLen > 4) {
			pinLen = 4;
		}
		// With too few digits the user is told the required length and the typed digits are kept.
		if(pinDigits.size() < pinLen) {
			showDialogMessage(getString(R.string.required_pin_length_is) + " " + pinLen);
			return;
		}
		char[] pinChars = appPin.trim().toCharArray();
		boolean hasError = false;
		for (int i = 0; i < pinLen; i++) {
			// Each typed digit is compared with the character at the same position; the first
			// mismatch shows one message and ends the loop.
			if(pinDigits.get(i).equals(String.valueOf(pinChars[i])) == false) {
				hasError = true;
				showDialogMessage(getString(R.string.password_mismatch));
				break;
			}
		}
		if(hasError == false) {
			unlocked = true;
			getMainActivity().unlock();
			// Leaves the PIN screen once the activity is unlocked.
			getMainActivity().onBackPressed();
			return;
		}
		if(!canShowContent()) {
			return;
		}
		shake(coinBack1);
		shake(coinBack2);
		shake(coinBack3);
		shake(coinBack4);
		Handler handler = new Handler();
		// The coins flip back one second after the shake and in reverse order, and the typed
		// digits are cleared in the same step so the next entry starts at coin 1.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateCoin(coin4, coinBack4);
				animateCoin(coin3, coinBack3);
				animateCoin(coin2, coinBack2);
				animateCoin(coin1, coinBack1);
				pinDigits.clear();
			}
		}, 1000);
	}

	private void shake(View v) {
		Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
		v.startAnimation(shake);
	}

	/**
	 * After removal the new size names the coin to flip back: with three digits typed, removing
	 * one leaves two and flips coin 3.
	 */
	private void removeLastDigit() {
		if(pinDigits.size() > 0) {
			pinDigits.remove(pinDigits.size() - 1);
			if(pinDigits.size() == 0) {
				animateCoin(coin1, coinBack1);
			} else if(pinDigits.size() == 1) {
				animateCoin(coin2, coinBack2);
			} else if(pinDigits.size() == 2) {
				animateCoin(coin3, coinBack3);
			} else if(pinDigits.size() == 3) {
				animateCoin(coin4, coinBack4);
			}
			unlocked = false;
		}
	}

	/**
	 * Reverses the flip when the front view is GONE, so one call flips a coin either way; the
	 * animation runs on the shared parent of both views.
	 */
	private void animateCoin(View front, View back) {
		FlipAnimation rotation = new FlipAnimation(front, back);
		if (front.getVisibility() == View.GONE) {
			rotation.reverse();
		}
		ViewParent vp = front.getParent();
		((View)vp).startAnimation(rotation);
	}
	
	/**
	 * A digit typed while the list has n entries flips coin n+1; a fifth digit is refused with a
	 * message and not stored.
	 */
	private void addDigit(String digit) {
		unlocked = false;
		if(pinDigits.size() == 0) {
			animateCoin(coin1, coinBack1);
			pinDigits.add(digit);
		} else if(pinDigits.size() == 1) {
			animateCoin(coin2, coinBack2);
			pinDigits.add(digit);
		} else if(pinDigits.size() == 2) {
			animateCoin(coin3, coinBack3);
			pinDigits.add(digit);
		} else if(pinDigits.size() == 3) {
			animateCoin(coin4, coinBack4);
			pinDigits.add(digit);
			Handler handler = new Handler();
			// Waits 700 ms after the fourth digit so its coin flip can be seen before the check
			// runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The screen may have been left in the meantime.
					if (isAdded()) {
						verifyPin();
					}
				}
			}, 700);
			
		} else {
			showDialogMessage(getString(R.string.maximum_inputs_reached));
		}
	}
	
	@Override
	public void onClick(View v) {
		hapticOnLongClick(v);
		// Only digit keys set digit; the clean and OK keys leave it empty, so no digit is added
		// for them.
		String digit = "";
		switch (v.getId()) {
		case R.id.one:
			digit = "1";
			break;
		case R.id.two:
			digit = "2";
			break;
		case R.id.three:
			digit = "3";
			break;
		case R.id.four:
			digit = "4";
			break;
		case R.id.five:
			digit = "5";
			break;
		case R.id.six:
			digit = "6";
			break;
		case R.id.seven:
			digit = "7";
			break;
		case R.id.eight:
			digit = "8";
			break;
		case R.id.nine:
			digit = "9";
			break;
		case R.id.zero:
			digit = "0";
			break;
		case R.id.clean:
			removeLastDigit();
			break;
		case R.id.ok:
			verifyPin();
			break;
		}
		if(!"".equals(digit)) {
			addDigit(digit);
		}
	}
	
	private void bindViews(View root) {
		// All twelve keys share this fragment as their click listener.
		Button one = ((Button)root.findViewById(R.id.one));
		Button two = ((Button)root.findViewById(R.id.two));
		Button three = ((Button)root.findViewById(R.id.three));
		Button four = ((Button)root.findViewById(R.id.four));
		Button five = ((Button)root.findViewById(R.id.five));
		Button six = ((Button)root.findViewById(R.id.six));
		Button seven = ((Button)root.findViewById(R.id.seven));
		Button eight = ((Button)root.findViewById(R.id.eight));
		Button nine = ((Button)root.findViewById(R.id.nine));
		Button zero = ((Button)root.findViewById(R.id.zero));
		Button ok = ((Button)root.findViewById(R.id.ok));
		Button clean = ((Button)root.findViewById(R.id.clean));
		
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
		six.setOnClickListener(this);
		seven.setOnClickListener(this);
		eight.setOnClickListener(this);
		nine.setOnClickListener(this);
		zero.setOnClickListener(this);
		ok.setOnClickListener(this);
		clean.setOnClickListener(this);
		
		// Each coin has a front view and a back view, which animateCoin flips between.
		coin1 = root.findViewById(R.id.coin_1);
		coin2 = root.findViewById(R.id.coin_2);
		coin3 = root.findViewById(R.id.coin_3);
		coin4 = root.findViewById(R.id.coin_4);
		coinBack1 = root.findViewById(R.id.coin_back_1);
		coinBack2 = root.findViewById(R.id.coin_back_2);
		coinBack3 = root.findViewById(R.id.coin_back_3);
		coinBack4 = root.findViewById(R.id.coin_back_4);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared only while the drawer is closed, so the PIN screen shows no other
		// actions then.
		if(!getMainActivity().isDrawerOpen()) {
			menu.clear();
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
