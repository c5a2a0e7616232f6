// Stand-in for CountryCodePicker (com.rilixtech.widget.countrycodepicker, not served here): shows the
// chosen calling code, lets the user pick another country from a list, and reads the number typed in
// the registered text field with libphonenumber.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends LinearLayout {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final TextView codeView;
    private Country country;
    private TextView numberView;
    private OnCountryChangeListener listener;

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeView = new TextView(context);
        addView(codeView);
        codeView.setOnClickListener(v -> pickCountry());
        // The picker's own XML attributes, such as a default country, are not read; the first
        // country comes from the device locale, falling back to "US" when libphonenumber has no
        // region for it.
        String iso = Locale.getDefault().getCountry();
        select(util.getSupportedRegions().contains(iso) ? iso : "US");
    }

    public void registerPhoneNumberTextView(TextView textView) {
        numberView = textView;
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    /** Takes a number with its calling code ("+919876543210" or "919876543210"). */
    public void setFullNumber(String fullNumber) {
        try {
            Phonenumber.PhoneNumber number = util.parse(fullNumber.startsWith("+") ? fullNumber : "+" + fullNumber, null);
            select(util.getRegionCodeForCountryCode(number.getCountryCode()));
            if (numberView != null) numberView.setText(util.getNationalSignificantNumber(number));
        } catch (NumberParseException e) {
            Log.w("CountryCodePicker", "Not a phone number: " + fullNumber);
        }
    }

    /** The typed number in the chosen country, or null when it does not parse. */
    public Phonenumber.PhoneNumber getPhoneNumber() {
        if (numberView == null) return null;
        try {
            return util.parse(numberView.getText().toString(), country.iso);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void select(String iso) {
        country = new Country(iso, String.valueOf(util.getCountryCodeForRegion(iso)));
        codeView.setText("+" + country.getPhoneCode());
        if (listener != null) listener.onCountrySelected(country);
    }

    /**
     * Shows a plain dialog of country names with their calling codes, sorted by that text, without
     * the flags of the library's own dialog.
     */
    private void pickCountry() {
        List<Country> countries = new ArrayList<>();
        for (String iso : util.getSupportedRegions()) countries.add(new Country(iso, String.valueOf(util.getCountryCodeForRegion(iso))));
        countries.sort((a, b) -> a.label().compareTo(b.label()));
        String[] labels = new String[countries.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = countries.get(i).label();
        new AlertDialog.Builder(getContext()).setItems(labels, (d, which) -> select(countries.get(which).iso)).show();
    }
}
