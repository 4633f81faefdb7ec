/*
 * Formats an EditText as a money amount while the user types. Each edit is stripped down to its
 * digits, read as cents, and written back as a two-decimal amount with grouping. The watcher
 * detaches itself while it rewrites the text, so the rewrite does not set off another pass, and
 * then reattaches.
 */
package com.garrotra.coatcheck.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class MoneyTextWatcher1 implements TextWatcher {

    /**
     * Weak, so the watcher does not keep the EditText alive; once the view is collected,
     * afterTextChanged does nothing.
     */
    private final WeakReference<EditText> editTextWeakReference;
    private final Locale locale;

    public MoneyTextWatcher1(EditText editText, Locale loc) {
        editTextWeakReference = new WeakReference<>(editText);
        // A null locale falls back to the device default, as in the one-argument constructor.
        if (loc == null)
            loc = Locale.getDefault();
        locale = loc;
    }

    public MoneyTextWatcher1(EditText editText) {
        editTextWeakReference = new WeakReference<>(editText);
        locale = Locale.getDefault();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        EditText editText = editTextWeakReference.get();
        if (editText == null) return;
        // Removed before setText so that this rewrite does not call afterTextChanged again and
        // loop.
        editText.removeTextChangedListener(this);

        BigDecimal parsed = parseToBigDecimal(editable.toString(), locale);

        String formattedString;

        // Zero and negative values both display as "0.00". The separators are always "," and
        // ".", whatever the device's locale, so that parseToBigDecimal and the amount's readers
        // can take them out.
        if (parsed.compareTo(BigDecimal.ZERO) > 0)
            formattedString = new DecimalFormat("###,###,##0.00", DecimalFormatSymbols.getInstance(Locale.UK)).format(parsed);
        else
            formattedString = "0.00";

        Log.e("formattedformatted", "formatted " + formattedString + " parsed " + parsed + " editable " + editable);
        //setting text after format to EditText
        editText.setText(formattedString);
        // Puts the cursor at the end, since the rewritten text can differ in length from what was
        // typed.
        editText.setSelection(formattedString.length());
        editText.addTextChangedListener(this);
    }

    private BigDecimal parseToBigDecimal(String value, Locale locale) {
        //Removing the currency symbol, separators and whitespace; the digits are read as cents
        String replaceable = String.format("[%s,.\\s]",
                NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol());

        String cleanString = value.replaceAll(replaceable, "");

        // Deleting every digit leaves an empty string, which is read as zero and shown as "0.00".
        if (cleanString.equals(""))
            return BigDecimal.ZERO;

        // Dividing keeps scale 2, which shifts the digits two places: with "12.34" shown and "5"
        // typed, "12.345" strips to "12345" and gives 123.45. Deleting the last digit turns "12.3"
        // into 1.23. A string left with a non-digit other than a minus sign makes new BigDecimal
        // throw NumberFormatException.
        return new BigDecimal(cleanString).setScale(2,
                BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100),
                BigDecimal.ROUND_FLOOR);
    }
}
