// Stand-in for CountryCodePicker (com.rilixtech.widget.countrycodepicker, not served here): one country.
package com.rilixtech.widget.countrycodepicker;

import java.util.Locale;

public class Country {
    final String iso;
    private final String phoneCode;

    Country(String iso, String phoneCode) {
        this.iso = iso;
        this.phoneCode = phoneCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    String label() {
        return new Locale("", iso).getDisplayCountry() + " (+" + phoneCode + ")";
    }
}
