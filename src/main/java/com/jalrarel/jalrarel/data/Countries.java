package com.jalrarel.jalrarel.data;

/**
 * International calling codes (without "+") of the countries the app offers at registration.
 * The order is the order of R.array.countryNames (and of the ISO2CN, ICC, MCC and defaultLanguage
 * arrays), so a spinner position means the same country in both lists.
 */
public class Countries {

    private static final String[] COUNTRIES_ICC = {
            "54",   // Argentina
            "61",   // Australia
            "43",   // Austria
            "32",   // Belgium
            "55",   // Brazil
            "1",    // Canada
            "86",   // China
            "20",   // Egypt
            "33",   // France
            "49",   // Germany
            "91",   // India
            "39",   // Italy
            "81",   // Japan
            "254",  // Kenya
            "52",   // Mexico
            "31",   // Netherlands
            "234",  // Nigeria
            "48",   // Poland
            "7",    // Russia
            "27",   // South Africa
            "34",   // Spain
            "46",   // Sweden
            "41",   // Switzerland
            "90",   // Turkey
            "44",   // United Kingdom
            "1"     // United States
    };

    /**
     * @return a new array of the calling codes, one per country, in the order of countryNames
     */
    public String[] getCountriesICC() {
        return COUNTRIES_ICC.clone();
    }
}
