/*
 * A money-amount input field that reformats typed text with space-grouped thousands and a fixed
 * number of decimal places, and that can open a keypad calculator dialog when the right-hand icon
 * is tapped. While the user types, AmountTextWatcher normalizes the text, reformats it through the
 * shared decimalFormat and repositions the cursor. The calculator builds an infix expression on
 * its own screen field, which ExpressionEvaluator converts to postfix and computes with
 * BigDecimal; OK writes the result back and reports it through ResultCallback. The
 * suppressListeners flag is raised around programmatic setText calls so they reach no callback.
 * showCalculator must run before any keypad click, because it assigns screen and dialog.
 */
package com.beldetec.budget.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldetec.budget.AppAttrs;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The same instance serves as click and long-click listener for the dialog keys; bindButtons
 * registers it on each key.
 */
public class CalculatorBox extends EditText implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Applied after toPlainNumber. It accepts an optional leading minus followed by any mix of
     * digits, commas and dots, so the empty string and a lone "-" both match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?[0-9,.]*$");
    private final Context context;
    /**
     * A smaller number binds tighter: * and / are 1, + and - are 2. The key set is also what
     * evaluate treats as operator tokens.
     */
    private static final HashMap<String, Integer> OPERATOR_PRECEDENCE = new HashMap<>();

    static {
        OPERATOR_PRECEDENCE.put("*", 1);
        OPERATOR_PRECEDENCE.put("/", 1);
        OPERATOR_PRECEDENCE.put("+", 2);
        OPERATOR_PRECEDENCE.put("-", 2);
    }

    /**
     * The calculator's display. bindButtons replaces it on each showCalculator and it stays null
     * before the first call, so onClick, onLongClick and evaluateExpression depend on the dialog
     * having been shown.
     */
    private EditText screen;
    private Dialog dialog;
    /**
     * Shared by formatText and the watcher. The watcher changes its minimum fraction digits on
     * each edit, so every user resets that setting first.
     */
    private final DecimalFormat decimalFormat;
    /**
     * When true, the watcher reports each numeric edit to resultCallback, not only the OK key.
     */
    private boolean notifyOnChange;
    private ResultCallback resultCallback;
    private FocusCallback focusCallback;
    /**
     * A cursor index, or -1 for none. The watcher sets it, and onFocusChanged restores it on focus
     * gain when keepCursorOnFocus is set.
     */
    private int savedCursor;
    private boolean keepCursorOnFocus;
    /**
     * Raised around programmatic setText calls. The watcher still reformats during them but skips
     * notifyResult.
     */
    private boolean suppressListeners;
    /**
     * Static, so it is shared by every instance. null means the PERFORM_ANIMATION preference has
     * not been read yet.
     */
    private static Boolean performAnimation;
    private Drawable defaultBackground;
    private int decimalPlaces;

    /**
     * All three constructors set the same defaults. Only the two that receive attributes call
     * readAttributes, and they call it before init because init applies decimalPlaces to the
     * format.
     */
    public CalculatorBox(Context context) {
        super(context);
        decimalFormat = new DecimalFormat("#,###.##");
        notifyOnChange = false;
        savedCursor = -1;
        keepCursorOnFocus = false;
        suppressListeners = false;
        decimalPlaces = 2;
        this.context = context;
        init();
    }

    public CalculatorBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        decimalFormat = new DecimalFormat("#,###.##");
        notifyOnChange = false;
        savedCursor = -1;
        keepCursorOnFocus = false;
        suppressListeners = false;
        decimalPlaces = 2;
        this.context = context;
        readAttributes(attrs);
        init();
    }

    public CalculatorBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        decimalFormat = new DecimalFormat("#,###.##");
        notifyOnChange = false;
        savedCursor = -1;
        keepCursorOnFocus = false;
        suppressListeners = false;
        decimalPlaces = 2;
        this.context = context;
        readAttributes(attrs);
        init();
    }

    /**
     * Reads three settings by index from the styled attributes. Any setting that is absent keeps
     * its default: false, false and the current decimalPlaces. The TypedArray is recycled after
     * use.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.qb);
        notifyOnChange = typedArray.getBoolean(11, false);
        keepCursorOnFocus = typedArray.getBoolean(8, false);
        decimalPlaces = typedArray.getInt(5, decimalPlaces);
        typedArray.recycle();
    }

    /**
     * Applies exactly decimalPlaces fraction digits, US symbols so the decimal separator is '.',
     * and a space as grouping separator. With 2 places, 1234.5 formats as "1 234.50".
     */
    private void init() {
        decimalFormat.setMinimumFractionDigits(decimalPlaces);
        decimalFormat.setMaximumFractionDigits(decimalPlaces);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);
        setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN on the icon; it is reset to 0 after the matching
            // ACTION_UP.
            private long lastTapTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    // touch on the right compound drawable opens the calculator; a quick tap keeps the current value
                    if (event.getX() >= (v.getWidth() - v.getPaddingRight() - ((CalculatorBox) v).getCompoundDrawables()[2].getBounds().width())) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Example: a down at 1000 ms followed by an up at 1500 ms is 500 ms,
                            // within 600, so the screen is prefilled. An up at 1700 ms opens the
                            // calculator empty.
                            showCalculator(System.currentTimeMillis() - lastTapTime <= 600);
                            lastTapTime = 0;
                        } else {
                            lastTapTime = System.currentTimeMillis();
                        }
                        result = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A tap in the text area that leaves the cursor just before a separator
                        // moves the cursor past it. The up event is then turned into a cancel
                        // before the EditText handles it.
                        if (skipDecimalSeparator()) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    }
                }
                return result;
            }
        });
        addTextChangedListener(new AmountTextWatcher(this));
        // Long press on the field itself empties it. This is separate from onLongClick, which
        // serves only the dialog's clear key.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setText("");
                return true;
            }
        });
        // Kept from the first init so restoreBackground can undo setErrorBackground.
        defaultBackground = (defaultBackground == null) ? getBackground() : defaultBackground;
    }

    /**
     * getDigitalValue formats the text first, so the positions refer to the formatted text.
     * Example: in "12.50" with the cursor at 2, the cursor moves to 3. The method returns true
     * only when it moved the cursor; a cursor at position 0 or at the end is left alone.
     */
    private boolean skipDecimalSeparator() {
        boolean res = false;
        int endPos = getSelectionEnd();
        if (endPos > 0 && endPos < getDigitalValue().length()) {
            String str = getDigitalValue().substring(endPos, endPos + 1);
            if (".".equals(str) || ",".equals(str)) {
                suppressListeners = true;
                setSelection(endPos + 1);
                suppressListeners = false;
                res = true;
            }
        }
        return res;
    }

    /**
     * Affects all instances: the next showCalculator reads the preference again.
     */
    public static void resetAnimationCache() {
        performAnimation = null;
    }

    /**
     * Raw text with no formatting side effect. The watcher uses it in beforeTextChanged, where a
     * setText would re-enter the listener.
     */
    public String getDigitalValueAsIs() {
        return getText().toString();
    }

    /**
     * Has a side effect: formatText may rewrite the field before the text is read.
     */
    public String getDigitalValue() {
        formatText();
        return getDigitalValueAsIs();
    }

    /**
     * Removes all spaces and turns commas into dots, so "1 234,5" becomes "1234.5".
     */
    private String toPlainNumber(String source) {
        return source.trim().replaceAll(" ", "").replaceAll(",", ".");
    }

    /**
     * Empty text gives 0. Otherwise the normalized text is parsed as BigDecimal and converted to
     * double.
     */
    public Double getDoubleValue() {
        String source = toPlainNumber(getText().toString());
        return "".equals(source) ? 0D : new BigDecimal(source).doubleValue();
    }

    public long getCoins() {
        String source = toPlainNumber(getText().toString());
        // The value is scaled to hundredths: "12.75" gives 1275. Digits beyond the second decimal
        // place are dropped.
        return "".equals(source) ? 0L : new BigDecimal(source).multiply(BigDecimal.valueOf(100)).longValue();
    }

    /**
     * The watcher still reformats the value; only the callbacks are suppressed.
     */
    public void setTextSilently(String value) {
        suppressListeners = true;
        setText(value);
        suppressListeners = false;
    }

    private void setErrorBackground() {
        setBackgroundResource(R.drawable.qb_edit_text_holo_light);
    }

    private void restoreBackground() {
        setBackground(defaultBackground);
    }

    private void shake() {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        startAnimation(shake);
    }

    /**
     * Checks only for blank or whitespace-only text, not whether the text is numeric. On failure
     * it shows the error background and shakes the field; OK or a numeric focus loss restores the
     * background.
     */
    public boolean validateInput() {
        boolean res = true;
        if (getText().toString().trim().length() == 0) {
            setErrorBackground();
            shake();
            res = false;
        }
        return res;
    }

    public boolean hasValue() {
        boolean res = false;
        if (getText().toString().trim().length() > 0) {
            res = true;
        }
        return res;
    }

    /**
     * Normalizes first, so "1 234,50" passes. The empty string and "-" pass too.
     */
    private boolean isNumeric(CharSequence text) {
        String source = toPlainNumber(text.toString());
        return NUMBER_PATTERN.matcher(source).matches();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Does nothing while the field is disabled. Each call inflates a new layout and creates a new
     * Dialog, and bindButtons points screen at the new display.
     */
    public void showCalculator(boolean withInitValue) {
        if (isEnabled()) {
            hideKeyboard();
            if (performAnimation == null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                performAnimation = pref.getBoolean("PERFORM_ANIMATION", true);
            }
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.calculator_dialog, (ViewGroup) findViewById(R.id.layout_root));
            bindButtons(layout);
            ((ImageView) layout.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            // A windowAnimations value of 0 turns off the dialog's open and close animation when
            // the preference is false.
            if (!performAnimation) {
                dialog.getWindow().getAttributes().windowAnimations = 0;
            }
            if (withInitValue) {
                String tmp = toPlainNumber(getText().toString());
                // Drops a zero fraction so the expression starts clean. Example: "1 250.00"
                // becomes "1250", while "12.50" stays as it is.
                if (tmp.endsWith(".00")) tmp = tmp.substring(0, tmp.length() - 3);
                screen.setText(tmp);
                screen.setSelection(tmp.length());
            }
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Registered only on the clear key. A long press empties the whole screen, while a plain click
     * removes one character.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.clean:
                screen.setText("");
                return true;
            default:
                return false;
        }
    }

    /**
     * Digit, operator and point keys append their token to the screen and move the cursor to the
     * end. The equal key replaces the screen with the result or the error text. Haptic feedback
     * runs only when the host is MainActivity.
     */
    @Override
    public void onClick(View view) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).hapticFeedback(view);
        }
        String str = "";
        switch (view.getId()) {
            case R.id.one:
                str = "1";
                break;
            case R.id.two:
                str = "2";
                break;
            case R.id.three:
                str = "3";
                break;
            case R.id.four:
                str = "4";
                break;
            case R.id.five:
                str = "5";
                break;
            case R.id.six:
                str = "6";
                break;
            case R.id.seven:
                str = "7";
                break;
            case R.id.eight:
                str = "8";
                break;
            case R.id.nine:
                str = "9";
                break;
            case R.id.zero:
                str = "0";
                break;
            case R.id.dzero:
                str = "00";
                break;
            case R.id.plus:
                str = "+";
                break;
            case R.id.minus:
                str = "-";
                break;
            case R.id.div:
                str = "/";
                break;
            case R.id.mul:
                str = "*";
                break;
            case R.id.point:
                str = ".";
                break;
            case R.id.equal:
                screen.setText(evaluateExpression());
                break;
            case R.id.ok:
                // The order matters: the text is set, the dialog is closed, then the cursor moves
                // to the end. getDigitalValue then formats the value before it is passed to the
                // callback. An error message stays on the calculator screen and the dialog stays open.
                String value = evaluateExpression();
                // An empty screen evaluates to "", which counts as numeric, so OK then empties the
                // field and closes the dialog.
                if (!isNumeric(value)) {
                    screen.setText(value);
                    break;
                }
                setText(value);
                dialog.dismiss();
                setSelection(getText().length());
                restoreBackground();
                notifyResult(getDigitalValue());
                break;
            case R.id.clean:
                String text = screen.getText().toString();
                // Removes the last character, if there is one.
                if (text.length() > 0) screen.setText(text.subSequence(0, text.length() - 1));
                break;
        }
        if (!"".equals(str)) {
            screen.setText(screen.getText() + str);
            screen.setSelection(screen.length());
        }
    }

    private void notifyResult(String value) {
        if (resultCallback != null) {
            // The field's view id tells the listener which field produced the value.
            resultCallback.onResult(getId(), value);
        }
    }

    /**
     * Works in two modes. With keepCursorOnFocus, regaining focus restores savedCursor when it
     * still fits the text, and no formatting happens on blur. Otherwise, on blur the text is
     * formatted; any non-numeric text or a lone "-" becomes "0", which the watcher, with the field
     * now unfocused, shows as "0.00" when there are 2 places. Empty text stays empty.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (keepCursorOnFocus) {
            if (focused && savedCursor >= 0 && savedCursor <= getText().length()) {
                setSelection(savedCursor);
            }
        } else if (!focused) {
            formatText();
            if (isNumeric(getText().toString()) && !"-".equals(toPlainNumber(getText().toString()))) {
                restoreBackground();
            } else {
                setText("0");
            }
        }
        // Runs on every focus change, on gain as well as loss. It passes the formatted text,
        // because getDigitalValue formats first.
        if (focusCallback != null) {
            focusCallback.onFocusLost(getId(), getDigitalValue());
        }
    }

    /**
     * Formats only text that has no separator after normalization. Example: "1 250" becomes "1
     * 250.00", while "12.5" and "12,5" are left unchanged. The minimum digit count is reset
     * because the watcher may have set it to 0. The finally block lowers suppressListeners even if
     * parsing fails.
     */
    private void formatText() {
        try {
            String source = toPlainNumber(getText().toString());
            if (!"".equals(source) && !source.contains(".")) {
                decimalFormat.setMinimumFractionDigits(decimalPlaces);
                suppressListeners = true;
                setText(decimalFormat.format(decimalFormat.parse(source)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            suppressListeners = false;
        }
    }

    /**
     * An empty screen gives "". Any IllegalArgumentException, including NumberFormatException (a
     * subclass) from a bad operand, supplies its message as the result. Any other exception, such
     * as an empty stack when the input is "*" alone, leaves "FATAL ERROR".
     */
    private String evaluateExpression() {
        String result = "FATAL ERROR";
        try {
            if (screen.getText().toString().trim().length() > 0) {
                result = new ExpressionEvaluator().evaluate(screen.getText().toString());
            } else {
                result = "";
            }
        } catch (IllegalArgumentException ex) {
            result = ex.getMessage();
        } catch (Exception ignored) {
        }
        return result;
    }

    public void setCallbackListener(ResultCallback callbackListener) {
        resultCallback = callbackListener;
    }

    public void setFocusListener(FocusCallback focusCallback) {
        this.focusCallback = focusCallback;
    }

    /**
     * The screen's touch listener consumes every touch, so only the keypad edits the display.
     */
    private void bindButtons(View layout) {
        Button one = (Button) layout.findViewById(R.id.one);
        Button two = (Button) layout.findViewById(R.id.two);
        Button three = (Button) layout.findViewById(R.id.three);
        Button four = (Button) layout.findViewById(R.id.four);
        Button five = (Button) layout.findViewById(R.id.five);
        Button six = (Button) layout.findViewById(R.id.six);
        Button seven = (Button) layout.findViewById(R.id.seven);
        Button eight = (Button) layout.findViewById(R.id.eight);
        Button nine = (Button) layout.findViewById(R.id.nine);
        Button zero = (Button) layout.findViewById(R.id.zero);
        Button dzero = (Button) layout.findViewById(R.id.dzero);
        Button plus = (Button) layout.findViewById(R.id.plus);
        Button minus = (Button) layout.findViewById(R.id.minus);
        Button div = (Button) layout.findViewById(R.id.div);
        Button mul = (Button) layout.findViewById(R.id.mul);
        Button point = (Button) layout.findViewById(R.id.point);
        Button equal = (Button) layout.findViewById(R.id.equal);
        Button ok = (Button) layout.findViewById(R.id.ok);
        Button clean = (Button) layout.findViewById(R.id.clean);
        screen = (EditText) layout.findViewById(R.id.calc_screen);
        screen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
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
        dzero.setOnClickListener(this);
        plus.setOnClickListener(this);
        minus.setOnClickListener(this);
        div.setOnClickListener(this);
        mul.setOnClickListener(this);
        equal.setOnClickListener(this);
        point.setOnClickListener(this);
        ok.setOnClickListener(this);
        clean.setOnClickListener(this);
        clean.setOnLongClickListener(this);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The saved text comes from getDigitalValue, so saving can reformat the field.
        Parcelable superState = super.onSaveInstanceState();
        CalculatorBoxSaveState ss = new CalculatorBoxSaveState(superState);
        ss.text = getDigitalValue();
        return ss;
    }

    /**
     * States from other classes go straight to super. The restored text is set with
     * suppressListeners raised, so restoring does not notify resultCallback.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof CalculatorBoxSaveState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        CalculatorBoxSaveState ss = (CalculatorBoxSaveState) state;
        suppressListeners = true;
        try {
            Parcelable superState = ss.getSuperState();
            super.onRestoreInstanceState(superState);
            setText(ss.text);
        } finally {
            suppressListeners = false;
        }
    }

    /**
     * Rewrites the field on each change. It removes itself before its own setText calls so they do
     * not recurse, and re-adds itself in finally even after an exception. Any exception is printed
     * and the text is left as typed.
     */
    public class AmountTextWatcher implements TextWatcher {

        private final CalculatorBox box;
        /**
         * Text before the current edit. Comparing its length with the new text tells an insertion
         * from a deletion.
         */
        private String previousText;

        public AmountTextWatcher(CalculatorBox box) {
            this.box = box;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = box.getDigitalValueAsIs();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is skipped, so clearing the field leaves it empty.
            if (s.toString().trim().length() > 0) {
                box.removeTextChangedListener(this);
                try {
                    String amount = toPlainNumber(s.toString());
                    // A lone minus is kept so a negative number can be typed; the cursor goes
                    // after the minus.
                    if ("-".equals(amount)) {
                        box.setText(amount);
                        box.setSelection(1);
                    } else if (isNumeric(amount)) {
                        // While the field is focused and no point has been typed, whole numbers
                        // show no fraction: typing "1234" shows "1 234", not "1 234.00".
                        if (!amount.contains(".") && isFocused()) {
                            decimalFormat.setMinimumFractionDigits(0);
                        } else {
                            decimalFormat.setMinimumFractionDigits(decimalPlaces);
                        }
                        String formated = decimalFormat.format(decimalFormat.parse(amount));
                        // Holds the cursor index counted from the start, read before any setText
                        // below replaces the text.
                        int sOffsetFromEnd = box.getSelectionEnd();
                        // The text is rewritten when the cursor is at 0, when the text did not
                        // shrink, or when it contains a separator. A deletion in a whole number is
                        // handled by the later branches.
                        if (sOffsetFromEnd <= 0 || s.length() >= previousText.length() || amount.contains(".") || amount.contains(",")) {
                            box.setText(formated);
                        }
                        // Example: typing "." after "12" gives "12.00". The cursor stays at 3,
                        // right after the point.
                        if (amount.endsWith(".")) {
                            savedCursor = sOffsetFromEnd;
                            box.setSelection(sOffsetFromEnd);
                        } else if (amount.startsWith(".") && s.length() < previousText.length()) {
                            box.setSelection(0);
                            box.setText("");
                        } else if (s.length() == 1 && formated.length() == 4) {
                            savedCursor = 1;
                            box.setSelection(savedCursor);
                        } else if (sOffsetFromEnd > 0 && s.length() < previousText.length() && !previousText.contains(".") && !previousText.contains(",")) {
                            box.setText(formated);
                            if (sOffsetFromEnd <= formated.length()) {
                                box.setSelection(sOffsetFromEnd);
                            } else {
                                box.setSelection(formated.length());
                            }
                        } else if (sOffsetFromEnd > 0 && s.length() < previousText.length() && !amount.contains(".") && !amount.contains(",")) {
                            box.setText(previousText);
                            box.setSelection(sOffsetFromEnd);
                        } else if (sOffsetFromEnd > 0 && s.length() < previousText.length() && (amount.contains(".") || amount.contains(","))) {
                            if (sOffsetFromEnd < previousText.length() - decimalPlaces) {
                                box.setSelection(sOffsetFromEnd - (previousText.length() - formated.length()) + 1);
                            } else {
                                box.setSelection(sOffsetFromEnd);
                            }
                        } else if (sOffsetFromEnd > 0 && formated.length() > previousText.length()) {
                            savedCursor = formated.length() - (s.length() - sOffsetFromEnd);
                            if (savedCursor <= formated.length()) {
                                box.setSelection(savedCursor);
                            }
                        } else if (sOffsetFromEnd == 2 && formated.length() == previousText.length() && formated.length() == 4) {
                            box.setSelection(1);
                        } else if (sOffsetFromEnd > 0 && formated.length() == previousText.length()) {
                            savedCursor = sOffsetFromEnd;
                            if (savedCursor <= formated.length()) {
                                box.setSelection(savedCursor);
                            } else {
                                box.setSelection(formated.length());
                            }
                        } else if (sOffsetFromEnd == 0 && formated.length() == previousText.length() && formated.length() == 4) {
                            box.setSelection(1);
                        } else {
                            savedCursor = -1;
                        }
                        // Reports the current field text on each numeric edit, unless the change
                        // came from a suppressed setText.
                        if (notifyOnChange && !suppressListeners) {
                            notifyResult(getText().toString());
                        }
                    } else if ("-".equals(amount)) {
                        box.setText(amount);
                        box.setSelection(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    box.addTextChangedListener(this);
                }
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Converts infix text to postfix with an operator stack, then evaluates the postfix on a stack
     * of BigDecimal values.
     */
    public class ExpressionEvaluator {

        // converts an infix expression into space-separated postfix notation
        public String toPostfix(String input) {
            // Null or empty input is rejected with an IllegalStateException.
            if (input == null || input.length() == 0)
                throw new IllegalStateException("Expression isn't specified.");
            // Despite its name, this list is the postfix output, read in order.
            List<String> stack = new ArrayList<>();
            Stack<String> stackOperations = new Stack<>();
            // Spaces are removed, so a grouped operand such as "1 234" becomes a single token.
            input = input.replace(" ", "");
            HashSet<String> operators = new HashSet<>(OPERATOR_PRECEDENCE.keySet());
            operators.add("(");
            operators.add(")");
            boolean flag = true;
            int previousPos = 0;
            while (flag) {
                int currentPos = input.length();
                String operator = "";
                int operatorPos;
                // A "-" right after another operator or "(" is a sign and stays part of the operand.
                int searchPos = (previousPos > 0 && input.startsWith("-", previousPos)
                        && "*/+-(".indexOf(input.charAt(previousPos - 1)) >= 0) ? previousPos + 1 : previousPos;
                // The earliest match wins, so the set's iteration order does not change the
                // result.
                for (String opt : operators) {
                    operatorPos = input.indexOf(opt, searchPos);
                    if (operatorPos >= 0 && operatorPos < currentPos) {
                        currentPos = operatorPos;
                        operator = opt;
                    }
                }
                if (currentPos == input.length()) {
                    flag = false;
                } else {
                    // No operand token is added when two delimiters are adjacent, such as a ")"
                    // followed by an operator.
                    if (previousPos != currentPos) {
                        stack.add(input.substring(previousPos, currentPos));
                    }
                    if (operator.equals("(")) {
                        stackOperations.push(operator);
                    } else if (operator.equals(")")) {
                        while (!stackOperations.peek().equals("(")) {
                            stack.add(stackOperations.pop());
                            if (stackOperations.empty())
                                throw new IllegalArgumentException("Unmatched brackets");
                        }
                        stackOperations.pop();
                    } else {
                        // Pops every operator of equal or tighter precedence, which makes the
                        // operators left-associative. "8-3-2" becomes "8 3 - 2 -", giving 3, and
                        // "2+3*4" becomes "2 3 4 * +", giving 14.
                        while (!stackOperations.empty() &&
                                !stackOperations.peek().equals("(") &&
                                OPERATOR_PRECEDENCE.get(operator) >= OPERATOR_PRECEDENCE.get(stackOperations.peek())) {
                            stack.add(stackOperations.pop());
                        }
                        stackOperations.push(operator);
                    }
                    // Scanning continues right after the operator just handled.
                    previousPos = currentPos + operator.length();
                }
            }
            // The text after the last operator is the final operand.
            if (previousPos != input.length()) {
                stack.add(input.substring(previousPos));
            }
            while (!stackOperations.empty()) {
                stack.add(stackOperations.pop());
            }
            StringBuilder str = new StringBuilder();
            if (!stack.isEmpty()) {
                str.append(stack.remove(0));
            }
            while (!stack.isEmpty()) {
                str.append(" ").append(stack.remove(0));
            }
            return str.toString();
        }

        /**
         * Numbers are pushed onto the stack, and each operator pops two values. A missing left
         * operand counts as zero, so "5+" gives 5.
         */
        public String evaluate(String input) {
            String postfix = toPostfix(input);
            StringTokenizer tokenizer = new StringTokenizer(postfix, " ");
            Stack<BigDecimal> stack = new Stack<>();
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (!OPERATOR_PRECEDENCE.keySet().contains(token)) {
                    stack.push(new BigDecimal(token));
                    continue;
                }
                BigDecimal operand2 = stack.pop();
                BigDecimal operand1;
                if (stack.empty()) {
                    operand1 = BigDecimal.ZERO;
                } else {
                    operand1 = stack.pop();
                }
                BigDecimal result = null;
                if (token.equals("*")) {
                    result = operand1.multiply(operand2);
                } else if (token.equals("/")) {
                    // compareTo also treats 0.00 as zero, whatever the scale.
                    if (BigDecimal.ZERO.compareTo(operand2) == 0)
                        throw new IllegalArgumentException("Zero Division");
                    // Division keeps 5 decimal places, rounding half up: "10/3" gives "3.33333".
                    // The string keeps the BigDecimal scale, and the field's formatting reduces it
                    // to decimalPlaces later.
                    result = operand1.divide(operand2, 5, RoundingMode.HALF_UP);
                } else if (token.equals("+")) {
                    result = operand1.add(operand2);
                } else if (token.equals("-")) {
                    result = operand1.subtract(operand2);
                }
                stack.push(result);
            }
            // Any count other than one left on the stack means operands lacked operators between
            // them.
            if (stack.size() != 1) throw new IllegalArgumentException("Expression syntax error.");
            return stack.pop().toString();
        }
    }

    /**
     * Carries the field text across state saving. The constructor that takes a Parcel reads the
     * text after the super state, the same order in which writeToParcel wrote it. A null text is
     * written as "".
     */
    private static class CalculatorBoxSaveState extends BaseSavedState {

        private String text;

        public CalculatorBoxSaveState(Parcelable parcelable) {
            super(parcelable);
        }

        public CalculatorBoxSaveState(Parcel parcel) {
            super(parcel);
            if (parcel != null) {
                text = parcel.readString();
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int no) {
            super.writeToParcel(parcel, no);
            if (parcel != null) {
                parcel.writeString(text == null ? "" : text);
            }
        }

        /**
         * The creator that Parcelable requires in order to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<CalculatorBoxSaveState> CREATOR = new Parcelable.Creator<CalculatorBoxSaveState>() {
            @Override
            public CalculatorBoxSaveState createFromParcel(Parcel parcel) {
                return new CalculatorBoxSaveState(parcel);
            }

            @Override
            public CalculatorBoxSaveState[] newArray(int size) {
                return new CalculatorBoxSaveState[size];
            }
        };
    }

    /**
     * Called from onFocusChanged on each focus change, with the view id and the formatted text.
     */
    public interface FocusCallback {
        public void onFocusLost(long id, String value);
    }

    /**
     * Called when OK accepts a numeric result, and on each numeric edit when notifyOnChange is
     * set.
     */
    public interface ResultCallback {
        public void onResult(long id, String value);
    }
}
